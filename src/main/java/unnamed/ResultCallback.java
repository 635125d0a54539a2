package unnamed;

/**
 * Callback interface for reporting events.
 */
public interface ResultCallback {
    /**
     * Called upon processing an event.
     *
     * @param result A value describing the event
     */
    public void onEvent(Result result,
                        int eventId,
                        ItemIdentifier conv,
                        int folder,
                        int count);
}
