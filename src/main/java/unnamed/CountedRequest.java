/*
 * Specialises a content sync handler so the inherited pending-transaction counter is changed and
 * tested only under a private lock, and restarts the sync store's inactivity timer before every
 * end-of-transaction call is passed to the parent.
 */
package unnamed;

public final class CountedRequest extends ContentSyncHandler {

    private Object lock = new Object();

    public CountedRequest(short type, Marker ref, SyncMapStore mapStore, BaseRequest request, TransactionLog log, boolean useGzip) {
        super(type, null, mapStore, request, log, true);
    }

    /**
     * Returns the count after the change; increment, decrement and the test share one lock so they
     * never interleave.
     */
    protected final int incrementPending() {
        synchronized (lock) {
            return ++this.pendingTransactions;
        }
    }

    protected final int decrementPending() {
        synchronized (lock) {
            return --this.pendingTransactions;
        }
    }

    public final boolean hasPendingTransactions() {
        synchronized (lock) {
            return this.pendingTransactions > 0;
        }
    }

    public final Result endSyncTransaction2(boolean cacheSetting) {
        SyncDataStore.startInactivityTimer(false);
        return super.endSyncTransaction2(cacheSetting);
    }

}
