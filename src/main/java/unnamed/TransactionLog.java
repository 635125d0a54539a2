/*
 * Keeps a stored list of change records waiting for sync. Each record is an IntObjectMap with a
 * ChangeItem under KEY_CHANGE and its state (none, pending, send-pending or error) under
 * KEY_SYNC_STATE. Lists sit in an IntObjectMap keyed by transaction id, stored in the backing
 * ObjectMap under KEY_TX_LOGS. Every method uses the list under key 0, whatever txId it is given.
 * logChange adds or merges changes through the UpdateMerger; the other methods find entries, move
 * them between states or remove them.
 */
package unnamed;

public class TransactionLog {
    private static final Log logHelper = Log.getLogger();
    
    public static final int KEY_CHANGE = 1057794; // ChangeItem
    public static final int KEY_SYNC_STATE = 1057795; // Integer.
    public static final int SYNC_STATE_PENDING = 1;
    public static final int SYNC_STATE_SEND_PENDING = 2;
    public static final int SYNC_STATE_ERROR = 3;
    public static final int SYNC_STATE_NONE = 0;
    public static final String KEY_TX_LOGS = "tx_logs";
    
    private ObjectMap m_txStore;
    private UpdateMerger m_merger;
    private IntObjectMap m_txLogs;
    
    /**
     * A null store gives an in-memory ObjectMap. An existing log map is reused; otherwise a new
     * one is created and put into the store so later edits land there.
     */
    public TransactionLog(ObjectMap persistentStore, UpdateMerger merger) {
        m_merger = merger;
        if (persistentStore != null) {
            m_txStore = persistentStore;
        }
        else {
            m_txStore = new ObjectMap();
        }
        m_txLogs = (IntObjectMap) m_txStore.get(KEY_TX_LOGS);
        if (m_txLogs == null) {
            m_txLogs = new IntObjectMap();
            m_txStore.put(KEY_TX_LOGS, m_txLogs);
        }
    }
    
    /**
     * Merges logChange with the pending entry for the same entry id when there is exactly one,
     * otherwise with the first error entry for that id, and records the result as a pending entry.
     */
    public final Result logChange(short txId, ChangeItem logChange) {
        // Carries the change into the merger and back out: whatever it holds afterwards is what
        // gets logged, and null means nothing is added.
        ChangeItem[] toRemove = new ChangeItem[1];
        toRemove[0] = logChange;
        ObjectList txLog = getLog((short) 0);
        boolean compress = false;
        int[] mainIdx = new int[1];
        mainIdx[0] = -1;
        int foundCount = 0;
        int itemCount = txLog.size();
        // Stops once a second pending match is seen, since only none, one or several matters;
        // mainIdx keeps the first match.
        for (int i = 0; (i < itemCount) && (foundCount <= 1); ++i) {
            IntObjectMap txItem = (IntObjectMap) txLog.get(i);
            int syncState = txItem.getInt(KEY_SYNC_STATE, 0);
            if (SYNC_STATE_PENDING == syncState) {
                ChangeItem item = (ChangeItem) txItem.get2(KEY_CHANGE);
                if (logChange.getEntryId() == item.getEntryId()) {
                    ++foundCount;
                    if (mainIdx[0] == -1) {
                        mainIdx[0] = i;
                    }
                }
            }
        }
        // With no pending match or several, a matching error entry is merged and removed, and its
        // index is kept so the result takes its place; if no error entry matches, the change is
        // appended.
        if ((foundCount > 1) || (mainIdx[0] == -1)) {
            itemCount = txLog.size();
            for (int i = 0; i < itemCount; ++i) { 
                IntObjectMap txItem = (IntObjectMap) txLog.elementAt(i);
                int syncState = txItem.getInt(KEY_SYNC_STATE, 0);
                if (SYNC_STATE_ERROR == syncState) {
                    ChangeItem item = (ChangeItem) txItem.get2(KEY_CHANGE);
                    if (logChange.getEntryId() == item.getEntryId()) {
                        m_merger.resolve(item, logChange, toRemove, true);
                        mainIdx[0] = i;
                        txLog.remove(mainIdx[0]);
                        compress = true;
                        break;
                    }
                }
            }
        }
        else {
            // With exactly one pending match, the entry is removed only when the merger reports a
            // merge, so the result replaces it in place; otherwise the change is appended.
            IntObjectMap txItem = (IntObjectMap) txLog.elementAt(mainIdx[0]);
            ChangeItem item = (ChangeItem) txItem.get2(KEY_CHANGE);
            boolean merged = m_merger.resolve(item, logChange, toRemove, false);
            if (merged) {
                txLog.remove(mainIdx[0]);
                compress = true;
            }
        }
        // Example: log [entry 5 pending, entry 7 pending]; logging entry 5 with resolve returning
        // true removes index 0 and inserts the result at index 0, keeping order. If the merger
        // leaves null, the removed entry is not replaced.
        if (toRemove[0] != null) {
            IntObjectMap txItem = new IntObjectMap();
            txItem.put(KEY_SYNC_STATE, new Integer(SYNC_STATE_PENDING));
            txItem.put(KEY_CHANGE, toRemove[0]);
            if (compress) {
                txLog.insertElementAt(txItem, mainIdx[0]);
            }
            else {
                txLog.add(txItem);
            }
        }
        else {
            Log.warn("Trying to log a null change to the transaction log, this would cause later spinning and invalid operation so ignoring");
        }
        // Puts the list back under key 0, which also stores a list that getLog had to create.
        m_txLogs.put(0, txLog);
        return saveLogs();
    }
    
