/*
 * Record of one pending action for a NodeId target: code, urgent and queued flags, and priority.
 * Both timestamps are set at construction, so a new entry counts as just sent.
 */
package unnamed;

public final class ActionEntry {

    NodeId target;

    short code;

    boolean urgent;

    boolean queued;

    byte priority;

    long createdAt;

    long lastSentAt;

    public ActionEntry( final NodeId nid, final short code,
            final boolean urgent, final boolean queued, final byte priority ) {
        this.target = nid;
        this.code = code;
        this.urgent = urgent;
        this.queued = queued;
        this.priority = priority;
        this.createdAt = System.currentTimeMillis();
        this.lastSentAt = System.currentTimeMillis();
    }
}
