/*
 * Keeps a local item store and a remote sync endpoint in step. Incoming packages are deserialized,
 * and each received change is applied to the data store and recorded in the sync map. Local adds,
 * updates, removals and prunes are recorded in the sync map and the transaction log (log id 0),
 * and they prompt the connection to sync. Outgoing work collects in one pendingPackage;
 * sendNextPackage serializes it and hands the bytes to the connection's owner, and packages that
 * expect an answer stay in packagesInFlight, keyed by hash code, until onResultReceived or
 * onDeliveryFailed reconciles their items. beginSyncTransaction and endSyncTransaction2 must be
 * paired, and the end call that closes the last transaction asks for a sync when changes were
 * recorded meanwhile.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ContentSyncHandler implements ItemListener {
	private static final Log LOG = Log.getInstance();
	/**
	 * Only compared with 0: in mode 0 startSync also requests item state, and an incoming change
	 * that conflicts with an unsent local edit is refused with CONFLICT; in any other mode the
	 * local edit is kept and sent again.
	 */
	private int syncType;
	/**
	 * Per-item sync state (PendingChange) indexed by sync id; it comes from the connection in the
	 * constructor, not from the caller.
	 */
	private SyncMapDataStore syncMap;
	/**
	 * Local store that applies received changes, is told of delivery outcomes, and reports the
	 * status checked before each received item.
	 */
	private SyncMapStore dataStore;
	private BaseRequest connection;
	/**
	 * Holds outgoing local changes under log id 0 until delivery is confirmed, reverted, or the
	 * logs are cleared.
	 */
	private TransactionLog changeLog;
	/**
	 * The single outgoing package being built; each method that creates one first flushes an older
	 * package through flushPackages and creates a new one only when this is null.
	 */
	private SyncPackage pendingPackage;
	/**
	 * Sum of the itemCount values passed to beginSyncTransaction since the outermost transaction
	 * opened.
	 */
	private int pendingItemCount;
	/**
	 * Reset when the outermost transaction opens, decremented by releaseTransactions and clamped
	 * at zero; getCount returns it.
	 */
	private int transactionDepth;
	/**
	 * Number of beginSyncTransaction calls not yet matched by an end call; zero means no
	 * transaction is open.
	 */
	protected int pendingTransactions;
	/**
	 * Change type chosen by the priority rule in markPending; cleared when a new outer transaction
	 * starts or when the last one ends.
	 */
	private int pendingReason;
	/**
	 * Set when a local change is recorded while a transaction is open, so that the final end call
	 * requests a sync.
	 */
	private boolean hasPendingChanges;
	private boolean reportConflicts;
	/**
	 * Like hasPendingChanges, but endSyncTransaction2(true) can also set it; sendPending reads it
	 * to decide whether an empty package is still sent.
	 */
	private boolean needsSyncEnd;
	/**
	 * Written only by setOnline, as the inverse of its argument.
	 */
	private boolean paused;
	/**
	 * Packages awaiting an answer, keyed by an Integer of the package's hashCode; the same token
	 * is given to the transport and comes back in the callbacks.
	 */
	private ObjectMap packagesInFlight;
	private UniqueVector listeners;

	public ContentSyncHandler(short syncType, Marker marker, SyncMapStore dataStore, BaseRequest connection, TransactionLog changeLog, boolean reportConflicts) {
		this.syncType = syncType;
		this.dataStore = dataStore;
		this.connection = connection;
		this.changeLog = changeLog;
		this.pendingPackage = null;
		this.pendingItemCount = 0;
		this.transactionDepth = 0;
		this.pendingTransactions = 0;
		this.pendingReason = 0;
		this.hasPendingChanges = false;
		this.reportConflicts = reportConflicts;
		this.needsSyncEnd = false;
		this.paused = false;
		this.packagesInFlight = new ObjectMap();
		this.listeners = new UniqueVector();
		// The sync map belongs to the connection; this handler only holds a reference to it.
		this.syncMap = this.connection.buildPayload();
		// A true return from resetting log 0 is reported as recovery of items that were in
		// delivery at the last shutdown.
		if(this.changeLog.resetPendingChanges((short)0))
			Log.error("Recovering items that were in delivery during last shutdown");
	}

	/**
	 * For syncMode 2 only, the received items are queued as an answer package, and the slot is
	 * cleared so the same list cannot be queued twice. It always returns OK, whatever queueing
	 * did.
	 */
	private synchronized Result ackItems(Object context, int syncMode, ObjectList2[] items) {
		if(syncMode == 2 && items[0] != null) {
			queueItems(context, items);
			items[0] = null;
		}

		return Result.OK;
	}

	public final synchronized Result receiveData(Object context, InputStream is, int syncMode) {
		Result result;
		if(Log.isInfoEnabled()) {
			try {
				// available() gives only what can be read without blocking, so the logged count
				// can be lower than the real package size.
				Log.debug(is.available() + " bytes data received");
			} catch (IOException e) {
				// the size is only logged
			}
		}

		// A package of type 0 holds the incoming data; the current sync count of the map is given
		// to it, as it is to every package built here.
		SyncPackage pkg = new SyncPackage(this, (short)0, syncMode, syncMap.getSyncCount());
		pkg.setContext(context);
		// Items are processed only when deserialization succeeds; otherwise the deserialization
		// error is returned unchanged.
		if(Result.isSuccess(result = pkg.deserialize(is))) {
			Result[] result1 = new Result[1];
			result1[0] = Result.OK;
			ObjectList[] receivedItems = new ObjectList[1];

			// Each round reports its status through result1 and the items to acknowledge through
			// receivedItems; an error in any round replaces the returned result, so the last error
			// seen wins.
			while(pkg.processReceivedData(this, result1, receivedItems)) {
				if(Result.isError(result1[0])) {
					result = result1[0];
				}

				// Yields and requests garbage collection between rounds, which gives other threads
				// a turn while a large package is processed.
				Thread.yield();
				System.gc();
			}

			ackItems(context, syncMode, receivedItems);
		}

		return result;
	}

	/**
	 * Checks the store status before each item, so a failing store rejects every item. Change type
	 * 4 is a list request, 5 a response to one, and every other type is an ordinary change.
	 */
	public final synchronized ItemResponse processReceivedItem(Object context, ChangeItem item) {
		ItemResponse storeResult = null;
		Result result;
		if(Result.isError(result = dataStore.getStatus())) {
			storeResult = new ItemResponse(result);
		} else {
			switch(item.getChangeType()) {
			case 4:
				storeResult = processItemList(context, item);
				break;
			case 5:
				storeResult = processItemResponse(item);
				break;
			default:
				storeResult = processReceivedItemChange(context, item);
			}
		}

		return storeResult;
	}

	/**
	 * Answers a list request for a known item with a type-5 change that carries the local index,
	 * sequence, revision and priority. An unknown item id yields OK without a reply; an entry with
	 * no content yields NOT_FOUND.
	 */
	private synchronized ItemResponse processItemList(Object context, ChangeItem item) {
		Result result = Result.OK;
		PendingChange change = syncMap.getItem(item.getItemId());
		if(change != null) {
			if(change.getContent() == null) {
				return new ItemResponse(Result.NOT_FOUND);
			}

			FixedTypeMessage nativeId = null;
			FixedTypeMessage[] storeId = new FixedTypeMessage[1];
			Result folderResult;
			if(Result.isError(folderResult = syncMap.getItemFolder(item.getParentId(), storeId))) {
				return new ItemResponse(folderResult);
			}

			nativeId = storeId[0];
			Record[] storeResult = new Record[1];
			item.getItemData();
			Result updateResult;
			if(Result.isError(updateResult = dataStore.getItemTemplate(nativeId, change.getContent()))) {
				return new ItemResponse(updateResult);
			}

			ChangeItem response = new ChangeItem(item.getParentId(), change.getIndex(), change.getSequence(), change.getRevision(), change.getPriority());
			response.setChangeType(5);
			response.setItemData(storeResult[0]);
			Result flushResult;
			// Flags 6 are force (2) plus skip (4), so any pending package other than a type-7 one
			// is sent first, and an existing type-7 package is kept so this response is appended
			// to it.
			if(Result.isError(flushResult = flushPackages(6, 7))) {
				return new ItemResponse(flushResult);
			}

			if(pendingPackage == null) {
				// Mode 3 marks a reply, which sendNextPackage sends as a response instead of
				// tracking it in packagesInFlight.
				pendingPackage = new SyncPackage(this, (short)7, 3, syncMap.getSyncCount());
				pendingPackage.setContext(context);
			}

			pendingPackage.addItem(response);
			result = flushAll(2);
		}

		return new ItemResponse(result);
	}

	/**
	 * Handles the peer's answer to a list request: the entry must exist (else NOT_MAPPED) and
	 * still have content (else NOT_FOUND), and its parent folder must resolve before the store
	 * processes the answer.
	 */
	private synchronized ItemResponse processItemResponse(ChangeItem item) {
		PendingChange change = syncMap.getItem(item.getItemId());
		if(change == null) {
			return new ItemResponse(Result.NOT_MAPPED);
		} else if(change.getContent() == null) {
			return new ItemResponse(Result.NOT_FOUND);
		} else {
			FixedTypeMessage nativeId = null;
			FixedTypeMessage[] storeId = new FixedTypeMessage[1];
			Result folderResult;
			if(Result.isError(folderResult = syncMap.getItemFolder(item.getParentId(), storeId))) {
				return new ItemResponse(folderResult);
			} else {
				nativeId = storeId[0];
				Value id = null;
				Value[] storeResult = new Value[1];
				Persistable[] item1 = new Persistable[1];
				item.getItemData();
				Result result;
				if(Result.isError(result = dataStore.processReceivedItemResponse(nativeId, change.getContent()))) {
					return new ItemResponse(result);
				} else {
					id = storeResult[0];
					Persistable item2 = item1[0];
					// A failure to update the map is logged and becomes the result, even though
					// the store step succeeded.
					if(Result.isError(result = syncMap.updateItem(item.getParentId(), item.getItemId(), id, item2, item.getChangeNumber()))) {
						Log.error("itemRemotelyChanged failed in processReceivedItemResponse, result: " + result);
					}

					return new ItemResponse(result);
				}
			}
		}
	}

	/**
	 * Decides what to do with an incoming change whose base is older than the local sequence.
	 * conflictResolved and isLocalChange are one-element out flags that are cleared first.
	 */
	private synchronized ItemResponse resolveConflict(ChangeItem item, PendingChange change, boolean[] conflictResolved, boolean[] isLocalChange) {
		conflictResolved[0] = false;
		isLocalChange[0] = false;
		// Local entry not removed (neither bit 4 nor bit 16 set) and incoming change not a delete
		// (3) or prune (6): a real edit-against-edit conflict.
		if(!change.hasBitFourOrSixteen() && item.getChangeType() != 3 && item.getChangeType() != 6) {
			if(syncType == 0) {
				Log.warn("[itm=" + item.getItemId() + " rc=" + item.getChangeNumber() + " lrc=" + change.getRevision() + " rlc=" + item.getLastChangeNumber() + " lc=" + change.getSequence() + "], detected conflict.  Ignoring change so that it can be resolved on the server first.");
				// The reply echoes the item with the local sequence, so the sender can see which
				// local version it collided with.
				ChangeItem response = new ChangeItem(item.getParentId(), item.getItemId(), change.getSequence(), item.getChangeNumber(), item.getItemType());
				return new ItemResponse(Result.CONFLICT, response);
			} else {
				conflictResolved[0] = true;
				isLocalChange[0] = true;
				return new ItemResponse(Result.OK);
			}
		} else {
			if(change.hasBitFourOrSixteen()) {
				Log.warn("Received conflict for item that was locally removed, ignoring change.");
			} else if(item.getChangeType() == 3 || item.getChangeType() == 6) {
				Log.warn("Received conflict of delete or prune for item that was not locally removed, allowing change to go through.");
			}

			// Rebasing the incoming change on the local sequence lets it be applied. Example:
			// local sequence 7 and incoming last change 5 for a delete gives 7, and the delete
			// goes through.
			item.setLastChangeNumber(change.getSequence());
			conflictResolved[0] = true;
			return new ItemResponse(Result.OK);
		}
	}

	/**
	 * Applies a received change to an item the map already knows. The log tags read rc = incoming
	 * change number, lrc = local revision, rlc = incoming last change number, lc = local sequence.
	 */
	private synchronized ItemResponse processExistingItemChange(ChangeItem item, PendingChange change) {
		Result result = null;
		Log.debug("Z7SyncContentHandler processReceivedItemChangeForExistingItem called with item id " + item.getItemId());
		ChangeItem item1 = item;
		// Example: local revision 10 with nonzero state flags and an incoming change 9 or 10 is
		// stale and is ignored, reported as REMOVED_LOCALLY when the local entry is removed and
		// OBSOLETE_UPDATE otherwise.
		if(item.getChangeNumber() <= change.getRevision() && change.getStateFlags() != 0) {
			if(Log.isTraceEnabled()) {
				Log.info("[itm=" + item1.getItemId() + " rc=" + item1.getChangeNumber() + " lrc=" + change.getRevision() + " rlc=" + item1.getLastChangeNumber() + " lc=" + change.getSequence() + "], rc <= lrc, received obsolete update, ignoring");
			}

			return new ItemResponse(change.hasBitFourOrSixteen()?Result.REMOVED_LOCALLY:Result.OBSOLETE_UPDATE);
		} else if(change.getContent() == null) {
			if(Log.isTraceEnabled()) {
				Log.info("[itm=" + item1.getItemId() + " rc=" + item1.getChangeNumber() + " lrc=" + change.getRevision() + " rlc=" + item1.getLastChangeNumber() + " lc=" + change.getSequence() + "], was dissociated locally, informing remote server");
			}

			return new ItemResponse(Result.REMOVED_LOCALLY);
		} else {
			boolean[] conflictResolved = new boolean[1];
			conflictResolved[0] = false;
			boolean[] isLocalChange = new boolean[1];
			isLocalChange[0] = false;
			FixedTypeMessage nativeFolderId = null;
			FixedTypeMessage[] nativeFolderIds = new FixedTypeMessage[1];
			Result folderResult;
			// The folder is looked up from the local entry's kind, so it is the folder where the
			// item lives now, before any move.
			if(Result.isError(folderResult = syncMap.getItemFolder(change.getKind(), nativeFolderIds))) {
				Log.error("[itm=" + item1.getItemId() + " rc=" + item1.getChangeNumber() + " lrc=" + change.getRevision() + " rlc=" + item1.getLastChangeNumber() + " lc=" + change.getSequence() + "], failed to get native folder id from sync folder id, result: " + folderResult);
				return new ItemResponse(folderResult);
			}

			nativeFolderId = nativeFolderIds[0];
			// rlc < lc means the sender did not see the latest local edit. Conflict handling runs
			// only when the item carries data.
			if(item1.getLastChangeNumber() < change.getSequence()) {
				ItemResponse conflictResponse;
				if(item1.getItemData() != null && Result.isError((conflictResponse = resolveConflict(item1, change, isLocalChange, conflictResolved)).getResult())) {
					return conflictResponse;
				}
			} else if(item1.getLastChangeNumber() > change.getSequence()) {
				Log.error("[itm=" + item1.getItemId() + " rc=" + item1.getChangeNumber() + " lrc=" + change.getRevision() + " rlc=" + item1.getLastChangeNumber() + " lc=" + change.getSequence() + "], rlc > lc, invalid state and update.  We should force a full refresh to get the state consistent again but we do not yet so some issues may appear.");
				return new ItemResponse(change.hasBitFourOrSixteen()?Result.REMOVED_LOCALLY:Result.INVALID_UPDATE);
			}

			FixedTypeMessage newNativeFolderId = null;
			FixedTypeMessage[] updatedFolderIds = new FixedTypeMessage[1];
			Result updatedFolderResult;
			// The incoming parent id is resolved too; folderId below prefers the old folder and
			// falls back to the new one.
			if(Result.isError(updatedFolderResult = syncMap.getItemFolder(item1.getParentId(), updatedFolderIds))) {
				Log.error("[itm=" + item1.getItemId() + " rc=" + item1.getChangeNumber() + " lrc=" + change.getRevision() + " rlc=" + item1.getLastChangeNumber() + " lc=" + change.getSequence() + "], failed to get native updated folder id from updated sync folder id, result: " + updatedFolderResult);
				return new ItemResponse(updatedFolderResult);
			}

			newNativeFolderId = updatedFolderIds[0];
			FixedTypeMessage folderId = null != nativeFolderId?nativeFolderId:newNativeFolderId;
			// Types 1 and 2 (add and update) take the final else branch; 3 is delete, 6 is prune,
			// and anything else is refused.
			if(item1.getChangeType() != 1 && item1.getChangeType() != 2) {
				if(item1.getChangeType() == 3) {
					// Bit 4 marks a local delete, so a second delete is accepted as OK.
					if(change.hasBitFour()) {
						Log.warn("[itm=" + item1.getItemId() + " rc=" + item1.getChangeNumber() + " lrc=" + change.getRevision() + " rlc=" + item1.getLastChangeNumber() + " lc=" + change.getSequence() + "], received delete for item that has already been deleted, ignoring");
						result = Result.OK;
					} else {
						// Type code 1 marks a folder: its child entries are removed from the map
						// before the store deletes the folder itself.
						if(change.getContent().getTypeCode() == 1) {
							removeItemsByType(item1.getItemId());
							if(Result.isError(result = dataStore.deleteFolder((FixedTypeMessage)change.getContent()))) {
								Log.error("[itm=" + item1.getItemId() + " rc=" + item1.getChangeNumber() + " lrc=" + change.getRevision() + " rlc=" + item1.getLastChangeNumber() + " lc=" + change.getSequence() + "], deleteFolder failed, result: " + result);
								return new ItemResponse(result);
							}
						} else if(Result.isError(result = dataStore.deleteItem(nativeFolderId, change.getContent()))) {
							if(Log.isDebugEnabled()) {
								Log.warn("[itm=" + item1.getItemId() + " rc=" + item1.getChangeNumber() + " lrc=" + change.getRevision() + " rlc=" + item1.getLastChangeNumber() + " lc=" + change.getSequence() + "], deleteItem failed, result: " + result);
							}

							return new ItemResponse(result);
						}

						Result itemRemotelyDeleted;
						// Only after the store delete succeeds is the deletion recorded in the map
						// with the incoming change number.
						if(Result.isError(itemRemotelyDeleted = syncMap.itemRemotelyDeleted(item1.getItemId(), item1.getChangeNumber()))) {
							Log.error("[itm=" + item1.getItemId() + " rc=" + item1.getChangeNumber() + " lrc=" + change.getRevision() + " rlc=" + item1.getLastChangeNumber() + " lc=" + change.getSequence() + "], itemRemotelyDeleted failed, result: " + itemRemotelyDeleted);
							return new ItemResponse(itemRemotelyDeleted);
						}
					}
				} else if(item1.getChangeType() == 6) {
					// Bit 16 marks a local prune. For a folder, pruning marks its non-folder
					// children; for an item, the prune is only recorded in the map.
					if(change.hasBitSixteen()) {
						Log.warn("[itm=" + item1.getItemId() + " rc=" + item1.getChangeNumber() + " lrc=" + change.getRevision() + " rlc=" + item1.getLastChangeNumber() + " lc=" + change.getSequence() + "], received prune for item that has already been pruned, ignoring");
						result = Result.OK;
					} else if(change.getContent().getTypeCode() == 1) {
						result = removeNonFolderItems(item1.getItemId());
					} else {
						if(Result.isError(result = syncMap.itemRemotelyPruned(item1.getItemId(), item1.getChangeNumber()))) {
							Log.error("[itm=" + item1.getItemId() + " rc=" + item1.getChangeNumber() + " lrc=" + change.getRevision() + " rlc=" + item1.getLastChangeNumber() + " lc=" + change.getSequence() + "], itemRemotelyPruned failed, result: " + result);
							return new ItemResponse(result);
						}
					}
				} else {
					Log.error("[itm=" + item1.getItemId() + " rc=" + item1.getChangeNumber() + " lrc=" + change.getRevision() + " rlc=" + item1.getLastChangeNumber() + " lc=" + change.getSequence() + "], item received with unknown operation type " + item1.getChangeType() + ", ignoring");
					return new ItemResponse(Result.INVALID_UPDATE);
				}
			} else if(change.hasBitFourOrSixteen()) {
				Log.warn("[itm=" + item1.getItemId() + " rc=" + item1.getChangeNumber() + " lrc=" + change.getRevision() + " rlc=" + item1.getLastChangeNumber() + " lc=" + change.getSequence() + "], received update or add for item that has already been removed, ignoring");
				result = Result.REMOVED_LOCALLY;
			} else {
				Value[] storeResult = new Value[1];
				FixedTypeMessage[] folder = new FixedTypeMessage[1];
				Persistable[] storeItem = new Persistable[1];
				Result itemRemotelyChanged;
				if(change.getContent().getTypeCode() == 1) {
					new CharUtils(item1.getItemData());
					if(Result.isError(result = dataStore.updateFolder())) {
						Log.error("[itm=" + item1.getItemId() + " rc=" + item1.getChangeNumber() + " lrc=" + change.getRevision() + " rlc=" + item1.getLastChangeNumber() + " lc=" + change.getSequence() + "], updateFolder call failed, result: " + result);
						return new ItemResponse(result);
					}

					storeResult[0] = folder[0];
				} else if(Result.isError(result = dataStore.updateItem(nativeFolderId, change.getContent(), item1.getItemData(), storeResult, storeItem))) {
					Log.error("[itm=" + item1.getItemId() + " rc=" + item1.getChangeNumber() + " lrc=" + change.getRevision() + " rlc=" + item1.getLastChangeNumber() + " lc=" + change.getSequence() + "], updateItem call failed, result: " + result);
					return new ItemResponse(result);
				}

				Value storedId = storeResult[0];
				Persistable updatedId = storeItem[0];
				if(Result.isError(itemRemotelyChanged = syncMap.updateItem(item1.getParentId(), item1.getItemId(), storedId, updatedId, item1.getChangeNumber()))) {
					Log.error("[itm=" + item1.getItemId() + " rc=" + item1.getChangeNumber() + " lrc=" + change.getRevision() + " rlc=" + item1.getLastChangeNumber() + " lc=" + change.getSequence() + "], itemRemotelyChanged failed, result: " + itemRemotelyChanged);
					return new ItemResponse(itemRemotelyChanged);
				}

				// A REMOVED_LOCALLY answer from the store sets the value flag of the map entry by
				// its index.
				if(result.equals(Result.REMOVED_LOCALLY)) {
					syncMap.setValue(change.getIndex(), true);
				}
			}

			// When isLocalChange is set, the result becomes CONFLICT_RESOLVED unless the item was
			// removed locally. When conflictResolved is set too, the logged local change is
			// reverted to the incoming change number, and the item is read back and logged again
			// through applyLocalChange, so the local edit is sent once more on top of the applied
			// change.
			if(isLocalChange[0] && result != Result.REMOVED_LOCALLY) {
				if(conflictResolved[0]) {
					changeLog.revertChange((short)0, change.getIndex(), item1.getChangeNumber());
					Record[] storeResult = new Record[1];
					dataStore.getItemWithSummary(folderId, change.getContent(), storeResult, null);
					if(Result.isError(applyLocalChange(folderId, change.getContent(), change.root().attributes, null, storeResult[0], 1))) {
						Log.fatal("Error trying to notify of local change for conflict resolution.  Change shouldn\'t be lost but a problem has been encountered.");
					}
				}

				result = Result.CONFLICT_RESOLVED;
			}

			return new ItemResponse(result);
		}
	}

	/**
	 * Applies a change for an item the map does not know. Only adds (type 1) that carry data are
	 * accepted, and the parent folder must resolve.
	 */
	private synchronized ItemResponse processNewItemChange(ChangeItem item) {
		Result result = null;
		Log.debug("Z7SyncContentHandler processReceivedItemChangeForNewItem called with item id " + item.getItemId());
		if(item.getItemData() == null) {
			Log.error("[itm=" + item.getItemId() + " rc=" + item.getChangeNumber() + " rlc=" + item.getLastChangeNumber() + "], item data was null, update invalid");
			return new ItemResponse(Result.INVALID_UPDATE);
		} else if(item.getChangeType() != 1) {
			Log.error("[itm=" + item.getItemId() + " rc=" + item.getChangeNumber() + " rlc=" + item.getLastChangeNumber() + "], update type: " + item.getChangeType() + " not an add in the add case, update invalid");
			return new ItemResponse(Result.INVALID_UPDATE);
		} else {
			if(Log.isTraceEnabled() && item.getItemType() == 1) {
				CharUtils folder = new CharUtils(item.getItemData());
				String name = folder.getName();
				Log.info("About to try adding folder name=" + name + " id=" + item.getItemId() + " parent_id=" + item.getParentId());
			}

			FixedTypeMessage folder1 = null;
			FixedTypeMessage[] updatedId = new FixedTypeMessage[1];
			Result folderResult;
			if(Result.isError(folderResult = syncMap.getItemFolder(item.getParentId(), updatedId))) {
				Log.error("[itm=" + item.getItemId() + " rc=" + item.getChangeNumber() + " rlc=" + item.getLastChangeNumber() + "], failed to get native folder id from sync folder id, result: " + folderResult);
				return new ItemResponse(folderResult);
			} else {
				folder1 = updatedId[0];
				Value[] duplicateIds = new Value[1];
				int flags = item.getFlags();
				// Flag bit 1 asks the store to search for a local duplicate of the incoming item.
				if((flags & 1) != 0) {
					item.getItemData();
					Result searchResult;
					if(Result.isError(searchResult = dataStore.searchDuplicate())) {
						Log.error("[itm=" + item.getItemId() + " rc=" + item.getChangeNumber() + " rlc=" + item.getLastChangeNumber() + "], failed to search for a duplicate item, result: " + searchResult);
						return new ItemResponse(searchResult);
					}
				}

				Value oldItemId1;
				// When a duplicate key is present, the local copy is logged as removed (NOT_FOUND
				// is tolerated), its data is merged with or replaced by the incoming data, and the
				// result is mapped under the incoming sync id.
				if((oldItemId1 = duplicateIds[0]) != null) {
					Result removeResult;
					if(Result.isError(removeResult = removeItem(folder1, oldItemId1)) && !removeResult.equals(Result.NOT_FOUND)) {
						Log.error("[itm=" + item.getItemId() + " rc=" + item.getChangeNumber() + " rlc=" + item.getLastChangeNumber() + "], failed to mark the duplicate item as deleted in the client side, result: " + removeResult);
						return new ItemResponse(removeResult);
					}

					Record oldItemData = null;
					Record[] updatedItemData = new Record[1];
					Result loadResult;
					if(Result.isError(loadResult = dataStore.getItem(folder1, oldItemId1, updatedItemData))) {
						Log.error("[itm=" + item.getItemId() + " rc=" + item.getChangeNumber() + " rlc=" + item.getLastChangeNumber() + "], failed to retrieve the data of local duplicate item, result: " + loadResult);
						return new ItemResponse(loadResult);
					}

					oldItemData = updatedItemData[0];
					Record[] mergedItem = new Record[1];
					// Flag bit 2 asks for a merge, with bit 4 picking the order of the two
					// records. Without bit 2, bit 4 keeps the old local data and its absence takes
					// the incoming data.
					if((flags & 2) != 0) {
						if((flags & 4) != 0) {
							dataStore.mergeEntries(oldItemData, item.getItemData());
						} else {
							dataStore.mergeEntries(item.getItemData(), oldItemData);
						}
					} else {
						mergedItem[0] = (flags & 4) != 0?oldItemData:item.getItemData();
					}

					Record newItemData = null;
					Value[] updatedItemId = new Value[1];
					Persistable[] updatedAttributes = new Persistable[1];
					Value[] mergedItemId = new Value[1];
					Persistable[] mergedAttributes = new Persistable[1];
					newItemData = mergedItem[0];
					Result updateResult;
					if(Result.isError(updateResult = dataStore.replaceItem(folder1, oldItemId1, newItemData, updatedItemId, updatedAttributes))) {
						Log.error("[itm=" + item.getItemId() + " rc=" + item.getChangeNumber() + " rlc=" + item.getLastChangeNumber() + "], failed to update item, result: " + updateResult);
						return new ItemResponse(updateResult);
					}

					Value updatedItemId1 = updatedItemId[0];
					Persistable updatedAttributes1 = updatedAttributes[0];
					Value mergedItemId1 = mergedItemId[0];
					Persistable mergedAttributes1 = mergedAttributes[0];
					Result reassociateResult;
					// The duplicate's old key is moved to the merged key; NOT_FOUND is tolerated
					// because the removal above may already have dropped the mapping.
					if(Result.isError(reassociateResult = syncMap.reassociateItem(oldItemId1, mergedItemId1)) && !reassociateResult.equals(Result.NOT_FOUND)) {
						Log.error("[itm=" + item.getItemId() + " rc=" + item.getChangeNumber() + " rlc=" + item.getLastChangeNumber() + "], Failed to re-associate duplicate item, result: " + reassociateResult);
						return new ItemResponse(reassociateResult);
					}

					Result mapResult;
					// The map entry uses the key returned by the store, or the old key when none
					// came back, and the incoming last change number.
					if(Result.isError(mapResult = syncMap.addItem(item.getParentId(), item.getItemId(), updatedItemId1 != null?updatedItemId1:oldItemId1, mergedAttributes1 != null?mergedAttributes1:updatedAttributes1, item.getItemType(), item.getLastChangeNumber(), false))) {
						Log.error("[itm=" + item.getItemId() + " rc=" + item.getChangeNumber() + " rlc=" + item.getLastChangeNumber() + "], failed to update item in the sync map, result: " + mapResult);
						return new ItemResponse(mapResult);
					}

					if(updateResult.equals(Result.REMOVED_LOCALLY)) {
						syncMap.setValue(item.getItemId(), true);
					}

					Record[] updatedItemData1 = new Record[1];
					Result readResult;
					if(Result.isError(readResult = dataStore.getItem(folder1, updatedItemId1, updatedItemData1))) {
						Log.error("Failed to retrieve the reformatted data from data store, result: " + readResult);
						return new ItemResponse(readResult);
					}

					// The merged record is logged back as a local change of type 1, so the peer
					// receives the merged content.
					result = applyLocalChange(folder1, oldItemId1, updatedAttributes1, null, updatedItemData1[0], 1);
				} else {
					Value updatedId1 = null;
					Value[] storeResult = new Value[1];
					FixedTypeMessage[] folder = new FixedTypeMessage[1];
					Persistable[] storeItem = new Persistable[1];
					if(item.getItemType() == 1) {
						new CharUtils(item.getItemData());
						Log.info("FOLDER GOT FOLDER GOT FOLDER GOT");
						if(Result.isError(result = Result.ADD_FOLDER_ERROR)) {
							Log.error("[itm=" + item.getItemId() + " rc=" + item.getChangeNumber() + " rlc=" + item.getLastChangeNumber() + "], addFolder failed");
							return new ItemResponse(result);
						}

						storeResult[0] = folder[0];
					} else if(Result.isError(result = dataStore.addItem(folder1, item.getItemData(), storeResult, storeItem))) {
						Log.error("[itm=" + item.getItemId() + " rc=" + item.getChangeNumber() + " rlc=" + item.getLastChangeNumber() + "], addItem failed");
						return new ItemResponse(result);
					}

					updatedId1 = storeResult[0];
					Persistable persistable1 = storeItem[0];
					// Without attributes from the store no map entry is written; the error is
					// logged and the add result is still returned.
					if(null != persistable1) {
						Result itemRemotelyAdded;
						// The final argument is true only when the store reports ADDED.
						if(Result.isError(itemRemotelyAdded = syncMap.addItem(item.getParentId(), item.getItemId(), updatedId1, persistable1, updatedId1.getTypeCode(), item.getChangeNumber(), result.equals(Result.ADDED)))) {
							Log.error("[itm=" + item.getItemId() + " rc=" + item.getChangeNumber() + " rlc=" + item.getLastChangeNumber() + "], itemRemotelyAdded failed, result: " + itemRemotelyAdded);
							return new ItemResponse(itemRemotelyAdded);
						}

						if(result.equals(Result.REMOVED_LOCALLY)) {
							syncMap.setValue(item.getItemId(), true);
						}
					} else {
						Log.error("Adding a new item did not yield a change key - could not add mapping for the item");
					}
				}

				return new ItemResponse(result);
			}
		}
	}

	private synchronized ItemResponse processReceivedItemChange(Object context, ChangeItem item) {
		if(Log.isInfoEnabled()) {
			Log.debug("Z7SyncContentHandler::processReceivedItemChange called with item id " + item.getItemId());
		}

		if(item == null) {
			Log.error("Warning, received invalid (null) change item, ignoring.");
			return new ItemResponse(Result.INVALID_UPDATE);
		} else {
			PendingChange change = syncMap.getItem(item.getItemId());
			// A known item takes the existing-item path, except an add for an entry with bit 32
			// set, which is treated as new.
			if(change != null && (!change.hasBitThirtyTwo() || item.getChangeType() != 1)) {
				Log.warn("[itm=" + item.getItemId() + " rc=" + item.getChangeNumber() + " lrc=" + change.getRevision() + " rlc=" + item.getLastChangeNumber() + " lc=" + change.getSequence() + "], processing received change");
				return processExistingItemChange(item, change);
			} else if(item.getChangeType() != 6 && item.getChangeType() != 3) {
				Log.warn("[itm=" + item.getItemId() + " rc=" + item.getChangeNumber() + " rlc=" + item.getLastChangeNumber() + "], processing received change for yet unknown item");
				return processNewItemChange(item);
			} else {
				Log.warn("[itm=" + item.getItemId() + " rc=" + item.getChangeNumber() + " rlc=" + item.getLastChangeNumber() + "], got prune or delete for unknown item, ignoring as obsolete");
				return new ItemResponse(Result.OK);
			}
		}
	}

	/**
	 * Syncs the map and flushes the store before queuing a type-3 package. Flags 6 with type 3
	 * send any other pending package first and keep an existing type-3 package instead of creating
	 * a second one.
	 */
	public final synchronized Result startSync() {
		Result result;
		syncMap.sync();
		dataStore.flushStore();
		if(Result.isError(result = flushPackages(6, 3))) {
			return result;
		}

		if(syncType == 0) {
			syncMap.getItemState(0);
		}

		if(pendingPackage == null) {
			pendingPackage = new SyncPackage(this, (short)3, 1, syncMap.getSyncCount());
		}

		return flushAll(2);
	}

	/**
	 * Drops all logged changes and the unsent package, and resets the open transaction count to
	 * zero, so any begin calls still open no longer need matching ends.
	 */
	public final synchronized Result reset() {
		syncMap.sync();
		changeLog.clearLogs();
		pendingTransactions = 0;
		pendingPackage = null;
		return dataStore.commitChanges();
	}

	public final synchronized Result getStatus() {
		return dataStore.getStoreResult();
	}

	/**
	 * Queues a type-8 package in mode 1, after sending any other pending package, and forces it
	 * out.
	 */
	public final synchronized Result requestFullSync() {
		Result result;
		if(Result.isError(result = flushPackages(6, 8))) {
			return result;
		} else {
			if(pendingPackage == null) {
				pendingPackage = new SyncPackage(this, (short)8, 1, syncMap.getSyncCount());
			}

			return flushAll(2);
		}
	}

	/**
	 * Transactions nest: only the outermost begin resets the counters and starts a map pass.
	 * Example: begin(5) then begin(3) leaves pendingItemCount 8 and pendingTransactions 2.
	 */
	public final synchronized Result beginSyncTransaction(int itemCount) {
		if(Log.isTraceEnabled()) {
			Log.info("beginSyncTransaction(" + itemCount + "), pending(" + pendingTransactions + ")");
		}

		if(!hasPendingTransactions()) {
			transactionDepth = 0;
			pendingItemCount = 0;
			pendingReason = 0;
			syncMap.beginPass();
		}

		pendingItemCount += itemCount;
		incrementPending();
		return Result.OK;
	}

	public final Result endTransaction() {
		return endSyncTransaction2(false);
	}

	/**
	 * Passing true makes the closing end call request a sync even if nothing changed.
	 */
	public synchronized Result endSyncTransaction2(boolean onlyLocalContactOk) {
		if(Log.isTraceEnabled()) {
			Log.info("endSyncTransaction() (" + pendingTransactions + ")");
		}

		if(onlyLocalContactOk) {
			needsSyncEnd = true;
		}

		if(hasPendingTransactions()) {
			// Only the call that brings the count to zero acts: markPending(true, 0) asks the
			// connection to sync and the pending flags are cleared. An unmatched end call only
			// logs and still returns OK.
			int count = decrementPending();
			if(count == 0 && (hasPendingChanges || needsSyncEnd)) {
				markPending(true, 0);
				hasPendingChanges = false;
				needsSyncEnd = false;
				pendingReason = 0;
			}
		} else {
			Log.error("Warning: endSyncTransaction called when there were no more pending transactions to end");
		}

		return Result.OK;
	}

	protected int incrementPending() {
		++pendingTransactions;
		return pendingTransactions;
	}

	protected int decrementPending() {
		--pendingTransactions;
		return pendingTransactions;
	}

	public boolean hasPendingTransactions() {
		return pendingTransactions > 0?true:false;
	}

	public final synchronized int getCount() {
		return transactionDepth;
	}

	/**
	 * Lowers transactionDepth by one and never below zero.
	 */
	public final synchronized void releaseTransactions(int count) {
		--transactionDepth;
		if(transactionDepth < 0) {
			transactionDepth = 0;
		}
	}

	/**
	 * Records one local add or update in the sync map and, unless bit 8 of changeType is set, logs
	 * it for sending. Bit 1 or bit 2 lets a pruned item be taken up again, bit 1 is passed to
	 * changeLocalItem, bit 4 marks flag 1 on the logged change, and bit 8 updates the map without
	 * logging.
	 */
	public final synchronized Result applyLocalChange(FixedTypeMessage folderKey, Value itemKey, Persistable attributes, Value oldItemKey, Record data, int changeType) {
		int[] folderKeyId = new int[1];
		if(Result.isError(syncMap.getFolderItemId(folderKey, folderKeyId))) {
			return Result.FOLDER_NOT_MAPPED;
		} else {
			Result result = Result.UNCHANGED;
			int[] itemSyncKeyId = new int[1];
			PendingChange existing = null;
			if(Result.isSuccess(syncMap.getItemId(itemKey, itemSyncKeyId))) {
				existing = syncMap.getItem(itemSyncKeyId[0]);
				if(Log.isTraceEnabled()) {
					Log.info("Existing item, sync ID found in the map " + (existing == null?"-1":existing.getIndex() + " (" + existing.getKind() + ")"));
				}
			} else if(Log.isTraceEnabled()) {
				Log.info("New item, sync ID not found in the map");
			}

			Value newKey = itemKey;
			if(existing != null && existing.hasBitSixteen()) {
				// A pruned item ignores plain changes; with bit 1 or 2 it is dissociated and then
				// handled as a new item.
				if((changeType & 1) == 0 && (changeType & 2) == 0) {
					if(Log.isTraceEnabled()) {
						Log.info("Item: " + itemSyncKeyId[0] + "(" + folderKeyId[0] + ") ignoring change for pruned item");
					}

					return Result.UNCHANGED;
				}

				if(Log.isTraceEnabled()) {
					Log.info("Forcing update by dissociating the item " + itemKey);
				}

				result = syncMap.resolveItem(itemKey);
				existing = null;
			} else if(existing != null && existing.hasBitFour()) {
				if(Log.isDebugEnabled()) {
					Log.warn("Forcing update of deleted item by dissociating the item " + itemKey);
				}

				result = syncMap.resolveItem(itemKey);
				existing = null;
			}

			if(Result.isError(result)) {
				if(Log.isDebugEnabled()) {
					Log.warn("Operation failed: " + result);
				}

				return result;
			} else {
				// Example: changeType 5 (bits 1 and 4) on a mapped item updates the entry, and if
				// its sequence moved, logs a type-2 change marked with flag 1 and calls
				// markPending(false, 2).
				if(existing != null && existing.hasBitOne()) {
					short newKey1 = existing.getSequence();
					boolean mapState1 = (changeType & 1) != 0;
					boolean isUpdate = (changeType & 8) != 0;
					syncMap.changeLocalItem(folderKeyId[0], itemSyncKeyId[0], newKey, attributes, mapState1, isUpdate);
					if(Log.isTraceEnabled()) {
						Log.info("Item " + itemSyncKeyId[0] + " (" + folderKeyId[0] + ") of type " + (newKey == null?-1:(int)newKey.getTypeCode()) + " was changed");
					}

					// An update is logged only when changeLocalItem advanced the entry's sequence;
					// otherwise the result stays UNCHANGED.
					if(newKey1 != existing.getSequence()) {
						ChangeItem mapData = new ChangeItem(folderKeyId[0], itemSyncKeyId[0], existing.getSequence(), existing.getRevision(), existing.getPriority());
						mapData.setChangeType(2);
						mapData.setItemData(data);
						if((changeType & 4) != 0) {
							mapData.markFlag(1);
						}

						if(!isUpdate) {
							if(Log.isInfoEnabled()) {
								Log.debug("Logging update for item " + mapData.getItemId());
							}

							changeLog.logChange((short)0, mapData);
							result = markPending(false, 2);
						}
					}
				} else {
					// A new item gets a fresh sync id from getItemCount. An entry that exists
					// without bit 1 keeps its found id and is added again under that id.
					if(existing == null && Result.isError(result = syncMap.getItemCount(itemSyncKeyId))) {
						return result;
					}

					syncMap.addLocalItem(folderKeyId[0], itemSyncKeyId[0], newKey, attributes, newKey.getTypeCode());
					if(Log.isTraceEnabled()) {
						Log.info("Item " + itemSyncKeyId[0] + " (" + folderKeyId[0] + ") of type " + newKey.getTypeCode() + " was added");
					}

					PendingChange mapInfo = syncMap.getItem(itemSyncKeyId[0]);
					if(mapInfo != null) {
						ChangeItem mapData1 = new ChangeItem(folderKeyId[0], itemSyncKeyId[0], mapInfo.getSequence(), mapInfo.getRevision(), mapInfo.getPriority());
						mapData1.setChangeType(1);
						// Item data is attached only when present and non-empty; the add is logged
						// either way.
						if(data != null && data.hasData()) {
							mapData1.setItemData(data);
						}

						if((changeType & 4) != 0) {
							mapData1.markFlag(1);
						}

						if((changeType & 8) == 0) {
							if(Log.isInfoEnabled()) {
								Log.debug("Logging add for item " + mapData1.getItemId());
							}

							changeLog.logChange((short)0, mapData1);
							result = markPending(false, 1);
						}
					}
				}

				// Any recorded change made inside an open transaction ensures the final end call
				// requests a sync.
				if(!result.equals(Result.UNCHANGED) && hasPendingTransactions()) {
					hasPendingChanges = true;
					needsSyncEnd = true;
				}

				return result;
			}
		}
	}

	/**
	 * Logs a type-3 change for a mapped item that is not already deleted or pruned. A missing
	 * folder mapping returns FOLDER_NOT_MAPPED, an unmapped item returns NOT_FOUND, and an item
	 * already removed returns UNCHANGED without logging.
	 */
	public final synchronized Result removeItem(FixedTypeMessage folderKey, Value itemKey) {
		int[] folderKeyId = new int[1];
		if(Result.isError(syncMap.getFolderItemId(folderKey, folderKeyId))) {
			return Result.FOLDER_NOT_MAPPED;
		} else {
			Result result = Result.UNCHANGED;
			int[] itemSyncKeyId = new int[1];
			if(Result.isSuccess(syncMap.getItemId(itemKey, itemSyncKeyId))) {
				PendingChange mapInfo = syncMap.getItem(itemSyncKeyId[0]);
				if(mapInfo != null && !mapInfo.hasBitFourOrSixteen()) {
					syncMap.removeItem(itemSyncKeyId[0]);
					ChangeItem mapData = new ChangeItem(folderKeyId[0], itemSyncKeyId[0], mapInfo.getSequence(), mapInfo.getRevision(), mapInfo.getPriority());
					mapData.setChangeType(3);
					changeLog.logChange((short)0, mapData);
					result = markPending(false, 3);
				}

				if(Log.isTraceEnabled()) {
					Log.info("Item: " + itemSyncKeyId[0] + " removed");
				}

				if(!result.equals(Result.UNCHANGED) && hasPendingTransactions()) {
					hasPendingChanges = true;
					needsSyncEnd = true;
				}

				return result;
			} else {
				return Result.NOT_FOUND;
			}
		}
	}

	/**
	 * Same lookups and results as removeItem, but logs a type-6 change. Entries with priority 1
	 * have their non-container children marked and their own key cleared; other entries have their
	 * value flag cleared.
	 */
	public final synchronized Result pruneItem(FixedTypeMessage folderKey, Value itemKey) {
		int[] folderKeyId = new int[1];
		if(Result.isError(syncMap.getFolderItemId(folderKey, folderKeyId))) {
			return Result.FOLDER_NOT_MAPPED;
		} else {
			Result result = Result.UNCHANGED;
			int[] itemSyncKeyId = new int[1];
			if(Result.isSuccess(syncMap.getItemId(itemKey, itemSyncKeyId))) {
				PendingChange mapInfo = syncMap.getItem(itemSyncKeyId[0]);
				if(mapInfo != null && !mapInfo.hasBitFourOrSixteen()) {
					if(mapInfo.getPriority() == 1) {
						removeNonFolderItems(itemSyncKeyId[0]);
						syncMap.changeLocalItem(folderKeyId[0], itemSyncKeyId[0], null, null, false, false);
					} else {
						syncMap.setValue(itemSyncKeyId[0], false);
					}

					ChangeItem mapData = new ChangeItem(folderKeyId[0], itemSyncKeyId[0], mapInfo.getSequence(), mapInfo.getRevision(), mapInfo.getPriority());
					mapData.setChangeType(6);
					changeLog.logChange((short)0, mapData);
					result = markPending(false, 6);
				}

				if(Log.isTraceEnabled()) {
					Log.info("Item: " + itemSyncKeyId[0] + " pruned");
				}

				if(!result.equals(Result.UNCHANGED) && hasPendingTransactions()) {
					hasPendingChanges = true;
					needsSyncEnd = true;
				}

				return result;
			} else {
				return Result.NOT_FOUND;
			}
		}
	}

	/**
	 * Sends packages until sendNextPackage reports nothing more was sent, and stops at the first
	 * error. The initial value is overwritten by the first call, so with nothing to send the
	 * result is OK.
	 */
	private synchronized Result flushPackages(int type, int newType) {
		Result[] transactionStates = new Result[1];
		transactionStates[0] = Result.FOLDER_NOT_MAPPED;

		while(sendNextPackage(transactionStates, type, newType)) {
			if(Result.isError(transactionStates[0])) {
				return transactionStates[0];
			}

			Thread.yield();
		}

		return transactionStates[0];
	}

	/**
	 * Sends the pending package with force bit 2 and no type filter.
	 */
	private synchronized Result flushAll(int type) {
		return flushPackages(2, 0);
	}

	// type bits: 1 drops an empty package, 2 forces sending, 4 skips a pending package of type newType
	private synchronized boolean sendNextPackage(Result[] transactionStatus, int type, int newType) {
		// Returns whether a package was handed to the transport, which keeps flushPackages
		// looping; transactionStatus carries the outcome of producing and sending it.
		boolean[] sent = new boolean[1];
		sent[0] = false;
		transactionStatus[0] = Result.OK;
		// With bit 4 set, a pending package of type newType is left alone, which is how callers
		// add to a package of the kind they are building.
		if(pendingPackage != null && ((type & 4) == 0 || (type & 4) != 0 && pendingPackage.getPackageType() != newType)) {
			if(Result.isSuccess(transactionStatus[0] = pendingPackage.produce(sent))) {
				// Bits 1 and 2 together drop a package that produced no items instead of sending
				// it empty.
				if((type & 1) != 0 && (type & 2) != 0 && pendingPackage.getItemList().size() == 0) {
					pendingPackage = null;
					sent[0] = false;
				} else if((type & 2) != 0 || (type & 2) == 0 && pendingPackage.isLimitReached()) {
					SyncPackage pkg = pendingPackage;
					pendingPackage = null;
					if(Log.isDebugEnabled()) {
						Log.warn("===> Sending sync package(bytes=" + pkg.getSerializedSize() + ") of type " + pkg.getPackageType() + ", content id " + MessageConnection2.contentIdToString(connection.getState().value) + " to " + Integer.toHexString(connection.getHeader().getHigh()) + "-" + Integer.toHexString(connection.getHeader().getLow()) + "-" + Integer.toHexString(connection.getHeader().getLowByte()) + " force=" + ((type & 2) != 0) + " reachedThreshold=" + (pkg != null ? pkg.isLimitReached() : false) + " itemListSize=" + (pkg != null && pkg.getItemList() != null ? pkg.getItemList().size() : 0));
						pkg.logPackage(connection);
					}

					// Mode 3 is a reply: it is sent once as a response with the package's context
					// and is never tracked, so no delivery callback refers to it.
					if(pkg.getMode() == 3) {
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						pkg.serialize(stream);
						byte[] bytes = stream.toByteArray();
						transactionStatus[0] = connection.getOwner().sendResponseDefault(connection.getType(), connection.getHeader(), connection.getState().value, pkg.getPackageType(), bytes, pkg.getContext(), false, (byte)1);
					} else {
						// The token is the package's hash code. Mode 4 packages are sent without a
						// callback or token and are not tracked; other modes are tracked and the
						// store is told delivery is pending.
						Integer token = new Integer(pkg.hashCode());
						if(pkg.getMode() != 4) {
							packagesInFlight.put(token, pkg);
							dataStore.dataDeliveryPending(token);
						}

						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						pkg.serialize(stream);
						byte[] bytes = stream.toByteArray();
						boolean hasAdd = false;
						// Only type-2 packages are scanned, and the send is flagged when any item
						// in them is an add (type 1).
						if(pkg.getPackageType() == 2) {
							for(int i = 0; i < pkg.getItemList().size(); ++i) {
								ChangeItem item = new ChangeItem((IntObjectMap)pkg.getItemList().get(i));
								if(item.getChangeType() == 1) {
									hasAdd = true;
									break;
								}
							}
						}

						if(pkg.getMode() == 2) {
							transactionStatus[0] = connection.getOwner().sendRequest2(connection.getType(), connection.getHeader(), connection.getState().value, pkg.getPackageType(), bytes, getCallback(), token, false, (byte)1, hasAdd);
						} else {
							transactionStatus[0] = connection.getOwner().sendData(connection.getType(), connection.getHeader(), connection.getState().value, pkg.getPackageType(), bytes, pkg.getMode() == 4?null:getCallback(), pkg.getMode() == 4?null:token, false, false, (byte)1, hasAdd);
						}

						// A failed send is reported through onDeliveryFailed right away, which
						// removes the tracked package and reconciles its items.
						if(Result.isError(transactionStatus[0])) {
							sent[0] = false;
							if(pkg.getMode() != 4) {
								this.onDeliveryFailed(token, transactionStatus[0]);
							}
						}
					}
				}
			} else {
				// If producing fails, the package is discarded. Tracked modes are registered and
				// failed at once, so the store and change log still see the outcome.
				Log.error("Error preparing changes for sending");
				SyncPackage failed = pendingPackage;
				pendingPackage = null;
				sent[0] = false;
				if(failed.getMode() != 3 && failed.getMode() != 4) {
					Integer token = new Integer(failed.hashCode());
					packagesInFlight.put(token, failed);
					dataStore.dataDeliveryPending(token);
					this.onDeliveryFailed(token, transactionStatus[0]);
				}
			}
		}

		return sent[0];
	}

	private synchronized boolean sendPackage(Result[] transactionStatus, int type) {
		return sendNextPackage(transactionStatus, type, 0);
	}

	/**
	 * Chooses pendingReason: any nonzero type replaces 0 or 6, and a lower type replaces a higher
	 * one, but 6 replaces only 0 or 6. Example: 6, then 3, then 1, then 6 leaves 1. It always
	 * calls connection.execute and returns OK.
	 */
	private synchronized Result markPending(boolean requestSync, int changedItemType) {
		if(changedItemType != 0 && (pendingReason == 0 || changedItemType < pendingReason && changedItemType != 6 || pendingReason == 6)) {
			pendingReason = changedItemType;
		}

		connection.execute(requestSync);
		return Result.OK;
	}

	public final synchronized boolean sendPending(boolean forceSend) {
		Result[] transactionStatus = new Result[1];
		// Flags 6 with type 2 send any other pending package and keep an unsent type-2 package for
		// this call.
		transactionStatus[0] = this.flushPackages(6, 2);
		if(Result.isError(transactionStatus[0])) {
			return false;
		} else {
			if(pendingPackage == null) {
				pendingPackage = new SyncPackage(this, (short)2, 2, syncMap.getSyncCount());
				pendingPackage.addFlags((short)1);
			}

			// Mode 0 lets an empty package go out when a sync end is owed and no transaction is
			// open; otherwise bit 1 drops an empty package. Bit 2 forces sending.
			int sendMode = needsSyncEnd && !hasPendingTransactions()?0:1;
			// sendPackage tells whether more is left to send; the package went out if its status is a success
			return this.sendPackage(transactionStatus, sendMode | 2) || Result.isSuccess(transactionStatus[0]);
		}
	}

	/**
	 * Answers received items with a type-5 package: mode 3 (a reply) when a context is given, else
	 * mode 4 (sent untracked). Items are added only when this call creates the package, and it
	 * returns false on every path.
	 */
	private synchronized boolean queueItems(Object context, ObjectList2[] items) {
		if(items[0] == null) {
			return false;
		} else {
			Result transactionStatus = this.flushPackages(6, 5);
			if(Result.isError(transactionStatus)) {
				return false;
			} else {
				if(pendingPackage == null) {
					pendingPackage = new SyncPackage(this, (short)5, context != null?3:4, syncMap.getSyncCount());
					pendingPackage.setContext(context);
					int size = items[0].size();

					for(int i = 0; i < size; ++i) {
						ChangeItem item = new ChangeItem((IntObjectMap)items[0].get(i));
						pendingPackage.addItem(item);
					}
				}

				this.flushAll(2);
				return false;
			}
		}
	}

	/**
	 * Reconciles a tracked package that failed; an unknown id still reaches the store
	 * notification, with package type 0.
	 */
	private synchronized void onDeliveryFailed(Object id, Result result) {
		if(Result.isTransportError(result)) {
			Log.warn("Delivering data (" + id + ") failed on a transport level with error code " + Result.getTransportErrorCode(result));
		} else {
			Log.warn("Delivering data (" + id + ") failed with error code " + result);
		}

		SyncPackage pkg = (SyncPackage)packagesInFlight.remove(id);
		boolean needsRestart = false;
		if(pkg != null) {
			ObjectList2 items = pkg.getItemList();
			// Purge packages (type 11) return here, so neither listeners nor the store are
			// notified for them.
			if(pkg.getPackageType() == 11) {
				if(pkg.getMode() == 2) {
					for(int i = 0; items != null && i < items.size(); ++i) {
						ChangeItem change = new ChangeItem((IntObjectMap)items.get(i));
						FixedTypeMessage[] folderKey = new FixedTypeMessage[1];
						syncMap.getItemFolder(change.getItemId(), folderKey);
					}
				}

				return;
			}

			for(int i = 0; i < items.size(); ++i) {
				ChangeItem change;
				if((change = (ChangeItem)items.get(i)) != null) {
					// When the store does not accept the failure and conflicts are reported, a
					// type-2 change is kept in the log as state 1 and a restart is requested.
					// Otherwise the change leaves the log and the map entry is processed.
					if(!this.deliverItemChange(change, result) && reportConflicts) {
						if(pkg.getPackageType() == 2) {
							changeLog.setChangeState((short)0, change, 1, 0);
							needsRestart = true;
						}
					} else {
						if(pkg.getPackageType() == 2) {
							changeLog.removeChange((short)0, change, 0);
						}

						syncMap.processItem(change.getItemId());
					}

					Thread.yield();
				}
			}
		}

		short packageType = 0;
		if(pkg != null) {
			packageType = pkg.getPackageType();
		}

		this.notifyListenersOf(pkg, result);
		dataStore.packageDataDeliveryNotification(packageType, id, result);
		// A restart hands the failure result to the connection after every item has been handled.
		if(needsRestart) {
			connection.onResult(result);
		}

	}

	/**
	 * Returns true when the item or its folder is no longer mapped, since there is nothing to
	 * notify; otherwise returns the store's answer for that item.
	 */
	private synchronized boolean deliverItemChange(ChangeItem item, Result result) {
		Value[] key = new Value[1];
		if(Result.isError(syncMap.getItemKey(item.getItemId(), key))) {
			return true;
		} else {
			FixedTypeMessage[] fKey = new FixedTypeMessage[1];
			return Result.isError(syncMap.getItemFolder(item.getParentId(), fKey))?true:dataStore.itemDataDeliveryNotification(fKey[0], key[0], item, result);
		}
	}

	public final SyncMapDataStore buildPayload() {
		return syncMap;
	}

	public final SyncMapStore getDataStore() {
		return dataStore;
	}

	public final BaseRequest getConnection() {
		return connection;
	}

	public final TransactionLog getChangeLog() {
		return changeLog;
	}

	public final int getSyncType() {
		return syncType;
	}

	/**
	 * Success at packet level only: onResultReceived with no ack keeps packages that have their
	 * flag set and waits for the application-level answer.
	 */
	public final synchronized void onAction(NodeId id, Object context) {
		if(Log.isInfoEnabled()) {
			Log.debug("Delivering data for " + id + ", token " + context + " succeeded at packet level, waiting for app level ack message before processes as successful");
		}

		this.onResultReceived(context, (SyncPackage)null);
	}

	/**
	 * Reconciles a tracked package with the peer's answer. It returns false only when a package
	 * with its flag set gets a packet-level success and no ack, leaving it in flight.
	 */
	public final synchronized boolean onResultReceived(Object token, SyncPackage ack) {
		SyncPackage pkg = null;
		if(token != null) {
			pkg = (SyncPackage)packagesInFlight.get(token);
		}

		if(pkg != null && pkg.hasFlagSet() && ack == null) {
			return false;
		} else {
			if(token != null) {
				pkg = (SyncPackage)packagesInFlight.remove(token);
			}

			boolean needsRestart = false;
			if(pkg != null) {
				ObjectList2 sentItems = pkg.getItemList();
				Result packageResult = Result.OK;
				ObjectList2 resultItems = null;
				// With an ack, the peer's processed items are checked; without one, every sent
				// item counts as delivered OK.
				if(ack != null) {
					resultItems = ack.getProcessedItems();
				} else {
					resultItems = sentItems;
				}

				int size = resultItems.size();

				for(int index = 0; index < size; ++index) {
					ChangeItem change = new ChangeItem((IntObjectMap)resultItems.get(index));
					Result itemResult = Result.OK;
					ItemResponse response = null;
					if(ack != null) {
						response = new ItemResponse(change);
						itemResult = response.getResult();

						int j = 0;
						int sentSize = sentItems.size();

						for(; j < sentSize; ++j) {
							ChangeItem changeLogItem;
							// A processed item matches a sent one only when item id, parent id,
							// change number and last change number are all equal; an answer with
							// no match is logged and skipped.
							if((changeLogItem = new ChangeItem((IntObjectMap)sentItems.get(j))).getItemId() == change.getItemId() && changeLogItem.getParentId() == change.getParentId() && changeLogItem.getChangeNumber() == change.getChangeNumber() && changeLogItem.getLastChangeNumber() == change.getLastChangeNumber()) {
								change = changeLogItem;
								break;
							}
						}

						if(j == sentSize) {
							Log.error("Received result for item (" + change.getItemId() + ") for a change we no longer have");
							continue;
						}
					}

					boolean conflictHandled = false;
					Result deliveryResult = itemResult;
					// CONFLICT_RESOLVED, OBSOLETE_UPDATE and INVALID_UPDATE are all delivered to
					// the store as OK.
					if(itemResult.equals(Result.CONFLICT_RESOLVED)) {
						Log.warn("Remote endpoint resolved conflict for item " + change.getItemId());
						deliveryResult = Result.OK;
					} else if(itemResult.equals(Result.CONFLICT)) {
						ChangeItem conflictChange = response.getChangeItem();
						PendingChange mapItem;
						// The conflict is acted on only if the peer's change number is newer than
						// the local revision: the revision is raised, the logged change reverted
						// to it, and a resend requested.
						if((mapItem = syncMap.getItem(change.getItemId())) != null && mapItem.getRevision() < conflictChange.getChangeNumber()) {
							syncMap.updateItem(mapItem.getKind(), mapItem.getIndex(), mapItem.getContent(), mapItem.root().attributes, conflictChange.getChangeNumber());
							changeLog.revertChange((short)0, mapItem.getIndex(), conflictChange.getChangeNumber());
							conflictHandled = true;
							needsRestart = true;
						}

						deliveryResult = Result.OK;
					} else if(itemResult.equals(Result.OBSOLETE_UPDATE)) {
						Log.warn("Remote endpoint received old update for item " + change.getItemId());
						deliveryResult = Result.OK;
					} else if(itemResult.equals(Result.INVALID_UPDATE)) {
						Log.warn("Remote endpoint received an invalid update for item  " + change.getItemId() + ".  We should really do something more such as force a full refresh.");
						deliveryResult = Result.OK;
					}

					if(!conflictHandled) {
						// On acceptance, a type-2 change leaves the log and the entry's numbers
						// are updated. REMOVED_LOCALLY then sets the entry's number to last change
						// + 1, for example 4 becomes 5.
						if(this.deliverItemChange(change, deliveryResult)) {
							if(pkg.getPackageType() == 2) {
								changeLog.removeChange((short)0, change, 0);
							}

							syncMap.setItemValue(change.getItemId(), change.getChangeNumber(), change.getLastChangeNumber());
							if(itemResult.equals(Result.REMOVED_LOCALLY)) {
								syncMap.modifyItem(change.getItemId(), (short)(change.getLastChangeNumber() + 1));
							}
						} else if(Result.isError(deliveryResult)) {
							if(pkg.getPackageType() == 2) {
								if(reportConflicts) {
									changeLog.setChangeState((short)0, change, 1, 0);
								} else {
									changeLog.removeChange((short)0, change, 0);
									syncMap.setItemValues(change.getItemId(), change.getChangeNumber(), change.getLastChangeNumber());
								}

								packageResult = Result.DELIVERY_FAILED;
							}
						} else {
							Log.warn("Remote endpoint processed item (" + change.getItemId() + ") successfully but hasn\'t completed final processing of the item yet, deferring change removal until fully consumed");
						}
					}

					Thread.yield();
				}

				this.notifyListenersOf(pkg, packageResult);
				dataStore.packageDataDeliveryNotification(pkg.getPackageType(), token, packageResult);
				// Without conflict reporting, the logs are cleared once a package settles, unless
				// a resend is pending.
				if(!reportConflicts && !needsRestart) {
					changeLog.clearLogs();
				}
			} else if(pkg == null && ack != null) {
				ObjectList2 processed = ack.getProcessedItems();
				int size = processed.size();

				for(int index = 0; index < size; ++index) {
					ItemResponse response = new ItemResponse((IntObjectMap)processed.get(index));
					PendingChange mapItem;
					if((mapItem = syncMap.getItem(response.getItemId())) != null && mapItem.getSequence() == response.getLastChangeNumber()) {
						this.deliverItemChange(response, response.getResult());
						if(response.getResult().equals(Result.REMOVED_LOCALLY)) {
							changeLog.removeChange((short)0, response, 0);
							syncMap.setItemValue(response.getItemId(), response.getChangeNumber(), response.getLastChangeNumber());
							syncMap.modifyItem(response.getItemId(), (short)(response.getChangeNumber() + 1));
						}
					}

					Thread.yield();
				}
			}

			// markPending(true, 2) requests a sync so that the reverted changes go out again.
			if(needsRestart) {
				Log.warn("Resending data to resolve received conflict notice");
				markPending(true, 2);
			}

			return true;
		}
	}

	/**
	 * The transport returns the Integer token it was given, so the cast recovers the
	 * packagesInFlight key.
	 */
	public final synchronized void onActionCode(NodeId id, Object context, byte actionCode) {
		this.onDeliveryFailed((Integer)context, Result.fromByte(actionCode));
	}

	public final synchronized void onCancel(NodeId id, Object context) {
		this.onDeliveryFailed((Integer)context, Result.CANCELLED);
	}

	public final synchronized void notifyListeners(SyncPackage pkg) {
		CacheIterator iterator = listeners.iterator();

		while(iterator.hasNext()) {
			iterator.next();
		}

	}

	private synchronized void notifyListenersOf(SyncPackage pkg, Result result) {
		CacheIterator iterator = listeners.iterator();

		while(iterator.hasNext()) {
			iterator.next();
		}

	}

	/**
	 * A codec on the connection receives delivery callbacks in place of this handler.
	 */
	private synchronized ItemListener getCallback() {
		return connection.getCodec() != null?connection.getCodec():this;
	}

	/**
	 * Removes from the map every live entry of the folder, recursing into entries of priority 1
	 * first, so nested contents go before their container.
	 */
	private synchronized Result removeItemsByType(int folderId) {
		CacheIterator items = syncMap.getChangeList();

		while(items.hasNext()) {
			PendingChange item = (PendingChange)items.next();
			if(!item.hasBitFourOrSixteen() && item.getKind() == folderId) {
				if(item.getPriority() == 1) {
					this.removeItemsByType(item.getIndex());
				}

				syncMap.removeItem(item.getIndex());
			}
		}

		return Result.OK;
	}

	/**
	 * Marks live non-container entries of the folder with value true; nested containers and their
	 * contents are not touched.
	 */
	private synchronized Result removeNonFolderItems(int folderId) {
		CacheIterator items = syncMap.getChangeList();

		while(items.hasNext()) {
			PendingChange item = (PendingChange)items.next();
			if(!item.hasBitFourOrSixteen() && item.getKind() == folderId && item.getPriority() != 1) {
				syncMap.setValue(item.getIndex(), true);
			}
		}

		return Result.OK;
	}

	public final synchronized void flushChangeLog() {
		changeLog.clearLogs();
	}

	/**
	 * Answers each purge request with a type-11 reply in mode 3, one response item with status 1
	 * per folder id. When the folder resolves, its live non-container entries are removed from the
	 * map.
	 */
	public final synchronized Result processPurgeRequest(Object context, SyncPackage request) {
		int numItems = 0;
		if(request.getItemList() != null) {
			numItems = request.getItemList().size();
		}

		Log.warn("Received purge request containing " + numItems + " items");
		SyncPackage responsePkg = new SyncPackage(this, (short)11, 3, syncMap.getSyncCount());
		responsePkg.setContext(context);

		for(int index = 0; index < numItems; ++index) {
			ChangeItem item = new ChangeItem((IntObjectMap)request.getItemList().get(index));
			int folderId = item.getItemId();
			Log.warn("Processing purge request for folder " + folderId);
			FixedTypeMessage[] folderKey = new FixedTypeMessage[1];
			Result status;
			if(Result.isError(status = syncMap.getItemFolder(folderId, folderKey))) {
				Log.fatal("Failed to purge folder " + folderId + ", retrieving native id failed: " + status);
				ItemResponse itemResponse1 = new ItemResponse(status);
				itemResponse1.setItemId(folderId);
				itemResponse1.setStatus((short)1);
				responsePkg.addItem(itemResponse1);
			} else {
				Result result = Result.OK;
				if(Result.isError(result)) {
					Log.fatal("Failed to purge folder " + folderId + ", data store returned an error: " + result);
					ItemResponse itemResponse2 = new ItemResponse(result);
					itemResponse2.setItemId(folderId);
					itemResponse2.setStatus((short)1);
					responsePkg.addItem(itemResponse2);
				} else {
					Log.warn("Folder " + folderId + " was successfully purged, removing items from sync map");
					CacheIterator items = syncMap.getChangeList();

					while(items.hasNext()) {
						PendingChange mapItem = (PendingChange)items.next();
						if(!mapItem.hasBitFourOrSixteen() && mapItem.getKind() == folderId && mapItem.getPriority() != 1) {
							syncMap.removeItem(mapItem.getIndex());
						}
					}

					ItemResponse itemResponse3 = new ItemResponse(result);
					itemResponse3.setItemId(folderId);
					itemResponse3.setStatus((short)1);
					responsePkg.addItem(itemResponse3);
				}
			}
		}

		// The reply package itself is passed to the send call, instead of serialized bytes.
		return connection.getOwner().sendResponseNoKey(connection.getType(), connection.getHeader(), connection.getState().value, responsePkg.getPackageType(), responsePkg, responsePkg.getContext(), false, (byte)1, false);
	}

	/**
	 * Stops tracking the purge request, then removes the live non-container entries of every
	 * folder that still resolves, whatever result the peer reported.
	 */
	public final synchronized void processPurgeResponse(Object context, SyncPackage response) {
		packagesInFlight.remove(context);
		int numItems = 0;
		if(response.getItemList() != null) {
			numItems = response.getItemList().size();
		}

		Log.warn("Received purge response containing " + numItems + " items");

		for(int index = 0; index < numItems; ++index) {
			ItemResponse itemResponse = new ItemResponse((IntObjectMap)response.getItemList().get(index));
			int folderId = itemResponse.getItemId();
			Result result = itemResponse.getResult();
			Log.warn("Received response to purge request for folder " + folderId + ", result: " + result);
			FixedTypeMessage[] folderKey = new FixedTypeMessage[1];
			Result status;
			if(Result.isError(status = syncMap.getItemFolder(folderId, folderKey))) {
				Log.fatal("Failed to process response for purge folder request for folder " + folderId + ", retrieving native id failed: " + status);
			} else {
				CacheIterator items = syncMap.getChangeList();

				while(items.hasNext()) {
					PendingChange mapItem = (PendingChange)items.next();
					if(!mapItem.hasBitFourOrSixteen() && mapItem.getKind() == folderId && mapItem.getPriority() != 1) {
						syncMap.removeItem(mapItem.getIndex());
					}
				}
			}
		}

	}

	// The same members as callers name them
	public final SyncMapDataStore getSyncMap() { return buildPayload(); }
	/**
	 * Same as getSyncMap.
	 */
	public final SyncMapDataStore getSyncStore() { return buildPayload(); }
	public final SyncMapDataStore getServiceHandler() { return buildPayload(); }
	public final Result beginTransaction(int itemCount) { return beginSyncTransaction(itemCount); }
	public final Result beginSyncTransaction2(int itemCount) { return beginSyncTransaction(itemCount); }
	public final Result remove(FixedTypeMessage folderKey, Value itemKey) { return removeItem(folderKey, itemKey); }
	public final Result itemRemoved(FixedTypeMessage folderKey, Value itemKey) { return removeItem(folderKey, itemKey); }
	public final Result itemUpdated(FixedTypeMessage folderKey, Value itemKey, Persistable attributes, Value oldItemKey, Record data, int changeType) { return applyLocalChange(folderKey, itemKey, attributes, oldItemKey, data, changeType); }
	public final Result handleRequest() { return requestFullSync(); } // task 3, check for updates: package type 8
	/**
	 * The connection must also be a DataHandler; otherwise the cast throws ClassCastException.
	 */
	public final DataHandler getHandler() { return (DataHandler) getConnection(); }
	/**
	 * Only the paused flag changes; nothing else in the handler reads it.
	 */
	public final synchronized void setOnline(boolean online) { paused = !online; }
}
