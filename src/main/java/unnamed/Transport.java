package unnamed;

public interface Transport
{

    public abstract Result send(NodeId destination, byte appId,
            Object data, short flags, IntObjectMap outgoingParams);

    public abstract Result send(Object data, short flags,
            IntObjectMap outgoingParams);

}
