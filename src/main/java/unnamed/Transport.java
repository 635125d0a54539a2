package unnamed;

/**
 * Outgoing data goes through send. Incoming requests and answers arrive through handle, told apart
 * by their argument lists.
 */
public interface Transport
{

    public abstract Result send(NodeId destination, byte appId,
            Object data, short flags, IntObjectMap outgoingParams);

    public abstract Result send(Object data, short flags,
            IntObjectMap outgoingParams);

    /** A request from a node, passed on by DataTransferHandler. */
    public abstract Result handle(NodeId source, byte localInstance,
            Object handle, short command, IntObjectMap params);

    /** The answer to a request of this transport, passed on by DataTransferHandler. */
    public abstract Result handle(Object token, short command,
            IntObjectMap params);

}
