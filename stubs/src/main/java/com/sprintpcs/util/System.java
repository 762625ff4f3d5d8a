// Stand-in for the carrier's handset API (com.sprintpcs.util), which no registry serves.
// The emulator has no flip: the form factor is always "CLOSED" and no event is ever fired.
// This class name hides java.lang.System inside this file.
package com.sprintpcs.util;

import java.util.Vector;

public final class System {

    private static final String FORM_FACTOR = "sprint.device.formfactor";
    private static final String CLOSED = "CLOSED";
    private static final Vector listeners = new Vector();

    private System() {
    }

    /** Cheap and lock-free: callers ask from paint. */
    public static String getSystemState(String key) {
        return FORM_FACTOR.equals(key) ? CLOSED : null;
    }

    public static void addSystemListener(SystemEventListener listener) {
        listeners.addElement(listener);
    }

    /** On a handset the phone opens this URI after the MIDlet exits; here it is printed. */
    public static void setExitURI(String uri) {
        java.lang.System.out.println("exit URI: " + uri);
    }
}
