#!/bin/sh
# Builds the suite when needed, starts the stand-in servers, and opens the emulator on suite.jad
# (its launcher list), or on one MIDlet when its start class is given: ./run.sh MApp
set -e
cd "$(dirname "$0")"
if [ ! -f target/suite.jar ] || [ ! -f target/classpath.txt ] || \
   [ -n "$(find pom.xml suite.jad stubs src/main -newer target/suite.jar -print -quit)" ]; then
    mvn -q -B -DskipTests package dependency:build-classpath \
        -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=runtime
fi
CP=$(cat target/classpath.txt)
java -cp "target/suite.jar:$CP" stubs.StandIns &
STANDINS=$!
trap 'kill $STANDINS 2>/dev/null' EXIT INT TERM
if [ $# -gt 0 ]; then
    # One MIDlet of the suite by its start class, with the suite's properties.
    java -cp "target/suite.jar:$CP" org.microemu.app.Main --appclasspath target/suite.jar "$1" --propertiesjad suite.jad
else
    java -cp "target/suite.jar:$CP" org.microemu.app.Main suite.jad
fi
