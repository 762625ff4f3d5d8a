package unnamed;

/**
 * Created with the transport; the handset reports no connection events to watch.
 */
public final class ConnectionMonitor {
}
