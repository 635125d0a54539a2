/*
 * Provides the base for a per-content sync data store. It keeps PendingChange map items indexed
 * both by sync index (idMap) and by content value (itemMap), and persists each item in persistence
 * store type 4 under a key base made from the owner id and content id. rebuildSyncCache fills both
 * maps from the saved records without notifying anyone. addMapItem, updateMapItem and
 * deleteMapItem keep maps, records and the optional listener in step, using event codes 0, 1 and
 * 2. An item counter lives in the account's int settings keyed by content id. Most item and folder
 * operations are defaults that subclasses override.
 */
package unnamed;

import java.util.Vector;

public abstract class SyncMapStore {
	/**
	 * Keyed by each item's content value and used for lookup by identifier. Its monitor also
	 * guards the combined map and record changes in delete, clear and update.
	 */
	public final ObjectMap itemMap = new ObjectMap(29);

	/**
	 * Keyed by each item's sync index, the second index over the same items as itemMap.
	 */
	private final IntObjectMap idMap = new IntObjectMap(29);
	protected final SyncDataStore storeContext;
	protected final int contentId;
	protected final int idBase;
	protected boolean stopped;
	public ViewListener listener;

	SyncMapStore(SyncDataStore syncdatastore, int i) {
		storeContext = syncdatastore;
		contentId = i;
		idBase = syncdatastore.getOwnerId();
	}

	public final Account getAccount() {
		return getContext();
	}

	public final Account getContext() {
		return storeContext.getAccount();
	}

	void stop() {
		stopped = true;
	}

	public Result getStoreResult() {
		return Result.UNSUPPORTED;
	}

	public void dataDeliveryPending(Object obj) {
		Log.info((new StringBuffer()).append("[Z7SyncDataStore.dataDeliveryPending] token = ").append(obj).toString());
	}


	public Result deleteFolder(FixedTypeMessage item) {
		return Result.INVALID;
	}

	public Result getStatus() {
		return Result.OK;
	}

	public Result commitChanges() {
		return Result.OK;
	}

	public Result getItemTemplate(FixedTypeMessage item, Value predicate) {
		return Result.OK;
	}

	/**
	 * By default the summary arguments are ignored and the item is handled as getItemTemplate.
	 */
	public Result getItemWithSummary(FixedTypeMessage item, Value predicate, Record recs[], Record errors) {
		return getItemTemplate(item, predicate);
	}

	/**
	 * Wraps the given number in an IntWrapper and returns it through item[0], so the caller must
	 * pass an array of at least one slot.
	 */
	public Result newFolderId(int i, FixedTypeMessage item[]) {
		item[0] = new IntWrapper(i);
		return Result.OK;
	}

	public Result getFolderNativeId(FixedTypeMessage item, int results[]) {
		// Only an IntWrapper holding 0 gets past these checks, so results[0] is written only with
		// 0.
		if (item == null)
			return Result.NOT_FOUND;
		IntWrapper intWrapper = (IntWrapper) item;
		if (intWrapper.value != 0)
			return Result.INVALID;
		results[0] = intWrapper.value;
		return Result.OK;
	}

	public Result mergeEntries(Record rPrim, Record rSec) {
		Log.error((new StringBuffer()).append("TODO [Z7SyncDataStore.mergeEntries] primary = ").append(rPrim).append(" secondary ").append(rSec).toString());
		return Result.OK;
	}

	public final int size2() {
		return itemMap.size();
	}

	public abstract void packageDataDeliveryNotification(short protocolId, Object token, Result result);

	public abstract Result resetData();

	public Result searchDuplicate() {
		return Result.OK;
	}

	public Result loadFolder() {
		return Result.OK;
	}

	public Result processReceivedItemResponse(FixedTypeMessage item, Value predicate) {
		return Result.OK;
	}

	public Result flushStore() {
		return Result.UNSUPPORTED;
	}

	public Result replaceItem(FixedTypeMessage item, Value keyValue, Record change, Value optimizers[], Persistable deltas[]) {
		// By default a replace is handled exactly as an update.
		return updateItem(item, keyValue, change, optimizers, deltas);
	}

	public Result updateFolder() {
		Log.info("DEFAULT [Z7SyncDataStore.updateFolder]");
		return Result.OK;
	}

	public abstract boolean itemDataDeliveryNotification(FixedTypeMessage item, Value change, ChangeItem value, Result result);

	public abstract Result deleteItem(FixedTypeMessage item, Value predicate);

	public abstract Result updateItem(FixedTypeMessage item, Value keyValue, Record change, Value optimizers[], Persistable deltas[]);

	public abstract Result getItem(FixedTypeMessage item, Value obj, Record errors[]);

