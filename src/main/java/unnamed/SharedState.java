/*
 * Holds no state; each query returns a constant, so every instance answers the same way.
 */
package unnamed;

/**
 * How this MIDlet runs: started by the user, not resident, free to switch screens.
 */
public final class SharedState {

    public final boolean isResident() {
        return false;
    }

    public final boolean allowsSwitch() {
        return true;
    }

    public final boolean isAutoLaunch() {
        return false;
    }
}
