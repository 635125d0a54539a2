package unnamed;

/**
 * Runnable that calls updateState(false) on the PimReminders instance.
 */
final class DisconnectTask implements Runnable {
    /**
     * Passes false to updateState on the shared instance; holds no state.
     */
    public final void run() {
        PimReminders.getInstance().updateState(false);
    }
}
