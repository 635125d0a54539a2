package unnamed;

/**
 * A packet sent by MessageConnection2 that waits for its ACK, response or status reply.
 */
final class OutboundPacket {

    /** Notified when the packet is acked, answered, refused or cancelled. */
    ItemListener callback;

    /** The caller's token, passed back to the callback. */
    Object token;

    /** The destination of the packet. */
    NodeId address;

    /** The content id of the packet; a response must carry the same. */
    private short contentId;

    /** Set for requests: an ACK only marks the packet, the response completes it. */
    boolean fastTimeout;

    /** Set when a request has been acked but its response is still awaited. */
    boolean acked;

    /** When the packet was sent or last confirmed as pending. */
    long lastSentTime;

    /** The local instance the packet was sent on. */
    byte instance;

    /** Set for a STATUS request. */
    boolean statusRequest;

    OutboundPacket(ItemListener callback, Object token, NodeId address, short contentId, boolean fastTimeout, byte instance, boolean statusRequest) {
        this.callback = callback;
        this.token = token;
        this.address = address;
        this.contentId = contentId;
        this.fastTimeout = fastTimeout;
        this.instance = instance;
        this.statusRequest = statusRequest;
        this.acked = false;
        this.lastSentTime = System.currentTimeMillis();
    }

    final NodeId getAddress() {
        return address;
    }

    final ItemListener getCallback() {
        return callback;
    }

    final Object getToken() {
        return token;
    }

    /**
     * @return the content id the packet was sent with
     */
    final short getPacketId() {
        return contentId;
    }
}
