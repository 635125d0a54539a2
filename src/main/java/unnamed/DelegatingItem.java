/*
 * Binds a transaction log to the sync log that a SyncDataStore keeps for one id, so a save also
 * saves the store's log and a clear resets it first.
 */
package unnamed;

public final class DelegatingItem extends TransactionLog {
   private SyncDataStore source;
   private short sourceId;

   public DelegatingItem(SyncDataStore store, UpdateMerger merger, short id) {
      super(store.getSyncLog(id), merger);
      this.source = store;
      this.sourceId = id;
   }

   public final Result saveLogs() {
      Result result;
      // The store's copy is saved only when the inherited save succeeded; any exception there
      // becomes FAILURE.
      if(!Result.isError(result = super.saveLogs())) {
         try {
            this.source.saveSyncLog(this.sourceId);
         } catch (Exception e) {
            result = Result.FAILURE;
         }
      }

      return result;
   }

   public final Result clearLogs() {
      try {
         this.source.resetSyncLog(this.sourceId);
      } catch (Exception e) {
         return Result.FAILURE;
      }

      return super.clearLogs();
   }
}
