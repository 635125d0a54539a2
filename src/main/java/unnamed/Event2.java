package unnamed;

/**
 * An event of a data transfer (content 254): an answer or a failure for one transfer,
 * published through EventSource.publish to the transfer's observers.
 */
public final class Event2 {

    /** The content 254 command that the event answers, or the command that failed. */
    short type;

    /** The transfer the event belongs to (its request map). */
    Object token;

    /** The answer's parameters, or null. */
    IntObjectMap params;

    /** The failure, or null. */
    ServiceException error;

    public Event2() {
    }

    Event2(short type, Object token, IntObjectMap params, ServiceException error) {
        this.type = type;
        this.token = token;
        this.params = params;
        this.error = error;
    }

    public final String toString() {
        return "Event2[type=" + type + ", error=" + error + "]";
    }
}