    /**
     * Removes the first entry at or after fromIndex whose change matches by entry id, change kind
     * and status; returns NOT_FOUND when none does.
     */
    public final Result removeChange(short txId, ChangeItem toRemove, int fromIndex) {
        int[] removeIdx = new int[1];
        removeIdx[0] = -1;
        ObjectList txLog = getLog((short) 0);
        if (findMatchingChange(txLog, toRemove, removeIdx, fromIndex)) {
            txLog.remove(removeIdx[0]);
            return saveLogs();
        }
        return Result.NOT_FOUND;
    }
    
    /**
     * Uses the same match rule as removeChange, then overwrites the matched entry's state and
     * saves.
     */
    public final Result setChangeState(short txId, ChangeItem change, int newState, int fromIndex) {
        int[] mainIdx = new int[1];
        mainIdx[0] = -1;
        ObjectList txLog = getLog((short) 0);
        if (findMatchingChange(txLog, change, mainIdx, fromIndex)) {
            IntObjectMap txItem = (IntObjectMap) txLog.get(mainIdx[0]);
            txItem.put(KEY_SYNC_STATE, new Integer(newState));
            return saveLogs();
        }
        return Result.NOT_FOUND;
    }
    
    /**
     * startIdx is in-out. On a hit it stays at the found entry's index, so calling again unchanged
     * returns the same change and the caller must advance it. For states [0, 1, 1], startIdx 0 and
     * syncState 1, it returns entry 1 with startIdx 1. On a miss it ends at the list size.
     */
    public final ChangeItem findNextChange(short txId, int syncState, int[] startIdx) {
        ObjectList txLog = getLog((short) 0);
        if (startIdx[0] < txLog.size()) {
            int itemCount = txLog.size();
            IntObjectMap txItem;
            for (int i = startIdx[0]; i < itemCount; ++i) {
                txItem = (IntObjectMap) txLog.get(i);
                int itemState = txItem.getInt(KEY_SYNC_STATE, 0);
                if (syncState == itemState) {
                    ChangeItem item = (ChangeItem) txItem.get2(KEY_CHANGE);
                    return item;
                }
                ++startIdx[0];
            }
        }
        return null;
    }
    
    public final boolean hasChangeState(short txId, int syncState) {
        ObjectList txLog = getLog((short) 0);
        IntObjectMap txItem;
        int itemState;
        int itemCount = txLog.size();
        for (int i = 0; i < itemCount; ++i) {
            txItem = (IntObjectMap) txLog.get(i);
            itemState = txItem.getInt(KEY_SYNC_STATE, 0);
            if (syncState == itemState) {
                return true;
            }
        }
        return false;
    }
    
    public final int countChangeState(short txId, int syncState) {
        int changeCount = 0;
        ObjectList txLog = getLog((short) 0);
        IntObjectMap txItem;
        int itemState;
        int itemCount = txLog.size();
        for (int i = 0; i < itemCount; ++i) {
            txItem = (IntObjectMap) txLog.get(i);
            itemState = txItem.getInt(KEY_SYNC_STATE, 0);
            if (syncState == itemState) {
                ++changeCount;
            }
        }
        return changeCount;
    }
    