	public abstract Result addItem(FixedTypeMessage old, Record change, Value optimizers[], Persistable deltas[]);

	private int computeKeyBase() {
		// Shifts the content id by four bits on top of the owner id. For example, owner id 100 and
		// content id 3 give 100 + 48 = 148.
		return idBase + (contentId << 4);
	}

	public synchronized void rebuildSyncCache() {
		Persistence ls;
		ls = Persistence.openStore(4, computeKeyBase());
		Log.debug((new StringBuffer()).append("[SYNC] Rebuilding sync cache... for store ").append(ls).toString());
		int ids[] = ls.listIds();
		// A record that fails to read or deserialize is logged and skipped, so one bad record does
		// not stop the rebuild.
		for (int i = 0; i < ids.length; i++) {
			try {
				byte[] data = ls.readRecord(ids[i]);
				Log.info((new StringBuffer()).append("got sync record length:").append(data != null ? (data.length + "") : "null").toString());
				// Items are only indexed here, with no write-back and no listener notification.
				indexMapItem((PendingChange) DataSerializer.fromBytes(data));
			} catch (Exception e) {
				Log.failure((new StringBuffer()).append("SDDataSTore.rebuildSyncCache ").append(contentId).append(" ").append(storeContext.getAccount().accountName).toString(), e);
			}
		}

		Log.info((new StringBuffer()).append(itemMap.size()).append(" items in sync cache").toString());
		return;
	}

	final synchronized void saveSyncMapItem(PendingChange mapItem) {
		try {
			// The record id is the item's native key from getNativeKey. Write failures are logged
			// and not reported to the caller.
			int oid = getNativeKey(mapItem);
			Persistence.writeRecord(4, computeKeyBase(), oid, mapItem);
		} catch (Exception exception) {
			Log.info("saveSyncMapItem", exception);
		}
	}

	final PendingChange findMapItem(Value native1) {
		return (PendingChange) itemMap.get(native1);
	}

	public final int getStoreType() {
		return storeContext.nextSyncId();
	}

	public final Result addMapItem(PendingChange mapItem) {
		Log.warn((new StringBuffer()).append("[Z7SyncMapDataStore(Content").append(contentId).append(").addMapItem] ").append(describeMapItem(mapItem)).append(" ").append(mapItem.getClass().getName()).toString());
		// The item goes into both indexes before it is saved and the listener is told with event
		// 0.
		idMap.put(mapItem.getIndex(), mapItem);
		itemMap.put(mapItem.getContent(), mapItem);

		saveSyncMapItem(mapItem);
		notifyListener(mapItem, 0);
		return Result.OK;
	}

	private void indexMapItem(PendingChange mapItem) {
		idMap.put(mapItem.getIndex(), mapItem);
		itemMap.put(mapItem.getContent(), mapItem);
	}


	public final Result deleteMapItem(int syncId) {
		Log.info((new StringBuffer()).append("[Z7SyncMapDataStore(SDDataStore).deleteMapItem] ").append(syncId).toString());
		synchronized (itemMap) {
			// The sync index finds the item, and its content value is then used to remove it from
			// itemMap. NOT_FOUND is returned if no item has this index.
			PendingChange mapItem = (PendingChange) idMap.remove(syncId);
			if (mapItem != null) {
				itemMap.remove(mapItem.getContent());
				int oid = getNativeKey(mapItem);
				// A native key of -1 means the item has no record, so only the in-memory entries
				// are removed.
				if (oid != -1) {
					Persistence.deleteRecord(4, computeKeyBase(), oid);
				}
				Log.info((new StringBuffer()).append("deleted mapItem =  ").append(describeMapItem(mapItem)).toString());
				notifyListener(mapItem, 1);
				return Result.OK;
			}
		}
		return Result.NOT_FOUND;
	}

	public final Result getMapItemBySyncId(int syncId, PendingChange result[]) {
		// result[0] is always overwritten and is null when nothing matches, so callers can check
		// either it or the returned result.
		result[0] = (PendingChange) idMap.get2(syncId);
		Log.info((new StringBuffer()).append("[Z7SyncMapDataStore(Content").append(contentId).append(").getMapItem(itemSyncId...)] syncId = ").append(syncId).append(" map item ").append(describeMapItem(result[0])).toString());
		if (result[0] == null) {
			return Result.NOT_FOUND;
		} else {
			return Result.OK;
		}
	}

	public final Result getMapItemByIdentifier(Value id, PendingChange result[]) {
		result[0] = (PendingChange) itemMap.get(id);
		Log.info((new StringBuffer()).append("[Z7SyncMapDataStore(Content").append(contentId).append(").getMapItem(Z7SyncItemIdentifier...)] mail identidier= [").append(id).append("] map item ").append(describeMapItem(result[0])).toString());
		if (result[0] == null) {
			return Result.NOT_FOUND;
		} else {
			return Result.OK;
		}
	}

