/*
 * Holds the application's saved settings and the helpers that read them. Two string arrays back
 * every setting: ordinals below 100 index the general settings kept under record "B" of the "CFG"
 * store, and ordinals from 100 index the current network's parameters kept under "im" plus the
 * network name. initialize(1) must run first, because it opens the store, loads or resets the
 * general settings and calls changeNetwork, which loads the network parameters and applies colours
 * and resources. Setters change the arrays in memory and set a dirty flag; saveSettings writes the
 * changed arrays back. The remaining methods handle address strings, quick-text storage, alert
 * sounds and laying out text for forms.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class AppConfig {
    /**
     * Created lazily by getInstance and shared by all callers.
     */
    private static SharedState sharedState;
    /**
     * The "CFG" record store opened in initialize(1). It holds record "B", "RMSVersion", one
     * "im..." record per network and "QUICKTEXT".
     */
    private static RecordFile store;

    /**
     * General settings, addressed by ordinals 0 to 99. initialize resets them unless exactly 47
     * entries were stored.
     */
    private static String[] settings;
    /**
     * Set when a general setting changes, and cleared by saveSettings after it writes record "B".
     */
    private static boolean settingsDirty;
    /**
     * Parameters of the current network, addressed by ordinal minus 100. changeNetwork accepts
     * them only when there are exactly 49.
     */
    private static String[] networkParams;
    private static boolean networkParamsDirty;
    /**
     * Cached from parameter 122 by changeNetwork; it turns on the prefix match in isSameUser.
     */
    private static boolean fuzzyMatch;

    /**
     * A network's position in this array is the index that changeNetwork stores in setting 106.
     */
    public static final String[] networkNames = { "aim", "msn", "yahoo" };

    public static final int[] maxSizes = {
        10, 10, 1024, 1024, 1024, 1024, 1024
    };

    /**
     * Text colour that layoutText uses for colour states 3, 4 and 5.
     */
    public static int accentColor = 0x990000;
    public static String pendingText = "";

    /**
     * Registered under group "im" with the true flag in initialize(1); imageNames below is
     * registered with the false flag.
     */
    private static final String[] iconNames = {
        "icons", "splash", "incoming", "decobar", "decobar_chat", "watermark", "emoticons", "anim", "ao", "ac", "pbo_branded", "im_sel"
    };

    private static final String[] imageNames = {
        "im_back", "wait", "sysmsg", "cb_on", "cb_off", "error", "broken_img", "about", "aboutop", "softkey_bg", "aboutnologo", "btn", "mobile_IM_medium", "radio_off", "radio_on"
    };

    /**
     * Kept across calls so the same sound can restart without reloading. releasePlayer closes it
     * and sets it back to null.
     */
    private static Player player = null;
    /**
     * Path of the last sound started. playSound releases the player when a different path is asked
     * for.
     */
    private static String playingFile = null;

    public static final int[] styleFlags = {
        65542, 65546, 65546, 196614, 196614, 196615, 65537
    };

    public static final int[] durations =
        { 500, 500, 500, 196608500, 131072500, 131072500, 500 };

    /**
     * Drops everything up to the first '/', cuts the rest to 25 characters, then tries the
     * suffixes _1 to _49. Each candidate is looked up in HistoryScreen.log with the setting-106
     * prefix, and the first free one is returned without that prefix. Example: with setting 106
     * "0", "dir/photo.jpg" gives "photo.jpg_1" when "0_photo.jpg_1" is not logged. When all 49 are
     * taken, the bare cut name is returned.
     */
    public static final String uniqueFileName(String s) {
        String fileName = s;
        int slash = s.indexOf('/');

        if (slash != -1) {
            fileName = fileName.substring(slash + 1);
        }

        // Chop the name down to at most 25 characters
        if (fileName.length() > 25) {
            fileName = fileName.substring(0, 25);
        }

        s = getSetting((short)106) + '_' + fileName;

        for (int i = 1; i < 50; i++) {
            String s1 = new StringBuffer(s).append('_').append(Integer.toString(i)).toString();

            if (!HistoryScreen.log.exists(s1)) {
                return new StringBuffer(fileName).append('_').append(Integer.toString(i)).toString();
            }
        }

        return fileName;
    }

  public static final void selectNetwork(int networkId) {
    int network;

    switch (networkId) {
      case 0: {
        network = 0;
      } break;

      case 1: {
        network = 1;
      } break;

      case 2: {
        network = 2;
      } break;

      case 3: {
        network = 4;
      } break;

      default: {
        network = -1;
      } break;
    }

    if (network != -1) {
        AppConfig.getInstance();
        AppConfig.getIntSetting((short)106);
    }
  }
    /**
     * Synchronized so that two threads calling at the same moment still share one instance.
     */
    public static final synchronized SharedState getInstance() {
         if (sharedState != null) {
            return sharedState;
         } else {
            sharedState = new SharedState();
            return sharedState;
         }
    }

    /**
     * The match is exact and case-sensitive; an unknown name or null gives -1.
     */
    public static final int indexOfNetwork(String s) {
        for (int i = 0; i < networkNames.length; i++) {
            if (networkNames[i].equals(s)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns false when the property value is null. Otherwise it returns true when no version is
     * stored or the stored first entry differs; for example, stored "3" and property "4" give
     * true.
     */
    private static boolean isRmsVersionChanged(String appVersion) {
        String[] rmsVersion = store.readEntries("RMSVersion");

        if (appVersion == null) {
            return false;
        } else if (rmsVersion.length == 0) { // No version stored yet
            return true;
        } else if (!appVersion.equals(rmsVersion[0])) { // Version has been changed
            return true;
        }

        return false;
    }

    /**
     * Case 1 loads resources, the store and the settings, then switches to the stored network.
     * Case 2 seeds ten default quick texts from Strings entries 48 to 57 when no "QUICKTEXT"
     * record exists, and it needs the store that case 1 opens. Other ids do nothing.
     */
    public static final void initialize(int id) {
        switch(id) {
            case 1:
                StringUtil.registerImages("im", true, iconNames);
                StringUtil.registerImages("im", false, imageNames);
                StringUtil.setResourceGroup("im", 0, "");

                store = new RecordFile("CFG", -1, -1, false);

                String appVersion = StringUtil.getAppProperty("RMSVersion", "0");

                settings = store.readEntries("B");
                // The version is checked only when the length is right. Either failure clears the
                // whole store, including network records and quick texts.
                if(settings.length != 47 || isRmsVersionChanged(appVersion)) {
                    //Purge old settings
                    store.clear();
                    // The version is written straight after clearing, so the next start finds it
                    // and keeps the settings.
                    store.writeEntries("RMSVersion", new String[]{ appVersion});

                    //Initialize settings to their defaults
                    settings = StringUtil.splitList("0;;0;;;;;2;;0;0;2;0;0;0;;20;0;4000;4000;800;800;90000;0;2500;1;;5000;200;3600;2;9;0;0;0;;;;2;;;-1;-1;-1;-1;-1;;");

                    //Read initial settings from jad
                    loadSettings();

                    //Select the first network and store a random value
                    setSetting((short)0, networkNames[0]);
                    // Setting 31 is the first part of the key that encrypts network parameter 102,
                    // so changing it would make the stored parameter decrypt under a different
                    // key.
                    setSetting((short)31, Long.toString((new Random()).nextLong()));

                }

                // Fonts are handed to FormScreen before changeNetwork reinitialises the form
                // resources.
                FormScreen.setFonts(StringUtil.getDefaultFont(), StringUtil.getSmallFont(), StringUtil.getMediumFont(), StringUtil.getLargeFont(), StringUtil.getBoldFont(), StringUtil.getSmallBoldFont(), StringUtil.getMediumBoldFont(), StringUtil.getLargeBoldFont(), StringUtil.getTitleFont());

                // Runs for both fresh and loaded settings, so the parameters of the network named
                // in setting 0 are loaded on every start.
                changeNetwork(getSetting((short)0));
                break;

            case 2:
                if(!hasQuickText("QUICKTEXT")) {
                    String[] addrs = {
                        Strings.get(48), Strings.get(49), Strings.get(50), Strings.get(51), Strings.get(52), Strings.get(53), Strings.get(54), Strings.get(55), Strings.get(56), Strings.get(57)
                    };

                    setQuickTexts(addrs);
                }
            break;
        }
    }

    /**
     * Copies the status in network parameter 105, which isAutoLoginEnabled reads, into general
     * setting 32.
     */
    public static final void saveStatus() {
        setIntSetting((short)32, getIntSetting((short)105));
    }

    /**
     * Each setting takes the same-named application property when it is present and otherwise
     * keeps its current value. Settings 16 and 17 are multiplied by 1000 after that fallback as
     * well, so a property value of 30 gives 30000, and a missing property multiplies the current
     * value. The shown caller runs this once, right after the defaults are loaded.
     */
    public static final void loadSettings() {
        setIntSetting((short)16, 1000 * getIntSetting("IdleTimeBeforeBackground", getIntSetting((short)16)));
        setIntSetting((short)17, 1000 * getIntSetting("IdleTimeBeforeTurnOffBacklight", getIntSetting((short)17)));
        setIntSetting((short)18, getIntSetting("MaxHist", getIntSetting((short)18)));
        setIntSetting((short)19, getIntSetting("MaxActive", getIntSetting((short)19)));
        setIntSetting((short)20, getIntSetting("MaxChatSize", getIntSetting((short)20)));
        setIntSetting((short)21, getIntSetting("MaxChatDisplaySize", getIntSetting((short)21)));

        setBoolSetting((short)10, getBoolSetting("ManualGetPresence", getBoolSetting((short)10)));
        setIntSetting((short)22, getIntSetting("TransactionTimeout", getIntSetting((short)22)));
        setBoolSetting((short)23, getBoolSetting("UseBinaryTransport", getBoolSetting((short)23)));
        setIntSetting((short)24, getIntSetting("SmsResendSleep", getIntSetting((short)24)));
        setIntSetting((short)25, getIntSetting("SmsResendMax", getIntSetting((short)25)));
        setSetting((short)26, StringUtil.getAppProperty("SWVersion", getSetting((short)26)));
        setIntSetting((short)13, getIntSetting("DefaultSortOrder", getIntSetting((short)13)));
        setIntSetting((short)28, getIntSetting("REBusySleep", getIntSetting((short)28)));
        setIntSetting((short)27, getIntSetting("EngineSleep", getIntSetting((short)27)));
        setIntSetting((short)29, getIntSetting("TTL", getIntSetting((short)29)));
        setIntSetting((short)30, getIntSetting("HttpRetryMax", getIntSetting((short)30)));
        setSetting((short)37, StringUtil.getAppProperty("MSISDN", getSetting((short)37)));
        setIntSetting((short)39, getIntSetting("IM_Provider_Count", getIntSetting((short)39)));
    }

    /**
     * True when the stored text starts with "T" or "1", case-sensitive. Unlike parseBool, "1" and
     * "True" also count.
     */
    public static final boolean getBoolSetting(short ordinal) {
        String boolString = getSetting(ordinal);
        if(boolString.startsWith("T") || boolString.startsWith("1")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Empty or unparseable text gives 0.
     */
    public static final int getIntSetting(short ordinal) {
        return StringUtil.parseInt(getSetting(ordinal), 0);
    }

    /**
     * Ordinals from 100 read networkParams at ordinal minus 100. Ordinal 102 is stored encrypted
     * and is decrypted here with the key made of setting 31 followed by parameter 100. A
     * NullPointerException, such as when an array is not loaded yet, is swallowed and null is
     * returned.
     */
    public static final String getSetting(short ordinal) {
        String setting = null;
        try {
            if(ordinal < 100) {
                 setting = settings[ordinal];
            } else {
                ordinal -= 100;
                setting = networkParams[ordinal];
                if(ordinal == 2) {
                    setting = StringUtil.decrypt(new StringBuffer().append(getSetting((short)31)).append(getSetting((short)100)).toString(), setting);
                }
            }
        }
    catch(NullPointerException unused)
        {
        }

        return setting;
    }

    public static final void setBoolSetting(short ordinal, boolean value) {
         setSetting(ordinal, value ? "T" : "F");
   }

    public static final void setIntSetting(short ordinal, int value) {
        setSetting(ordinal, Integer.toString(value));
   }

    /**
     * Null becomes the empty string. A value is written only when its slot already holds a
     * non-null string that differs, so unchanged values mark nothing dirty and null slots are
     * never filled. Ordinal 102 is encrypted before the comparison, with the same key that
     * getSetting uses.
     */
    public static final void setSetting(short ordinal, String value) {
        if (value == null) {
            value = "";
        }
        if (ordinal < 100) {
            if (settings[ordinal] != null && settings[ordinal].compareTo(value) != 0) {
                settings[ordinal] = value;
                settingsDirty = true;
            }
        } else {
            if (ordinal == 102) {
                value = StringUtil.encrypt(new StringBuffer().append(getSetting((short)31)).append(getSetting((short)100)).toString(), value);
            }

            int i = ordinal - 100;
            if (networkParams[i] != null && networkParams[i].compareTo(value) != 0) {
                networkParams[i] = value;
                networkParamsDirty = true;
            }
        }
   }

    /**
     * Writes only the arrays that changed, storing network parameters under "im" plus the network
     * name in setting 0, then closes the store.
     */
    public static final void saveSettings() {
        if(settingsDirty) {
            store.writeEntries("B", settings);
            settingsDirty = false;
        }

        if(networkParamsDirty) {
            String s = new StringBuffer().append("im").append(getSetting((short)0)).toString();

            store.writeEntries(s, networkParams);
            networkParamsDirty = false;
        }

        store.close();
    }

    /**
     * Loads the network's saved parameters. When they are missing or not 49 long, it parses the
     * application property with the same "im" key instead. A wrong count there too throws
     * IllegalStateException before any setting is changed.
     */
    public static final void changeNetwork(String networkName) {
        int imConfigVersion = 0;

        String networkId = new StringBuffer().append("im").append(networkName).toString();
        networkParams = store.readEntries(networkId);
        if(networkParams.length != 49) {

            String imConfig = StringUtil.getAppProperty(new StringBuffer().append("im").append(networkName).toString(), "");
            networkParams = StringUtil.splitList(imConfig);
            // Marks parameters that came from the application property, so parameter 102 is stored
            // again encrypted further down.
            imConfigVersion = 1; // Params were read from the jad
            networkParamsDirty = true;
        }

        if(networkParams.length != 49) {
            String message = new StringBuffer().append("Config.changeNetworkConfig - Failed to switch to network: ").append(networkName).append("\nWrong number of network params in jad file!").append("\nsNetworkConfig.length=").append(networkParams.length).toString();

            throw new IllegalStateException(message);
        }

        setSetting((short)0, networkName);

        // A name that is not in networkNames leaves setting 106 unchanged, so the network type
        // checks keep the previous index.
        for (int i = 0; i < networkNames.length; i++) {
            if (networkName.equals(networkNames[i])) {
                setIntSetting((short)106, i);
                break;
            }
        }

        // Must come after settings 0 and 106 are updated, because commitNetworkChange reads both.
        commitNetworkChange();
        FormScreen.setFullscreen(false);

        // Each branch passes a fixed colour table for one network index; only index 2 also turns
        // fullscreen on.
        if(isNetworkType2()) {
            FormScreen.setColors(
                0, 16777215, 3355443, 128, 13750737, 16771975, 16427337, 0, 16777215, 0, 16777215, 0, 0, 0, 16711680, 7809935, 2509866, 15132390, 0, 2105599, 14737632, 10855845, 16427337, 0, 16777215);
            FormScreen.setFullscreen(true);
        } else if(isNetworkType1()) {
            FormScreen.setColors(
                0, 16777215, 3355443, 128, 13750737, 11329000, 8566719, 0, 16777215, 0, 16777215, 0, 0, 0, 16711680, 8566719, 2509866, 14084589, 0, 2105599, 14737632, 10855845, 20098, 0, 0);
        } else if(isNetworkType3()) {
            FormScreen.setColors(
                0, 16777215, 3355443, 128, 14737632, 3381555, 2000926, 0, 16777215, 0, 16777215, 0, 0, 0, 12517376, 14853907, 2509866, 14939310, 0, 2105599, 14737632, 10855845, 2000926, 0, 16777215);
        } else {
            FormScreen.setColors(
                0, 16777215, 3355443, 128, 14737632, 16763955, 14853907, 0, 16777215, 0, 16777215, 0, 0, 0, 12517376, 14853907, 2509866, 14084607, 0, 2105599, 14737632, 10855845, 14853907, 0, 16777215);
        }

        FormScreen.setTruncateFromEnd(isNetworkType0() || isNetworkType3());
        FormScreen.setHeaderImage(0x20300);
        FormScreen.setDefaultImage(0x500);

        // Parameter 102 from the application property is plain text. Passing it through setSetting
        // encrypts it, and because the encrypted form differs from the plain one it is stored and
        // marked dirty.
        if(imConfigVersion != 0) {
            setSetting((short)102, networkParams[2]);
            saveStatus();
        }

        // Read after the new parameters are in place, so isSameUser follows this network's rule.
        fuzzyMatch = getBoolSetting((short)122);
    }

    /**
     * The zero-based index in setting 106 is passed on as a one-based number; for example, index 0
     * ("aim") gives 1.
     */
    public static final void commitNetworkChange() {
        int network = getIntSetting((short)106);
        String networkName = getSetting((short)0);

        network++;

        Strings.loadNetworkStrings(networkName, "im", network);
        StringUtil.selectNetworkResources(networkName, 0);

        FormScreen.setHeaderImage(0x20300);
        FormScreen.setDefaultImage(0x500);
        FormScreen.initResources(true);
    }

    /**
     * The four isNetworkType methods compare setting 106, the index into networkNames that
     * changeNetwork sets.
     */
    public static final boolean isNetworkType2() {
        if(AppConfig.getIntSetting((short)106) == 2) {
            return true;
        } else {
            return false;
        }
     }

     public static final boolean isNetworkType0() {
          if(AppConfig.getIntSetting((short)106) == 0) {
             return true;
        } else {
              return false;
         }
     }

     public static final boolean isNetworkType1() {
         if(AppConfig.getIntSetting((short)106) == 1) {
             return true;
         } else {
             return false;
         }
     }

     public static final boolean isNetworkType3() {
         if(AppConfig.getIntSetting((short)106) == 3) {
             return true;
         } else {
             return false;
         }
     }

    /**
     * Network type 1 keeps aliases as presence (Alias), so the own alias is fetched after login.
     */
    public static final boolean supportsAwayInfo() {
        return isNetworkType1();
    }

    /**
     * Setting 39, which loadSettings fills from the IM_Provider_Count property.
     */
    public static final int getImProviderCount() {
        return getIntSetting((short)39);
    }

    /**
     * Reads an application property and uppercases it, so "true", "t" and "1" all give true while
     * "false" gives false. An empty value falls back to the default.
     */
    public static final boolean getBoolSetting(String settingName, boolean defautValue) {
        String defaultStr = defautValue ? "T" : "F";

        String value = StringUtil.getAppProperty(settingName, defaultStr);
        if(!StringUtil.isEmpty(value)) {
            value = value.toUpperCase();

            if(value.startsWith("T") || value.startsWith("1")) {
                return true;
            } else {
                return false;
            }
        } else {
            return defautValue;
        }
     }

    /**
     * Falls back to defaultValue both when the property is missing and when it does not parse.
     */
    public static final int getIntSetting(String settingName, int defaultValue) {
        return StringUtil.parseInt(StringUtil.getAppProperty(settingName, Integer.toString(defaultValue)), defaultValue);
    }

    /**
     * Tests the bit worth 2 in setting 123. For example, 3 makes both this and isOptionBit1Set
     * true, while 2 makes only this one true.
     */
    public static final boolean isOptionBit2Set() {
        if(((getIntSetting((short)123)) & (1 << 1)) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static final boolean isOptionBit1Set() {
        if(((getIntSetting((short)123)) & (1 << 0)) != 0) {
            return true;
        } else {
            return false;
        }
    
    }

    /**
     * Needs a non-empty parameter 104, plus either status 0 in parameter 105 or the option bit.
     */
    public static final boolean isAutoLoginEnabled() {
        if(!StringUtil.isEmpty(getSetting((short)104)) && (getIntSetting((short)105) == 0 || isOptionBit2Set())) // Status is "Online" or option bit 2 is set
        {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Steps the player down one state at a time: stopping moves a started player to prefetched,
     * deallocating moves it to realized, and then it is closed. The field is cleared even when a
     * MediaException ends the steps early.
     */
    private static void releasePlayer() {
        if (player != null) {
            try {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }

                if (player.getState() == Player.PREFETCHED) {
                    player.deallocate();
                }

                if (player.getState() == Player.REALIZED || player.getState() == Player.UNREALIZED) {
                    player.close();
                }
            } catch (MediaException mediaexception) {
                mediaexception.getMessage();
            }
        }

        player = null;
    }

    /**
     * Builds the path from the resource folder for state plus the sound name. A player for the
     * same path is reused and restarted, while a different path releases the old player first.
     * Returns false when the resource is missing or any step fails, and each failure releases the
     * player so the next call starts fresh.
     */
    private static boolean playSound(String soundName, String fileType, int state) {
        try {
        String fileName = new StringBuffer().append(StringUtil.getResourcePath(state)).append(soundName).toString();

        if (playingFile != null
            && playingFile.length() > 0
            && !playingFile.equals(fileName)) {
                releasePlayer();
            }

        if (player == null) {
            System.out.println(new StringBuffer()
                                        .append("playBrandedSound - file: ")
                                        .append(fileName)
                                        .append(", ContentType: ")
                                        .append(fileType)
                                        .toString());

            // The stream is loaded from the application's own resources through the context
            // object's class.
            InputStream is = AppContext.instance.getClass().getResourceAsStream(fileName);
            if (is == null) {
                return false;
            }

            try {
                player = Manager.createPlayer(is, fileType);
                // Prefetching here makes an unplayable file fail before start, so the catches
                // below handle it.
                player.prefetch();
            } catch (Exception e) {
                // no player reads the stream now, so it is closed here
                is.close();
                throw e;
            }
        }

        player.start();
        // Recorded so the next call can tell whether the cached player belongs to the requested
        // path.
        playingFile = fileName;
        return true;
        } catch (MediaException MEDIAex) {

            MEDIAex.getMessage();
            releasePlayer();
            } catch (IOException ex) {
                ex.getMessage();
                releasePlayer();
            } catch (Exception ex) {
                ex.getMessage();
                ex.printStackTrace();
                releasePlayer();
            }

        return false;
    }

    /**
     * Plays ContactAlert.mid when staleProfile is set and IMAlert.mid otherwise. After a failure
     * it waits 50 ms, releases the player and tries once more; if that also fails, the device's
     * INFO alert sound plays instead.
     */
    public static final void playAlertSound(boolean staleProfile) {
        String fileType = "audio/midi";
        String soundName = null;
        if (staleProfile) {
            soundName = "ContactAlert";
        } else {
            soundName = "IMAlert";
        }

        soundName += ".mid";
        if (!playSound(soundName, fileType, 0)) {
            try {
                Thread.sleep(50L);
                releasePlayer();
            } catch (Exception e2) {
            }

            if (!playSound(soundName, fileType, 0)) {
                Alert alert = new Alert(null);
                alert.setType(AlertType.INFO);
                alert.getType().playSound(Display.getDisplay(AppBase.midlet));
            }
        }
    }


    /**
     * Only the exact string "T" is true; null, "t", "1" and "TRUE" all give false.
     */
    public static final boolean parseBool(String boolString) {
        boolean value = false;

        if (boolString != null && boolString.equals("T")) {
            value = true;
        }

        return value;
    }

    /**
     * Expands the codes AV, DI and NA; any other value, null included, is returned as given.
     */
    public static final String expandStatusCode(String status) {
        if ("AV".equals(status)) {
            return "AVAILABLE";
        }

        if ("DI".equals(status)) {
            return "DISCREET";
        }

        if ("NA".equals(status)) {
            return "NOT_AVAILABLE";
        }

        return status;
    }

    /**
     * Text that does not parse counts as 200 and so as success. For example, "204" and "abc" give
     * true, while "404" gives false.
     */
    public static final boolean isSuccessCode(String statusString) {
        int statusCode = StringUtil.parseInt(statusString, 200);
        if (statusCode >= 200 && statusCode < 300) {
            return true;
        }

        return false;
    }

    /**
     * Drops any prefix up to the first ':' and lowercases the rest; null gives "".
     */
    public static final String getNormalizedName(String contactAddr) {
        return stripPrefix(contactAddr).toLowerCase();
    }

    /**
     * Example: "wv:bob@host" gives "bob@host". Only the first ':' counts.
     */
    public static final String stripPrefix(String contactAddr) {
        if (contactAddr == null) {
            return "";
        }

        int prefixEndIndex = contactAddr.indexOf(':');
        if (prefixEndIndex == -1) {
            return contactAddr;
        }

        return contactAddr.substring(prefixEndIndex + 1);
    }

    /**
     * Keeps the text before the first '@'; "bob@host" gives "bob", and null gives "".
     */
    public static final String stripDomain(String contactAddr) {
        if (contactAddr == null) {
            return "";
        }

        int domainId = contactAddr.indexOf('@');
        if (domainId == -1) {
            return contactAddr;
        }

        return contactAddr.substring(0, domainId);
    }

    /**
     * Nulls count as empty. With fuzzyMatch set, two addresses also match when one starts with the
     * other and their parts before '@' agree: "bob" and "bob@host" match, but "bob" and
     * "bobby@host" do not.
     */
    public static final boolean isSameUser(String contact1Addr, String contact2Addr) {
        if (contact1Addr == null) {
            contact1Addr = "";
        }

        if (contact2Addr == null) {
            contact2Addr = "";
        }

        if (contact1Addr.equals(contact2Addr)) {
            return true;
        }

        if (fuzzyMatch) {
            if (contact1Addr.startsWith(contact2Addr) || contact2Addr.startsWith(contact1Addr)) {
                return stripDomain(contact1Addr).equals(stripDomain(contact2Addr));
            }
        }

        return false;
   }

   /**
    * Returns the text after the first '@', or "" when there is no '@' or the address is null.
    */
   public static final String getDomain(String contactAddr) {
       int domainId;

       if (contactAddr == null || (domainId = contactAddr.indexOf('@')) == -1) {
           return "";
       }

       return contactAddr.substring(domainId + 1, contactAddr.length());
   }

   /**
    * Joins the own user name from parameter 101, a '/', the contact and the own domain. Example:
    * own address "me@host" and contact "Bob" give "me/bob@host" when not protected; with
    * isProtected the case is kept.
    */
   public static final String buildAddress(String contactAddr, boolean isProtected) {
        if (!isProtected) {
            contactAddr = contactAddr.toLowerCase();
        }

        String myAddr = getSetting((short)101);
        String myUserName = stripDomain(myAddr);
        String domain = getDomain(myAddr);

        StringBuffer completeAddr = new StringBuffer();
        completeAddr.append(myUserName);
        completeAddr.append('/');
        completeAddr.append(contactAddr);

        if (domain.length() != 0) {
            completeAddr.append('@');
            completeAddr.append(domain);
        }

        return completeAddr.toString();
    }

   /**
    * Takes the text between the first '/' and the last '@'. With no '/', or a '/' as the last
    * character, it starts at 0; with no '@', or an '@' before the start, it runs to the end.
    * Examples: "me/bob@host" gives "bob", and "a@b/c" gives "c".
    */
   public static final String getUserPart(String contactAddr) {
        int j = 0;
        int k = contactAddr.indexOf('/');

        k++;
        if (k >= contactAddr.length()) {
            k = 0;
        }

        j = contactAddr.lastIndexOf('@');
        if (j == -1) {
            j = contactAddr.length();
        }

        if (k > j) {
            j = contactAddr.length();
        }

        return contactAddr.substring(k, j);
    }

        /**
         * Records which separators a sample address uses, as bits in setting 38: 1 for ':', 2 for
         * '/' and 4 for '@'. For example, "wv:me/x@host" gives 7.
         */
        public static final void setAddressFlags(String s) {
        int i = 0;

        if (s.indexOf(':') != -1) {
            i++;
        }

        if (s.indexOf('/') != -1) {
            i += 2;
        }
            if (s.indexOf('@') != -1) {
            i += 4;
            }

        setIntSetting((short)38, i);
    }

        /**
         * Reduces the address to its user part, then rebuilds it the way the sample was built. Bit
         * 2 adds the own user name and domain with case kept, bit 1 prepends "wv:", and bit 4 is
         * not read here. Example: flags 7, own address "me@host" and input "Bob" give
         * "wv:me/Bob@host".
         */
        public static final String formatAddress(String contactAddr) {
        contactAddr = getUserName(contactAddr);
            int i = getIntSetting((short)38);
        if ((i & 2) > 0) {
            contactAddr = buildAddress(contactAddr, true);
            }

        if ((i & 1) > 0) {
            contactAddr = new StringBuffer().append("wv:").append(contactAddr)
                                            .toString();
            }

        return contactAddr;
        }
    public static final String getUserName(String contactAddr) {
        return getUserPart(stripPrefix(contactAddr));
    }

    /**
     * Null or empty names fail, and spaces are allowed only on network index 0.
     */
    public static final boolean isValidName(String sname) {
        if ((sname == null) || (sname.length() <= 0)
            || (!isNetworkType0() && (sname.indexOf(' ') != -1))) {
            return false;
        }

        return true;
    }

    public static final boolean isFlag7Set() {
        if (1 == getIntSetting((short)7)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each quick-text method closes the store when it is done, so callers need not.
     */
    public static final String[] getQuickTexts() {
        String[] texts = store.readEntries("QUICKTEXT");
        store.close();

        return texts;
    }

    public static final void setQuickTexts(String[] texts) {
        store.writeEntries("QUICKTEXT", texts);
        store.close();
    }

    /**
     * The limit comes from the MaxQuickText property, 750 by default. It counts the stored record
     * size plus the text's bytes in the platform default encoding, and a text that would exceed it
     * is not added, giving false.
     */
    public static final boolean addQuickText(String text) {
        boolean success = false;
        int maxSize = getIntSetting("MaxQuickText", 750);

        if ((store.getSize("QUICKTEXT") + text.getBytes().length) <= maxSize) {
            if (store.appendEntry("QUICKTEXT", text)) {
                success = true;
            }

            store.close();
        }

        return success;
    }

    /**
     * An out-of-range index returns false and writes nothing. Otherwise the record is rewritten
     * without that entry, keeping the order of the rest.
     */
    public static final boolean removeQuickText(int index) {
        String[] texts = store.readEntries("QUICKTEXT");

        if (index < 0 || index >= texts.length) {
            store.close();
            return false;
        }

        String[] newTexts = new String[texts.length - 1];
        int nextIndex = 0;

        for (int i = 0; i < texts.length; i++) {
            if (i != index) {
                newTexts[nextIndex++] = texts[i];
            }
        }

        boolean success = store.writeEntries("QUICKTEXT", newTexts);
        store.close();
        return success;
    }

    /**
     * Compares the name against the store's record keys, not quick-text contents; initialize
     * passes "QUICKTEXT" to learn whether that record exists.
     */
    public static final boolean hasQuickText(String text) {
        String[] texts = store.getKeys();

        for (int i = 0; i < texts.length; i++) {
            if (text.compareTo(texts[i]) == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * 1, 2 and 3 give Busy, Offline and Away; any other number, 0 included, gives Online.
     */
    public static final String getStatusName(int status) {
        String result = null;

        switch (status) {
        case 1: {
            result = "Busy";
            break;
        }

        case 2: {
            result = "Offline";
            break;
        }

        case 3: {
            result = "Away";
            break;
        }

        default: {
            result = "Online";
            break;
        }
        }

        return result;
    }

    /**
     * Setting 116 picks the list: 10 gives 0, 1, 3, 2; 2 gives 0, 1; 1 gives 0, 2; anything else
     * gives 0, 1, 2. Each call returns a new array.
     */
    public static final int[] getAllowedTypes() {
        int[] ids = null;
        int rule = getIntSetting((short)116);

        if (rule == 10) {
            ids = new int[] {
                    0, 1, 3, 2
                };
        } else {
            if (rule == 2) {
                ids = new int[] { 0, 1 };
            } else if (rule == 1) {
                ids = new int[] { 0, 2 };
            } else {
                ids = new int[] { 0, 1, 2 };
            }
      }

        return ids;
    }
    
    /**
     * Splits Strings entry 67 and returns the entry at level; a negative or too large level gives
     * "".
     */
    public static final String getListItem(int level) {
        String lists = Strings.get(67);

        String listNames[] = StringUtil.splitList(lists);

        // The last entry of the list is never returned
        if(level > -1 && level < (listNames.length - 1)) {
           return listNames[level];
        } else {
          return "";
        }
    }

    /**
     * Unlike stripDomain, this returns null for null rather than "".
     */
    public static final String getLocalPart(String contactAddr) {
        if (contactAddr == null) {
            return contactAddr;
        }

        int index = contactAddr.indexOf("@");

        if (index != -1) {
            return contactAddr.substring(0, index);
        }

        return contactAddr;
    }

    /**
     * Walks the characters token by token. A 0xe003 separator sets the colour for the text that
     * follows, according to its state; a 0xe004 separator adds an emoticon image chosen by its
     * state. Other text is split on spaces, and each word is laid out by FormItem.layoutWord
     * within the form width minus the scrollbar. All items are returned in order.
     */
    public static final Item[] layoutText(FormScreen form, char[] textChars, boolean selectable, boolean lineBreak, Font textFont) {
        Vector wholeTextTokens = new Vector();
        // Grows by each layoutWord result. While it is still 1, the first word of a text run gets
        // an indent as wide as "<   ".
        int layoutPtr = 1;
        int charPtr = 0;
        int charsLen = textChars.length;
        StringBuffer textBuffer = new StringBuffer();
        char[] separator = { 0 };
        short[] separatorType = { 0 };
        int textColor = -1;
        Vector currently = new Vector();
        Item theToken;

        while (charPtr < charsLen) {
            // The one-element arrays act as out parameters for the separator and its state, which
            // are read just below.
            charPtr = StringUtil.nextToken(textChars, charPtr, charsLen, textBuffer, separator, separatorType);

            char separatorCode = separator[0];
            short state = separatorType[0];

            if (separatorCode == 0xe003) {
                switch (state) {
                case 1:
                    textColor = 26316;
                    break;
                    
                case 6:
                case 2:
                    textColor = 3381504;
                    break;

                case 4:
                case 5:
                case 3:
                    textColor = accentColor;
                    break;
                    
                default:
                    textColor = -1;
                    break;
                }
            } else if (separatorCode == 0xe004) {
                theToken = FormItem.createImageItem(
                        form, 1536, null, state, StringUtil.emoticonImages, false, false,
                        true);

                theToken.itemType = 1;
                wholeTextTokens.addElement(theToken);
        } else {
        int indent = 0;

        if (layoutPtr == 1) {
                    indent = textFont.stringWidth("<   ");
        }

        // Holds only this run's items, which are then appended to the full list.
        currently.removeAllElements();

        String[] res = StringUtil.tokenize(textBuffer.toString(), ' ', true);

        int length1 = res == null ? 0 : res.length;
                for (int i = 0; i < length1; i++) {
                    int width = indent;

            // Only the first word of a run can carry the indent.
            if (i > 0) {
                        width = 0;
            }

            layoutPtr += FormItem.layoutWord(form, currently,
                        textFont, res[i],
                            selectable, textColor, false, false,
                        false, width, false, form.getWidth2() - form.scrollbarWidth(),
                        (char) 0, false);
                }

        for (int i = 0; i < currently.size(); i++) {
            theToken = (Item) currently.elementAt(i);
            wholeTextTokens.addElement(theToken);
            }
            }
    }

        Item[] result = new Item[wholeTextTokens.size()];
        for (int i = 0; i < wholeTextTokens.size(); i++) {
        result[i] = (Item) wholeTextTokens.elementAt(i);
        }
        // The last token carries the lineBreak flag
        if (result.length >= 1) {
        Item lastToken = result[result.length - 1];
        lastToken.lineBreak = lineBreak;
        }

        return result;
    }
    
    // Compares the given id with the own login id; on network 1 the selected list suffix is appended first
    public static final boolean isDifferentUser(String uid) {
        // The own id in parameter 101 is compared as stored, while uid is trimmed, stripped of its
        // prefix and lowercased; for example, " WV:Bob " becomes "bob". The list suffix is added
        // only when uid is non-empty and does not already contain it. Returns true when the two
        // differ.
        String userID = getSetting((short)101);

        uid = getNormalizedName(uid.trim());

        if(isNetworkType1()) {

            int listType = getIntSetting((short)125);

            String lists = Strings.get(67);
            String listNames[] = StringUtil.splitList(lists);

            if(listType > -1 && listType < (listNames.length - 1)) {
                if(uid.indexOf(listNames[listType]) == -1 && uid.length() != 0) {
                    uid = new StringBuffer().append(uid).append(listNames[listType]).toString();
                }
            }
        }

        if (userID.compareTo(uid) != 0) {
            return true;
        } else {
            return false;
        }
    }
}
