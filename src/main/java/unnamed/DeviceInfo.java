/*
 * Reports through a static check, always true here, that the handset supplies its own number.
 */
package unnamed;

/**
 * What the handset tells about itself.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    /**
     * The handset adds its number (MDN) to requests itself, so no MSISDN query is needed.
     */
    public static final boolean isMdnAvailable() {
        return true;
    }
}