	public final Result incrementCount() {
		Account ds = storeContext.getAccount();
		// Read-modify-write of the account setting, with a missing value counted as 0. The account
		// is saved on every call.
		ds.intSettings.put(contentId, new Integer(ds.intSettings.getInt(contentId, 0) + 1));
		CoreClient.getDatabase().saveAccount(ds);
		return Result.OK;
	}

	public final Result setCount(int count) {
		Account ds = storeContext.getAccount();
		ds.putIntSetting(contentId, count);
		CoreClient.getDatabase().saveAccount(ds);
		return Result.OK;
	}

	public final int getCount() {
		Account ds = storeContext.getAccount();
		return ds.intSettings.getInt(contentId, 0);
	}

	abstract Result flushState();

	public void deleteMails(Vector v) {
		Log.error((new StringBuffer()).append("Batch delete not supported by store : ").append(contentId).toString());
	}

	public final Result clearSyncCache() {
		// Both indexes and all persisted records for this key base are cleared under the same
		// lock.
		synchronized (itemMap) {
			itemMap.clear();
			idMap.clear();
			Persistence.clearRecords(4, computeKeyBase());
		}
		return Result.OK;
	}

	final Result deleteAll() {
		// The cache is cleared first and flushState runs only if that succeeds. Either failure
		// returns FAILED.
		if (!Result.succeeded(clearSyncCache())) {
			return Result.FAILED;
		}
		if (!Result.succeeded(flushState())) {
			return Result.FAILED;
		}
		return Result.OK;
	}


	public final Result updateMapItem(PendingChange mapItem) {
		// An item with bit four set is treated as a removal and deleted by its sync index instead
		// of stored.
		if (!mapItem.hasBitFour()) {
			Log.info((new StringBuffer()).append("[Z7SyncMapDataStore.updateMapItem] mapItem = ").append(describeMapItem(mapItem)).toString());
			idMap.put(mapItem.getIndex(), mapItem);
			itemMap.put(mapItem.getContent(), mapItem);
			synchronized (itemMap) {
				indexMapItem(mapItem);
				int oid = getNativeKey(mapItem);
				if (oid != -1) {
					try {
						// A failed write is logged, but the method still returns OK and notifies
						// with event 2.
						Persistence.writeRecord(4, computeKeyBase(), oid, mapItem);
					} catch (Exception e) {
						Log.failure("FAILED to updateMapItem in the store.", e);
					}
				}
			}
			notifyListener(mapItem, 2);

		} else {
			deleteMapItem(mapItem.getIndex());
		}
		return Result.OK;
	}

	/** A new record of the sync map store, for the map item of a new item */
	final int reserveMapId() {
		// Uses the same store type and key base as the map item records.
		return Persistence.nextId(4, computeKeyBase());
	}

	final int getStoredCount() {

		return Persistence.countRecords(4, computeKeyBase());
	}

	private static int getNativeKey(PendingChange pc) {
		Value value = pc.getContent();

		// An ItemIdentifier carries its record id directly. Any other value's display name is
		// converted to an int, and -1 is the value update and delete treat as "no record".
		if (value instanceof ItemIdentifier) {
			return ((ItemIdentifier) value).syncMapId;
		} else {
			return StringUtils.parseIntOrMinusOne(value.getDisplayName());
		}
	}

	/**
	 * Event 0 is sent for an add, 1 for a delete and 2 for an update. Nothing is sent when no
	 * listener is set.
	 */
	final void notifyListener(PendingChange syncMapItem, int event) {
		if (syncMapItem == null) {
			Log.info("Notifying with null syncMapItem!");
		} else {
			Log.info((new StringBuffer()).append("Notifying listener: ").append(syncMapItem.getClass().getName()).toString());
		}
		if (listener != null)
			listener.onChange(storeContext.getOwnerId(), syncMapItem, event);
	}

	public static String describeMapItem(PendingChange pc) {
		// Returns null for a null item, which the log lines then print as "null".
		if (pc == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		buf.append(" [folder] = ");
		buf.append(pc.getKind());
		buf.append(" [sync id] = ");
		buf.append(pc.getIndex());
		buf.append(" [native id] = ");
		buf.append(pc.getContent().getDisplayName());
		return buf.toString();
	}

	public final Result getFolder(int type, FixedTypeMessage[] folder) {
		// Folders are not looked up. The type is wrapped as a new IntWrapper through newFolderId.
		return newFolderId(type, folder);
	}
}