    /**
     * Empties the lists of every transaction id, not only list 0, then stores the map again.
     */
    public Result clearLogs() {
        m_txLogs.clear();
        return saveLogs();
    }
    
    /**
     * Turns every send-pending entry back to pending and reports whether any changed; entries are
     * edited in place and saveLogs is not called.
     */
    public final boolean resetPendingChanges(short txId) {
        boolean modified = false;
        ObjectList txLog = getLog((short) 0);
        IntObjectMap txItem;
        int itemState;
        int itemCount = txLog.size();
        for (int i = 0; i < itemCount; ++i) {
            txItem = (IntObjectMap) txLog.get(i);
            itemState = txItem.getInt(KEY_SYNC_STATE, 0);
            if (SYNC_STATE_SEND_PENDING == itemState) {
                txItem.put(KEY_SYNC_STATE, new Integer(SYNC_STATE_PENDING));
                modified = true;
            }
        }
        return modified;
    }
    
    /**
     * Every entry for entryId, in any state, becomes pending and its change takes changeResult as
     * status. findMatchingChange compares status, so later lookups must use the new value.
     */
    public final void markChangesPending(short txId, int entryId, short changeResult) {
        ChangeItem change;
        ObjectList txLog = getLog((short) 0);
        IntObjectMap txItem;
        int itemCount = txLog.size();
        for (int i = 0; i < itemCount; ++i) {
            txItem = (IntObjectMap) txLog.get(i);
            change = (ChangeItem) txItem.get2(KEY_CHANGE);
            if (entryId == change.getEntryId()) {
                txItem.put(KEY_SYNC_STATE, new Integer(SYNC_STATE_PENDING));
                change.setStatus(changeResult);
            }
        }
    }
    
    /**
     * Linear scan from startIdx; matchIdx[0] is set to -1 first, so it is -1 whenever false is
     * returned.
     */
    private static boolean findMatchingChange(ObjectList txLog, ChangeItem toFind, int[] matchIdx, int startIdx) {
        matchIdx[0] = -1;
        if (startIdx < txLog.size()) {
            ChangeItem item;
            IntObjectMap txItem;
            int itemCount = txLog.size();
            for (int i = startIdx; i < itemCount; ++i) {
                txItem = (IntObjectMap) txLog.get(i);
                item = (ChangeItem) txItem.get2(KEY_CHANGE);
                if (((toFind.getEntryId() == item.getEntryId()) && (toFind.getChangeKind() == item.getChangeKind()) && (toFind.getStatus() == item.getStatus()))) {
                    matchIdx[0] = i;
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * A missing list yields a fresh empty one that is not stored here; only logChange stores it,
     * so other methods see an empty log and change nothing.
     */
    private ObjectList getLog(short txId) {
        ObjectList txLog = null;
        txLog = (ObjectList) m_txLogs.get2(txId);
        if (txLog == null) {
            txLog = new ObjectList();
        }
        return txLog;
    }
    
    /**
     * Puts the same map reference under KEY_TX_LOGS again and always reports SUCCESS.
     */
    public Result saveLogs() {
        m_txStore.put(KEY_TX_LOGS, m_txLogs);
        return Result.SUCCESS;
    }
    
    public String toString() {
        ObjectList zeroLog = getLog((short) 0);
        StringBuffer sb = new StringBuffer();
        sb.append("<txlog");
        ObjectMap m_txStore = this.m_txStore;
        sb.append(" m_txStore.size=").append(m_txStore.size());
        sb.append(" m_txLogs.size=").append(m_txLogs.size());
        sb.append(" getLog(0).size=").append(zeroLog != null ? zeroLog.size() : 0);
        sb.append(" getChangeCount(0, SYNC_STATE_NONE)=").append(countChangeState((short) 0, SYNC_STATE_NONE));
        sb.append(" getChangeCount(0, SYNC_STATE_PENDING)=").append(countChangeState((short) 0, SYNC_STATE_PENDING));
        sb.append(" getChangeCount(0, SYNC_STATE_SEND_PENDING)=").append(countChangeState((short) 0, SYNC_STATE_SEND_PENDING));
        sb.append(" getChangeCount(0, SYNC_STATE_ERROR)=").append(countChangeState((short) 0, SYNC_STATE_ERROR));
        sb.append("/>");
        return sb.toString();
    }

    /**
     * Same effect as markChangesPending.
     */
    public final void revertChange(short txId, int entryId, short changeResult) { markChangesPending(txId, entryId, changeResult); }
}
