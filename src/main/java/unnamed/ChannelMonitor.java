package unnamed;

/**
 * Observer of a MessageConnection2's channel. The connection holds one (none is set in this client).
 */
public interface ChannelMonitor {
}
