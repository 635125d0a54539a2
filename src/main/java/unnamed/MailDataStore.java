/*
 * Keeps one account's mail in three numbered record stores and answers the sync layer's item calls
 * by adding, reading, updating and deleting mail in them. Store 1 holds Folder records, store 2
 * holds MailHeader records keyed by header id, and store 3 holds MailMessage bodies keyed by
 * mailId. stop() must run first: it seeds default folders when store 1 is empty and loads the
 * shared folders map that the folder and header methods read without a null check. Saving a
 * message writes its body, builds and saves a header from it, then records the header id in its
 * Folder. Deletion unwinds that chain and may also drop the pending sync map item. Delivery
 * callbacks move outbox mail to folder 5 or 4 by saving a new copy first and deleting the old one
 * afterwards.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public final class MailDataStore extends SyncMapStore implements ResultCallback {
	/**
	 * Maps folder id to Folder, rebuilt in the order sortFolders produces; getFolder,
	 * getFolderIndex, findFolderIndex and getHeaderAt address it by position, so every rebuild can
	 * shift those positions.
	 */
	public IntObjectMap folders;
	private Account account;
	/**
	 * Counts nack deliveries absorbed without telling the user, with -1 meaning none yet;
	 * packageDataDeliveryNotification raises it towards maxRetries and resets it.
	 */
	private int retryCount = -1;
	private static int maxRetries = 5;

	MailDataStore(SyncDataStore sds) {
		super(sds, 256);
	}

	/**
	 * Runs once until flushState clears stopped. account is fetched first because naming the
	 * default folders needs account.localeTag, and folders is created before the addFolder calls
	 * because addFolder puts each new Folder into it. The store registers itself with RetryPolicy
	 * only after its folders are loaded.
	 */
	final void stop() {
		if (!this.stopped) {
			this.account = this.storeContext.getAccount();
			if (Persistence.getRecordStore(1, super.idBase).isEmpty()) {
				Log.info("Initializing Folder store");
				this.folders = new IntObjectMap();
				// Seeded only when store 1 has no records, so an existing folder set keeps its
				// names; each default is named from a resource key and the account's locale tag,
				// with the Strings constant passed as the other choice, before addFolder persists
				// it.
				Folder inbox = new Folder(-1, (short) 1, (short) 0);
				inbox.setName(ResourceTable.getLocalizedOr("folder.inbox", this.account.localeTag, Strings.FOLDER_INBOX));
				inbox.isDefault = true;
				this.addFolder(inbox, false, (short) 0);

				Folder outbox = new Folder(-1, (short) 2, (short) 0);
				outbox.setName(ResourceTable.getLocalizedOr("folder.outbox", this.account.localeTag, Strings.FOLDER_OUTBOX));
				addFolder(outbox, false, (short) 0);

				Folder sentbox = new Folder(-1, (short) 5, (short) 0);
				sentbox.setName(ResourceTable.getLocalizedOr("folder.sent", this.account.localeTag, Strings.FOLDER_SENT));
				addFolder(sentbox, false, (short) 0);

				Folder draft = new Folder(-1, (short) 4, (short) 0);
				draft.setName(ResourceTable.getLocalizedOr("folder.drafts", this.account.localeTag, Strings.FOLDER_DRAFTS));
				addFolder(draft, false, (short) 0);
			}

			// Reloading from store 1 replaces the objects just constructed with the deserialized
			// copies, in sorted order.
			this.folders = getFolders(true);
			Log.info("Folders created");
			createStores();
			Log.info(account.accountName + " cache init done");

			// Set only after the folders load and the stores are created, so a call that throws
			// earlier leaves the guard open for the next stop().
			this.stopped = true;
			RetryPolicy.register(this);
		}
	}

	/**
	 * Only reloads folders from store 1; resetData calls it after deleteStores so the map matches
	 * the folder records that survive.
	 */
	private synchronized void createStores() {
		Log.info("creating header and message recordstores");
		this.folders = getFolders(true);
	}

	/**
	 * Reloads from store 1 when the map is empty or forceRebuild is set, putting each record into
	 * the existing map so ids already present are overwritten rather than duplicated. A record
	 * that fails to read or deserialize is logged and skipped instead of aborting the load. The
	 * result always goes through sortFolders, which empties the map it is given and returns a new
	 * one, so any reference to the previous map object ends up empty.
	 */
	public final synchronized IntObjectMap getFolders(boolean forceRebuild) {
		if (this.folders == null) {
			folders = new IntObjectMap();
		}

		if (folders.isEmpty() || forceRebuild) {
			int[] folderIds = Persistence.getRecordStore(1, super.idBase).listRecordIds();
			Folder f;
			for (int i = 0; i < folderIds.length; i++) {
				try {
					byte[] data = Persistence.getRecordStore(1, super.idBase).readRecord(folderIds[i]);
					f = (Folder) DataSerializer.fromBytes(data);
					folders.put(f.folderId, f);
					Log.info("Folder got:" + f.getName());
				} catch (Exception e) {
					Log.error("[MDS.getFolders]", e);
				}
			}
		}

		this.folders = MailDataStore.sortFolders(this.folders);
		return this.folders;
	}

	/**
	 * Each pass prefers a folder whose parent is 0 or no longer in the map, then inserts it before
	 * the first list entry with a larger id, or, for a child, before the first entry whose id
	 * exceeds its parent id. The input map is consumed until empty. Example with ids 5, 1, 2 and
	 * no parents: 5 gives [5], 1 goes before 5 giving [1,5], 2 goes before 5 giving [1,2,5].
	 */
	private static IntObjectMap sortFolders(IntObjectMap map) {
		IntObjectMap sorted = new IntObjectMap();
		Vector list = new Vector();
		Folder current;
		while (!map.isEmpty()) {
			boolean nextInserted = false;
			current = (Folder) map.valueAt(0);
			int i = 1;

			// The scan stops at the last position even if every remaining folder still has a
			// parent in the map, so each outer pass removes one folder and the outer loop ends.
			while (current.parentId != 0 && map.containsKey(current.parentId) && i < map.size()) {
				current = (Folder) map.valueAt(i++);
			}

			Folder f;
			for (int ii = 0; ii < list.size(); ii++) {
				f = (Folder) list.elementAt(ii);
				if (f.folderId > current.folderId || (current.parentId != 0 && current.parentId < f.folderId)) {
					list.insertElementAt(current, ii); // insert at correct place
					map.remove(current.folderId);
					nextInserted = true;
					break;
				}
			}

			if (!nextInserted) { // insert last
				list.addElement(current);
				map.remove(current.folderId);
			}
		}

		for (int i = 0; i < list.size(); i++) {
			current = (Folder) list.elementAt(i);
			sorted.put(current.folderId, current);
		}

		return sorted;
	}

	/**
	 * Persists the folder under the next id of store 1, adds it to the folders map and saves and
	 * announces a pending sync change for it. The value returned by addRecord becomes the category
	 * of that PendingChange; if the write throws the category is -1, while the folder still enters
	 * the map and the change is still saved.
	 */
	private synchronized void addFolder(CharUtils val, boolean reuseId, short state) {
		Log.info("ADDING FOLDER " + val.getName());

		int id = Persistence.nextId(1, super.idBase);

		Log.info("NEXT ID FOR FOLDER:" + id);
		Folder folder = (Folder) val;
		// localId is the record key in store 1; saveFolder later rewrites the folder under this
		// same key.
		folder.localId = id;
		folder.dirty = false;

		int retval = -1;
		try {
			retval = Persistence.addRecord(1, super.idBase, id, folder);
		} catch (Exception e) {
			Log.error("Not able to save folder " + val, e);
		}

		folders.put(folder.folderId, folder);

		Log.info("FolderAdded creating sync item for that");
		ChangeItem change = new ChangeItem(val);
		IntWrapper category = new IntWrapper(retval);

		PendingChange syncItem = new PendingChange(0, folder.folderId, category, null, change.toSyncBytes());
		saveSyncMapItem(syncItem);
		notifyListener(syncItem, 0);
	}

	/**
	 * Overwrites the folder's record at f.localId; failures are only printed, so the in-memory
	 * Folder can differ from store 1.
	 */
	public final synchronized void saveFolder(Folder f) {
		try {
			Persistence.addRecord(1, super.idBase, f.localId, f);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used only in log text; an id missing from the map yields "Error-" plus the id instead of
	 * throwing.
	 */
	private String folderName(int folderId) {
		if (!folders.containsKey(folderId)) {
			return "Error-" + folderId;
		}
		return ((Folder) folders.get2(folderId)).getName();
	}

	/**
	 * index is a position in the sorted folders map, not a folder id.
	 */
	public final Folder getFolder(int index) {
		return (Folder) folders.valueAt(index);
	}

	/**
	 * The argument goes to keyAt, so it is a position, and the result is the folder id stored
	 * there narrowed to short.
	 */
	public final short getFolderIndex(int id) {
		return (short) folders.keyAt(id);
	}

	public final short getFolderId(int index) {
		return getFolderIndex(index);
	}

	/**
	 * Linear search turning a folder id into its position in the map; returns -1 after a warning
	 * when the id is absent.
	 */
	public final short findFolderIndex(int id) {
		for (short i = 0; i < folders.size(); i++) {
			if (folders.keyAt(i) == id) {
				return i;
			}
		}
		Log.warn("Invalid folderId:" + id);
		return -1;
	}

	/**
	 * folderId only feeds the log; the body is read from store 3 by mailId, and any read failure
	 * is logged and yields null.
	 */
	public final MailMessage getMailFromFolder(int mailId, int folderId) {
		MailMessage mail = null;
		Log.info("[MDS] Getting mail from folder " + folderId + " with id " + mailId);
		try {
			mail = (MailMessage) Persistence.readRecord(3, super.idBase, mailId);
		} catch (Exception e) {
			Log.error("Couldn't get mail from records localId=" + mailId + " folderId=" + folderId, e);
		}
		return mail;
	}

	/**
	 * Mail in folder 4 skips the map item update. The body is written before the header, so a
	 * failed body write returns false with the header record untouched.
	 */
	public final synchronized boolean updateMessage(PendingChange syncItem, MailHeader header, MailMessage data) {
		if (header.folderId != 4) {
			updateMapItem(syncItem);
		}

		if (this.storeMailData(header, data) == false) {
			return false;
		}

		updateHeader(header, false);
		return true;
	}

	/**
	 * addRecord under an existing mailId overwrites the body record in store 3; any exception
	 * becomes false, which updateItemData reports as storage full.
	 */
	public final synchronized boolean storeMailData(MailHeader header, MailMessage data) {
		boolean retVal = true;
		try {
			Persistence.addRecord(3, super.idBase, header.mailId, data);
		}catch (Exception e) {
			Log.error("Couldn't set header data to headerstore", e);
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Stamps the current time as delivery time and the account address as sender before saving.
	 * Folder 2 mail goes through addItemWithHeader, which skips the room and blocked-sender checks
	 * for that folder, and the identifier it returns is passed to storeContext.persistAdd; mail
	 * for any other folder is saved locally by saveMail and creates no sync item here. A
	 * non-success result from newFolderId or addItemWithHeader still returns true.
	 */
	public final synchronized boolean saveNewMail(MailHeader header, MailMessage data) {
		boolean retval = true;
		data.setDeliveryTime(new Date(System.currentTimeMillis()));
		data.setSender(new MailAddressProps(1, account.emailAddress, "", 1));
		if (header.folderId == 2) {
			try {
				IntWrapper[] folderId = new IntWrapper[1];
				Result succ = newFolderId(2, folderId);
				if (Result.isSuccess(succ)) {
					ItemIdentifier[] ident = new ItemIdentifier[1];
					Persistable[] persistable = new Persistable[1];
					Result result = this.addItemWithHeader(folderId[0], data, ident, persistable, header);
					if (Result.isSuccess(result)) {
						storeContext.persistAdd(folderId[0], ident[0], persistable[0], false);
					}
				}
			} catch (Exception e) {
				retval = false;
				Log.error("[MDS.saveNewMail]", e);
			}
		} else {
			if (saveMail(data, header) == -1) {
				retval = false;
				Log.error("[MDS.saveNewMail]");
			}
		}
		return retval;
	}

	/**
	 * Reads the target folder from the message under key 1051673, which addItemWithHeader sets
	 * just before calling this. When that folder is full, a message for which folder.isExpired
	 * returns true is refused; otherwise the folder's oldest mail is deleted locally with its map
	 * item, and a failed delete refuses the new message as well.
	 */
	private boolean makeRoomFor(MailMessage msg) {
		int folderId = msg.getInt(1051673, -1);
		Folder folder = (Folder) folders.get2(folderId);

		if (folder.isFull()) {
			if (folder.isExpired(msg.getDeliveryTime().getTime())) {
				return false;
			}

			int oldestId = folder.oldestId();
			try {
				Log.debug("[MDS] Making room for newer message (" + folder.folderId + "," + oldestId + ")");
				deleteMailLocal(folder.folderId, oldestId, true, false);
			} catch (Exception e) {
				e.printStackTrace();
				Log.error("[MDS] Error deleting local mail(" + folder.folderId + "," + oldestId + "):" + e.getMessage());
				return false;
			}
		}

		return true;

	}

	/**
	 * Returns the new header's localId, or -1 on any failure. The body is written to store 3 under
	 * a fresh id, and if that first write throws, compactStore runs and the write is tried exactly
	 * once more. A header is then built from the stored body and saved through saveHeader; if that
	 * save fails, the body record just written is deleted so store 3 keeps no body without a
	 * header.
	 */
	public final synchronized int saveMail(MailMessage mail, MailHeader origMsg) {
		ChangeItem it = new ChangeItem(mail);
		short fId = (short) it.getFolderId();
		Log.debug("[SDMAIL] Saving mail to folder " + folderName(fId));

		MailHeader header = null;
		try {
			int newId = -1;

			try {
				newId = Persistence.addRecord(3, super.idBase, -1, mail);
			} catch (Exception e2) {
				compactStore(); // one of the stores is full

				try {
					newId = Persistence.addRecord(3, super.idBase, -1, mail);
				}catch (Exception e3) {
					Log.info("[MDS] Message not saved to folder:" + folderName(fId) + " store:" + "Message id:" + newId);
					return -1;
				}
			}

			if (Log.isLoggable()) {
				Log.info("[MDS] Message saved to folder:" + folderName(fId) + " store: " + "Message id:" + newId);
			}
			header = new MailHeader(mail, newId, -1); // build header from
														// data in mail
														// store
			int status = mail.getStatus();
			// Status 1 or 2 sets signed and status 3 sets replied; any other status leaves both
			// flags as the MailHeader constructor set them.
			if (status == 1 || status == 2) {
				header.signed = true;
			} else if (status == 3) {
				header.replied = true;
			}
			header.dirty = false;
			if (origMsg != null) { // some headers of the original message have to be
									// preserved
				header.messageId = origMsg.messageId;
				header.referenceId = origMsg.referenceId;
				header.state = origMsg.state;
			}

			Result res = saveHeader(header);
			if (Result.isError(res)) {
                Log.warn("Couldn't save header, message body deleted as well");
				Persistence.deleteRecord(3, super.idBase, newId);
				return -1;
			}
		} catch (Exception e) {
			Log.error("Couldn't save mail data to headerstore", e);
			return -1;
		}

		// Only unread mail landing in folder 1 turns on the account's notifications flag and
		// raises the new-mail notice; every successful save still reaches notifyChange.
		if (header.folderId == 1 && header.unread == true) {
			account.notifications = true;
			UiBridge.notifyNewMail(account, header, mail);
		}
		notifyChange(account, header);
		return header.localId;
	}

	/**
	 * Counts an unread message in its folder, enforces the folder's size limit, writes the header
	 * to store 2 under the next id and adds the id and date to the Folder. The limit is account
	 * setting 18 when present, otherwise folder.isFull(). Example: with a limit of 50 and 50 ids
	 * already held, the oldest mail is deleted first, unless folder.isExpired reports the new
	 * header's date, in which case FOLDER_FULL returns and no header is written.
	 */
	private synchronized Result saveHeader(MailHeader header) {
		Folder folder = (Folder) folders.get2(header.folderId);
		if (header.unread == true)
			folder.incrementUnread();
		Log.debug("[SDMAIL] Saving Header...");

		Integer maxFolderSize = (Integer) account.serviceHandler.getSetting((short) 256, 0, 18);
		Log.trace("Folder max size: " + maxFolderSize);
		if ((maxFolderSize != null) ? (folder.messageIds.size() >= maxFolderSize.intValue()) : folder.isFull()) {
			// remove oldest mail
			if (folder.isExpired(header.date.getTime())) { // the new message is
															// itself older
															// than oldest in
															// folder..
				return Result.FOLDER_FULL;
			}

			int oldestId = folder.oldestId();
			try {
				Log.info("[MDS] Making room for newer message (" + folder.folderId + "," + oldestId + ")");
				deleteMailLocal(folder.folderId, oldestId, true, false);
			} catch (Exception e) {
				e.printStackTrace();
				Log.error("Error deleting local mail(" + folder.folderId + "," + oldestId + "):" + e.getMessage());
			}
		}

		try {
			// nextId is read before the write, so the id kept in memory matches the key under
			// which updateHeaderRecord later rewrites this header.
			int headerId = Persistence.nextId(2, super.idBase);
			header.localId = headerId;
			Log.info("HEADER_STORE NEXT_ID " + header.localId);
			Persistence.addRecord(2, super.idBase, header.localId, header);
			// Any exception in this block returns FAILED, on which saveMail deletes the body it
			// just wrote.
			folder.addMessage(header.date.getTime(), header.localId, false);
			// Only unread inbox mail is added through account.addFeature; updateHeaderRecord,
			// updateItemData and deleteMailLocal remove the entry again.
			if (header.folderId == 1 && header.unread == true) {
				account.addFeature(header.folderId, header.localId);
			}
			saveFolder(folder);
		} catch (Exception e) {
			e.printStackTrace();
			return Result.FAILED;
		}
		return Result.SUCCESS;
	}

	/**
	 * A move to the folder the header is already in returns true at once. Otherwise the body is
	 * re-saved with the new folder id as a fresh mail with its own header, and only then is the
	 * old copy deleted locally with its map item. A failed save returns false and leaves the
	 * original in place, while a failed delete is printed and the move still reports true.
	 */
	public final synchronized boolean moveToFolder(MailHeader header, short fId) {
		if (fId == header.folderId) {
			return true;
		}

		header.state = 6;
		MailMessage mail = getMailFromFolder(header.mailId, header.folderId);
		ChangeItem flags = new ChangeItem(mail);
		flags.setFolderId(fId);
		mail.putAll(flags);
		if (saveMail(mail, null) == -1) {
			return false;
		}
		Log.info("FLAGS NULL? " + (mail.getSubject() == null) + " mapsize:" + mail.size());
		try {
			deleteMailLocal(header.folderId, header.localId, true, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Only identifiers with content type 256 are resolved, by reading the header under the
	 * identifier's int id; any other item, or a null item, gives null.
	 */
	public final MailHeader getHeaderFromSyncItem(PendingChange syncItem) {
		if (syncItem != null) {
			ItemIdentifier identifier = (ItemIdentifier) syncItem.getContent();
			if (identifier.contentType == 256) {
				return getHeaderById(identifier.getIntId());
			}
		} else {
			Log.warn("Attempted to retrieve header with null sync map item");
		}
		return null;
	}

	/**
	 * fid is a position in folders and index a position in that folder's message list, which the
	 * folder turns into the header id read from store 2.
	 */
	private MailHeader getHeaderAt(int index, int fid) {
		Folder f = (Folder) folders.valueAt(fid);
		return getHeaderById(f.getMailId(index));
	}

	/**
	 * Headers are read from store 2 by localId; a failed read is logged and gives null.
	 */
	public final MailHeader getHeaderById(int id) {
		MailHeader mh = null;
		try {
			mh = (MailHeader) Persistence.readRecord(2, super.idBase, id);
		} catch (Exception e) {
			e.printStackTrace();
			Log.error("MDS.getHeaderById EXCEPTION, ID: " + id, e);
		}
		return mh;
	}

	/**
	 * Each element must be an Integer header id; each is read and passed to deleteMail in turn.
	 */
	public final void deleteMails(Vector ids) {
		Enumeration enu = ids.elements();
		while (enu.hasMoreElements()) {
			MailHeader m = getHeaderById(((Integer) enu.nextElement()).intValue());
			deleteMail(m);
		}
	}

	/**
	 * When the mail has a sync map item, the header is marked dirty and rewritten first, a folder
	 * 2 mail's RetryPolicy entry is removed by its index in the sync store, and the boolean from
	 * storeContext.persistDelete decides whether the local delete also drops the map item. Without
	 * a map item the mail is deleted locally together with any map item findMapItem finds.
	 * Exceptions are logged and swallowed.
	 */
	public final synchronized void deleteMail(MailHeader header) {
		try {
			ItemIdentifier ident = header.toItemId();

			PendingChange[] s = new PendingChange[1];
			PendingChange syncItem = null;
			Result r = getMapItemByIdentifier(ident, s);
			if (Result.isSuccess(r)) {
				syncItem = s[0];

				header.dirty = true;

				updateHeaderRecord(header);
				if (header.folderId == 2) {
					int[] index = new int[1];
					ContentSyncHandler en = getAccount().getEntry(256);
					SyncMapDataStore map = en.getSyncStore();
					map.findIndex(header.toItemId(), index);
					RetryPolicy.removeEntry(super.idBase, 256, index[0]);
				}
				deleteMailLocal(header.folderId, header.localId, storeContext.persistDelete(syncItem), false);
				return;
			}
			Log.warn("[MDS.deleteMail] Delete mail local, h.m_localId=" + header.localId + "h.m_folderId=" + header.folderId);
			deleteMailLocal(header.folderId, header.localId, true, false);

		} catch (Exception e) {
			Log.error("[MDS.deleteMail]", e);
		}
	}

	// Removes a mail found in the folder from the stores; optionally also its
	// sync map item and its header
	private synchronized void deleteMailLocal(int folderId, int localId, boolean delMapItem, boolean delHeader) {
		// Nothing in the folder branch runs unless the folder lists localId, so a repeated call
		// skips it; with delHeader the header record is still deleted. For a listed mail the
		// header is marked dirty and rewritten, the unread count is lowered, notifications are
		// cleared when folder 1's count reaches 0, the map item is dropped if asked, the id is
		// removed from the header's folder, the body is deleted, and the folder is saved once at
		// the end.
		Log.info("[MDS] deleteMailLocal(" + folderId + "," + localId + ")");

		Folder folder = (Folder) folders.get2(folderId);
		MailHeader m = null;
		if (folder.containsId(localId) != -1) {
			m = getHeaderById(localId);
			m.dirty = true;

			if (m.unread == true) {
				folder.decrementUnread();

				if (folderId == 1) {
					if (folder.count == 0) {
						account.notifications = false;
					}
				}
			}
			updateHeaderRecord(m);
			PendingChange syncItem = findMapItem(new ItemIdentifier(m.localId, m.folderId, -1, (short) 256));
			if (delMapItem && syncItem != null) {
				Log.debug("[MDS] Removing sync map item " + folderId + "," + localId);
				deleteMapItem(syncItem.getIndex());
			}
			Folder headerFolder = (Folder) folders.get2(m.folderId);
			headerFolder.removeMessage(m.date.getTime(), m.localId, false); // don't
																				// store
																				// folder
																				// yet
			Persistence.deleteRecord(3, super.idBase, m.mailId);
			// When this store's account is not the current account, its mode is decremented if
			// positive, otherwise selectedIndex is stepped back while above -1.
			Account currentAccount = CoreClient.getStore().getCurrentAccount();
			if (currentAccount != this.account) {
				if (this.account.mode > 0) {
					this.account.mode--;
				}
				else {
					if (account.selectedIndex > -1) {
						this.account.selectedIndex--;
					}
				}
			}
			account.removeFeature(m.folderId, m.localId);

			saveFolder(folder);
			notifyListener(null, 1);
			notifyChange(account, m);
		}
		// Runs even when the folder did not list localId, so deleteItem removes a header whose id
		// is no longer in the folder; a header that cannot be read is skipped.
		if (delHeader) {
			if (m == null) {
				m = getHeaderById(localId);
			}
			if (m != null) {
				Persistence.deleteRecord(2, super.idBase, m.localId);
				Log.info("[MDS] Deleted header from store. ID: " + m.localId);
			}

		}
	}

	/**
	 * Same as updateHeader without the read-receipt flag.
	 */
	public final void refreshHeader(MailHeader header) {
		updateHeader(header, false);
	}

	/**
	 * Always rewrites the header record first. The unread flag goes to the sync layer only when
	 * the header has a map item and the item's recorded attributes differ from the new flags; with
	 * readReceiptHandled the value under key 1054752 is also set to TRUE. A failed persistChange
	 * is logged, and the local record stays updated.
	 */
	public final synchronized void updateHeader(MailHeader header, boolean readReceiptHandled) {
		updateHeaderRecord(header);

		PendingChange item = null;
		ItemIdentifier ident = header.toItemId();
		PendingChange[] out = new PendingChange[1];
		this.getMapItemByIdentifier(ident, out);

		item = out[0];
		if (item != null) {
			Log.info("[MDS.updateHeader] mail identidier= [" + ident + "] map item " + SyncMapStore.describeMapItem(item));
			boolean unread = header.unread;
			Log.info("new message unread= " + unread);
			FlagUpdate flags = new FlagUpdate();
			flags.setUnread(unread);
			if (readReceiptHandled) {
				flags.flags.put(1054752, BoolValues.TRUE);
			}

			if (!flags.matches(item.getAttributes())) {
				try {
					storeContext.persistChange(item, flags);
					notifyChange(account, header);
				} catch (Exception e) {
					Log.error("[MDS.updateHeader]", e);
				}
			}
		}
	}

	// only set data to header store
	public final synchronized void updateHeaderRecord(MailHeader header) {
		// Read mail loses its account feature entry before the write, even if the write then
		// fails; the header is stored under localId, overwriting its earlier record.
		if (!header.unread) {
			account.removeFeature(header.folderId, header.localId);
		}
		try {
			Persistence.addRecord(2, super.idBase, header.localId, header);
		} catch (Exception e) {
			e.printStackTrace();
			Log.error("MDS.updateHeaderRecord EXCEPTION. ID: " + header.localId, e);
		}
	}

	// Prunes old messages and removes clean headers from the sent folder
	public final synchronized void compactStore() {

		// After the log flush and the age pruning, headers in folder 5 that are not dirty are
		// deleted with their map items. When a delete shrinks the timestamp list, the next mail
		// has moved into position i, so i is not advanced; when the delete fails the size stays
		// the same and i moves on, which keeps the loop finite. Example: three clean mails are all
		// taken from position 0.
		Log.output.flush();

		pruneOldMessages();
		Folder folder = (Folder) folders.get2(5);
		short fid = findFolderIndex(5);
		MailHeader m;
		int i = 0;
		while (i < folder.timestamps.size()) {
			m = getHeaderAt(i, fid);
			if (!m.dirty) {
				int before = folder.timestamps.size();
				try {
					deleteMailLocal(m.folderId, m.localId, true, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (folder.timestamps.size() < before) {
					continue;
				}
			}
			i++;
		}
	}

	/**
	 * Used for items arriving from the sync layer: no header is passed, so saveMail builds a new
	 * one from the body.
	 */
	public final Result addItem(FixedTypeMessage category, Record value, Value[] retId, Persistable[] retChange) {
		return addItemWithHeader(category, value, retId, retChange, null); // normal
																			// message
																			// add,
																			// no
																			// header
																			// passed
																			// in
	}

	/**
	 * category must be an IntWrapper holding the folder id. A null record returns SUCCESS with
	 * nothing stored and retId unset. Mail without a delivery time is dated 1 February 2002 in the
	 * default zone, since Calendar months start at 0, with the other fields kept from the current
	 * time. On success retId receives the header id, the folder and a newly reserved map id, and
	 * retChange receives the message's unread flag.
	 */
	private Result addItemWithHeader(FixedTypeMessage category, Record value, Value[] retId, Persistable[] retChange, MailHeader passedHeader) {
		if (value != null) {
			MailMessage msg = new MailMessage(value);
			if (msg.getDeliveryTime() == null) {
				Calendar cal = Calendar.getInstance(DateUtil.defaultZone());
				cal.set(Calendar.YEAR, 2002);
				cal.set(Calendar.MONTH, 1);
				cal.set(Calendar.DATE, 1);
				msg.setDeliveryTime(cal.getTime());
			}
			IntWrapper wrap = (IntWrapper) category;
			int folderI = wrap.value;
			try {
				// Stored before makeRoomFor runs, since makeRoomFor reads the target folder from
				// this key.
				msg.put(1051673, new Integer(folderI));

				// outside the outbox, drop the mail when no room is left or the
				// sender is blocked
				if (folderI != 2 && (makeRoomFor(msg) == false || isBlocked(msg))) {
					return Result.NOT_ALLOWED;
				}
				else {
					int pid = saveMail(msg, passedHeader);
					if (pid == -1) {
						Log.error("[MDS.addItem] cannot save mail, returning Z7_E_FAIL", null);
						UiBridge.showError(8192, Strings.ERROR_STORAGE_FULL);
						return Result.FAILED;
					}

					retId[0] = new ItemIdentifier(pid, folderI, reserveMapId(), (short) 256);
					retChange[0] = new FlagUpdate();
					((FlagUpdate) retChange[0]).setUnread(msg.isUnread());
					Log.debug("[MDS] addItem() saved mail item " + retId[0]);
				}
			} catch (Exception e) {
				Log.error("[MDS.addItem] returning Z7_E_FAIL", e);
				return Result.FAILED;
			}
		}
		return Result.SUCCESS;
	}

	/**
	 * Returns true when the sender's address exactly equals an entry of the list in setting 12.
	 * When setting 11 is true, the message is also blocked unless account.userName appears among
	 * recipients of type 0 or 1. The loop runs to the larger of the two counts and checks each
	 * type only while its index is in range: 2 of type 0 and 5 of type 1 give five passes, with
	 * type 0 checked in the first two.
	 */
	private boolean isBlocked(MailMessage msg) {
		// Return true if message should be filtered out.

		ObjectList blocked = (ObjectList) account.serviceHandler.getSetting((short) 256, 0, 12);
		CacheIterator iter = blocked.iterator();
		String addr = msg.getSender().getAddress();

		while (iter.hasNext()) {
			String item = (String) iter.next();
			if (item.equals(addr)) {
				Log.trace("Blocking message from:" + item);
				return true;
			}
		}

		// Block also, when filter option is set...
		boolean filterDirectRecipients = ((Boolean) account.serviceHandler.getSetting((short) 256, 0, 11))
				.booleanValue();
		if (filterDirectRecipients) {
			boolean listed = false;
			int i, t, c;
			t = msg.getRecipientCountOfType(0);
			c = msg.getRecipientCountOfType(1);
			for (i = 0; i < t || i < c; i++) {
				if (i < t && msg.getRecipientOfType(0, i).getAddress().equals(account.userName)) {
					listed = true;
				}
				if (i < c && msg.getRecipientOfType(1, i).getAddress().equals(account.userName)) {
					listed = true;
				}
			}

			if (!listed) {
				Log.trace("Blocking since not in recipients list from:" + msg.getSender().getAddress());
			}

			if (!listed) {
				return true;
			}
		}

		return false;
	}

	// SDE implementations
	public final void packageDataDeliveryNotification(short packageType, Object transactionId, Result result) {

		/* print the arguments */
		Log.debug("[SDMailDataStore:packageDataDeliveryNotification] "
				+ "token = "
				+ transactionId
				+ " Error "
				+ result
				+ " reason code:"
				+ Result.getReasonCode(result)
				+ " Package type = "
				+ packageType);

		// Errors on package types other than 1 and 8 only move the connection state from 1 to 3
		// and return, leaving retryCount unchanged. For nacks, reason 19 refreshes ids 256 and 128
		// and shows a CODE_107 notice, and reasons outside the listed five are also logged as
		// unknown.
		if (packageType != 1 && packageType != 8 && Result.isError(result)) {
			if (this.account.connectionState == 1) account.setConnectionState((byte) 3);
			return;
		}
		if (Result.isError(result)) {
			byte reasonCode = Result.getReasonCode(result);
			if (Result.isNack(result)) {
				if (reasonCode != 16 &&
						reasonCode != 19 &&
						reasonCode != 18 &&
						reasonCode != 24 &&
						reasonCode != 21) {
					Log.warn("Unknown nack reason code " + reasonCode + " received in packageDataDeliveryNotification");
				}
				switch (reasonCode) {
				case 19: {
					UiBridge.refreshIds(new int[] {
							256,
							128 });
					ServiceException serviceException = new ServiceException(ResultCode.CODE_107);
					UiBridge.showNotice(4096, StringUtils.describeError(serviceException, null));
					break;
				}
				default:
					break;
				}

				// try a limited number of times before posting a notice
				if (retryCount < maxRetries) {
					retryCount++;
					return;
				}
				// send fail notice
				UiBridge.refreshIds(new int[] {
						256,
						128 });

				ServiceException serviceException = new ServiceException(ResultCode.CODE_106);
				UiBridge.showNotice(4096, StringUtils.describeError(serviceException, null));
				retryCount = -1;
				return;
			}
		}
		Log.debug("SEND SUCCESSFUL");
		retryCount = -1;
	}

	@Override
	public final Result getStatus() {
		return Result.SUCCESS;
	}

	public final void dataDeliveryPending(Object transactionId) {
		Log.info("[MDS.dataDeliveryPending] token = " + transactionId);
	}


	/**
	 * Folder deletion always reports DELETE_UNSUPPORTED.
	 */
	public final Result deleteFolder(final FixedTypeMessage idFolder) {
		Log.warn("TODO [MDS.deleteFolder] " + idFolder);
		return Result.DELETE_UNSUPPORTED;
	}

	/**
	 * Removes the mail from the given folder and also deletes its header record, but leaves the
	 * map item alone. deleteMailLocal catches nothing, so exceptions from its store calls become
	 * FAILED here.
	 */
	public final Result deleteItem(FixedTypeMessage folder, Value id) {
		IntWrapper fWrap = (IntWrapper) folder;
		int folderI = fWrap.value;
		int localId = ((ItemIdentifier) id).getIntId();
		Log.info("[MDS.deleteItem] folder = " + folderI + " native id " + localId);

		try {
			deleteMailLocal(folderI, localId, false, true);
		} catch (Exception e) {
			Log.error("[MDS.deleteItem] returning Z7_E_FAIL", e);
			return Result.FAILED;
		}
		return Result.SUCCESS;
	}

	public final Result getItemStatus() {
		return Result.SUCCESS;
	}

	public final Result getFolderStatus() {
		return Result.SUCCESS;
	}

	public final Result getItemTemplate(FixedTypeMessage folder, Value id) {
		IntWrapper fWrap = (IntWrapper) folder;
		int folderI = fWrap.value;
		Log.warn("TODO [MDS.getItem, template] folder = " + folderName(folderI) + " item id " + id);
		return Result.SUCCESS;
	}

	/**
	 * Resolves the sync id to a header and the header to its body in store 3; NOT_FOUND when
	 * either read gives null.
	 */
	public final Result getItem(FixedTypeMessage folder, Value id, Record[] retData) {
		IntWrapper fWrap = (IntWrapper) folder;
		int folderI = fWrap.value;
		Log.debug("[MDS.getItem] folder = " + folderName(folderI) + " item id " + id);

		ItemIdentifier ident = (ItemIdentifier) id;
		MailHeader m = getHeaderById(ident.getIntId());
		if (m != null) {
			MailMessage mail = getMailFromFolder(m.mailId, m.folderId);
			if (mail != null) {
				Log.debug("[MDS.getItem] found mail, summary = "
						+ " [sub]=" + mail.getString(1054721, null)
						+ " [sender]=" + mail.get2(1054725)
						+ " [imprtance]=" + mail.getString(1054732, null) + " [date]="
						+ mail.getDate(1054723) + " [unread]="
						+ mail.getBoolean(1054724, true));
				mail.getAttachments();
				retData[0] = mail;
				return Result.SUCCESS;
			}
		}
		return Result.NOT_FOUND;
	}

	public final Result getItemWithSummary(FixedTypeMessage folder, Value id, Record[] retData, Record summary) {
		return getItemTemplate(folder, id);
	}

	/**
	 * The folder id handed out is the requested type wrapped in an IntWrapper; getFolderNativeId
	 * unwraps it again.
	 */
	public final Result newFolderId(int type, FixedTypeMessage[] folderId) {
		folderId[0] = new IntWrapper(type);
		return Result.SUCCESS;
	}

	/**
	 * A null folder returns NOT_FOUND and leaves nativeId untouched.
	 */
	public final Result getFolderNativeId(FixedTypeMessage folderId, int[] nativeId) {
		if (folderId == null) {
			return Result.NOT_FOUND;
		}
		IntWrapper wrap = (IntWrapper) folderId;
		nativeId[0] = wrap.value;
		return Result.SUCCESS;
	}


	/**
	 * folderId is the folder the item was sent from. Header and body are loaded before the result
	 * is checked, and error code 5 returns false with nothing changed. Folder 2 items move to
	 * folder 5 as read with the read receipt handled on SUCCESS or NOT_ALLOWED, are registered
	 * with RetryPolicy on PARTIAL, and otherwise move to folder 4 as unread with a send-failed
	 * notice unless the account is busy. Moves save the new copy first and delete the old item and
	 * its map item only after that succeeds.
	 */
	public final synchronized boolean itemDataDeliveryNotification(FixedTypeMessage folderId, Value localId, ChangeItem type, Result result) {
		Log.info("[MDS.itemDataDeliveryNotification] Z7Result: 0x" + result + " error?" + Result.isError(result));
		int msgType = ((IntWrapper) folderId).value;
		MailHeader h = getHeaderById(((ItemIdentifier) localId).getIntId());
		MailMessage mail = getMailFromFolder(h.mailId, h.folderId);
		if (Result.isError(result) && Result.getErrorCode(result) == 5) {
			return false;
		}

		if (mail == null) {
			Log.error("Mail not found for data delivery notification");
		}
		else {
			if (msgType == 2) { // item from the outbox
				boolean shouldMove = false;
				if (Result.NOT_ALLOWED.equals(result) || Result.SUCCESS.equals(result)) { // move
																							// to
																							// sentbox
					shouldMove = true;
					h.folderId = 5;
					mail.setUnread(false);
					h.unread = false;

					mail.put(1051673, new Integer(5));

					mail.setReadReceiptHandled(true);
				}
				else if (Result.PARTIAL.equals(result)) {
					RetryPolicy.register(h.toItemId(), account);
				}
				else if (!account.isBusy()) {
					shouldMove = true;
					h.folderId = 4;
					mail.setUnread(true);
					h.unread = true;
					Log.debug("RECIPIENT:" + mail.getRecipientOfType(0, 0));
					mail.put(1051673, new Integer(4));
					UiBridge.refreshIds(new int[] {
							256,
							128 });
					UiBridge.showNotice(4096, Strings.SEND_FAILED_TITLE + ". " + Strings.SEND_FAILED_DETAIL);
				}

				if (shouldMove) {
					boolean saved = false;
					try {
						// h.folderId has just been changed from 2, so saveNewMail takes the
						// saveMail path and the copy gets a fresh header instead of another send.
						saved = this.saveNewMail(h, mail);
					}catch (Exception e) {
						Log.error("Failed to delete mail from Outbox " + localId);
					}
					if (saved) {
						this.deleteItem(folderId, localId); // no callbacks to sync
															// layer for move
						PendingChange mapItem = this.findMapItem(localId);
						deleteMapItem(mapItem.getIndex());
					}
				}

			}
			else {
				// For other folders, a non-permanent error moves mail still in folder 2 to folder
				// 4 as unread when the account is not busy; NOT_ALLOWED deletes the item; other
				// errors are only logged.
				if (Result.isError(result) && !Result.isPermanent(result)) {
					if (!account.isBusy() && h.folderId == 2) {
						h.folderId = 4;
						mail.setUnread(true);
						h.unread = true;
						Log.debug("RECIPIENT:" + mail.getRecipientOfType(0, 0));
						mail.put(1051673, new Integer(4));
						UiBridge.refreshIds(new int[] {
								256,
								128 });
						UiBridge.showNotice(4096, Strings.SEND_FAILED_TITLE + ". " + Strings.SEND_FAILED_DETAIL);
						if (this.saveNewMail(h, mail)) {
							this.deleteItem(folderId, localId); // no
																// callbacks
																// to sync
																// layer for
																// move
						}
					}
					Log.error(result
							+ " -- Error, received a permanent error for new outbound message "
							+ ".  We need handling for this case and should move back to Drafts, etc.");
				}
				else if (result.equals(Result.NOT_ALLOWED)) {
					this.deleteItem(folderId, localId); // no callback handling
														// to sync layer
				}
				else if (Result.isError(result)) {
					Log.error("Received error code: 0x " + result
							+ " from connector.  There is no recoverable action so removing change and ignoring error");
				}
			}
		}
		return true;
	}

	public final Result mergeEntries(Record primaryEntry, Record secondaryEntry) {
		Log.warn("TODO [MDS.mergeEntries] primary = " + primaryEntry + " secondary " + secondaryEntry);
		return Result.SUCCESS;
	}

	public final Result processReceivedItemResponse(FixedTypeMessage folderId, Value localId) {
		Log.warn("TODO [MDS.processReceivedItemResponse] folder = " + folderId + " item id " + localId);
		return Result.SUCCESS;
	}

	/**
	 * Deletes mail older than setting 1 days in every folder, skipping dirty headers. The day
	 * count is multiplied as a long: 30 days gives 30 × 86,400,000 = 2,592,000,000 ms, more than
	 * an int holds. Each mail is removed from the account entry for contentId and then deleted
	 * locally. j stays put after a successful delete because the next timestamp moves into slot j,
	 * and advances on failure or when the mail is kept.
	 */
	public final Result pruneOldMessages() {
		Integer maxAgeInDays = (Integer) account.serviceHandler.getSetting((short) 256, 0, 1);
		final long oldestAllowedTimestamp = System.currentTimeMillis() - ((long) maxAgeInDays.intValue() * 24 * 60 * 60 * 1000);
		Log.info("PRUNING OLD MESSAGES, max age: " + maxAgeInDays + " days. Folders: " + (folders.size()));
		Folder folder;
		int removedMsgs = 0;
		for (int i = 0; i < folders.size(); i++) {
			folder = (Folder) folders.valueAt(i);
			Log.info("CHECKING OLD MAIL:" + folder.getName() + " " + folder.timestamps.size());
			for (int j = 0; j < folder.timestamps.size();) {
				long timestamp = ((Long) folder.timestamps.elementAt(j)).longValue();
				if (timestamp < oldestAllowedTimestamp) {
					// i serves both as the loop position and as the folder position getHeaderAt
					// expects, since both index the same folders map.
					MailHeader header = getHeaderAt(j, i);
					if (!header.dirty) {
						try {
							final ItemIdentifier id = new ItemIdentifier(header.localId, header.folderId, -1, (short) 256);
							IntWrapper folderIndex = new IntWrapper(header.folderId);
							account.getEntry(this.contentId).remove(folderIndex, id);
							deleteMailLocal(header.folderId, header.localId, true, false);
							removedMsgs++;
						} catch (Exception e) {
							e.printStackTrace();
							j++;
						}

					}
					else {
						j++;
					}
				}
				else {
					j++;
				}

			}
		}
		Log.info("Removed " + removedMsgs + " old messages");
		return Result.SUCCESS;
	}

	public final Result refreshAll() {
		Log.warn("TODO [MDS.refreshAllRequested]");
		return null;
	}

	/**
	 * Empties each folder's timestamps, messageIds, pending list and count and saves it, then
	 * deletes the header and body stores. Folder records in store 1 survive, so createStores can
	 * reload them. The sync id reset comes last, and its failure returns FAILED after local mail
	 * is already gone.
	 */
	public final Result resetData() {
		Log.debug("MDS.resetData");

		Folder folder;
		for (int i = 0; i < folders.size(); i++) {
			folder = (Folder) folders.valueAt(i);
			folder.timestamps.removeAllElements();
			folder.messageIds.removeAllElements();
			folder.pending.removeAllElements();
			folder.count = 0;
			saveFolder(folder);
		}

		deleteStores();
		createStores(); // re-create record stores since we deleted them..
		try {
			storeContext.resetSyncId(true);
		} catch (Exception e) {
			Log.error("[MDS.resetdata] returning Z7_E_FAIL", e);
			return Result.FAILED;
		}
		return Result.SUCCESS;
	}

	/**
	 * The finally makes the body store deletion run even when deleting the header store throws; an
	 * exception from either is then logged.
	 */
	private synchronized void deleteStores() {
		try {
			Log.debug("[MDS] about to delete header and message stores");
			try {
				Persistence.deleteStore(2, super.idBase);
				Log.debug("[MDS] deleted header store");
			}finally {
				Persistence.deleteStore(3, super.idBase);
				Log.debug("[MDS] deleted message store");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.error("[MDS] FAILED to delete a record store", e);
		}
	}

	/**
	 * Unlike resetData this also deletes folder store 1 and clears stopped, so the next stop()
	 * seeds the default folders again.
	 */
	@Override
	final Result flushState() {
		Log.debug("MDS.deleteDataStore");
		deleteStores();
		folders.clear();
		Persistence.deleteStore(1, super.idBase);
		stopped = false;
		return Result.SUCCESS;
	}

	public final Result getStoreResult() {
		Log.warn("TODO [MDS.checkForUpdatesRequested]");
		return null;
	}

	public final Result updateFolder() {
		Log.warn("TODO [MDS.updateFolder]");
		return null;
	}

	/**
	 * Only the incoming unread flag is applied. When the record is valid and its flag differs from
	 * the header, the folder's unread count and the account feature list follow it, the folder is
	 * saved, the stored body is merged with the incoming fields and rewritten, and the header is
	 * rewritten. retId echoes the key and retChange carries the flags, with none set when nothing
	 * changed. A failed body write shows a storage-full notice and returns FAILED after the folder
	 * count was already saved.
	 */
	public final Result updateItemData(FixedTypeMessage folder, Value key, Record data, Value[] retId, Persistable[] retChange) {
		IntWrapper fWrap = (IntWrapper) folder;

		int folderI = fWrap.value;
		int localId = ((ItemIdentifier) key).getIntId();

		Log.info("[MDS.updateItem] folder = " + folderI + " native id " + localId + " item data ");
		Log.debug("UPDATE UPDATE UPDATE");
		retId[0] = key;
		MailMessage item = new MailMessage(data);
		MailHeader header = getHeaderById(localId);
		Folder stub = (Folder) folders.get2(folderI);
		findMapItem(key);
		FlagUpdate flags = new FlagUpdate();
		boolean newAttribute = false;
		if (item.isValid() && item.isUnread() != header.unread) {
			flags.setUnread(item.isUnread());
			header.unread = item.isUnread();
			if (header.unread) {
				stub.incrementUnread();
				account.addFeature(folderI, localId);
			}
			else {
				stub.decrementUnread();
				account.removeFeature(folderI, localId);
			}
			saveFolder(stub);
			newAttribute = true;
		}

		if (newAttribute) {
			try {

				MailMessage mail = (MailMessage) Persistence.readRecord(3, super.idBase, header.mailId);
				mail.putAll(item);
				boolean succ = storeMailData(header, mail);
				if (succ == false) { // out of store space
					UiBridge.showNotice(8192, Strings.ERROR_STORAGE_FULL);
					return Result.FAILED;
				}
				else {
					updateHeaderRecord(header);
					notifyChange(account, header);
				}
			} catch (Exception e) {
				Log.warn("Received UPDATE failed persisting", e);
				return Result.FAILED;
			}
		}
		retChange[0] = flags;
		return Result.SUCCESS;
	}

	public final Result updateItem(FixedTypeMessage folder, Value key, Record data, Value[] retId, Persistable[] retChange) {
		return this.updateItemData(folder, key, data, retId, retChange);
	}

	/**
	 * Returns null when the header has no map item, because the lookup's result is not checked and
	 * the slot stays null.
	 */
	public final synchronized PendingChange getSyncItem(MailHeader header) {
		ItemIdentifier ident = header.toItemId();
		PendingChange[] items = new PendingChange[1];
		getMapItemByIdentifier(ident, items);
		return items[0];
	}

	/**
	 * Tells the folder view singleton which header changed, by its folder and identifier; saves,
	 * flag updates and local deletes all end here.
	 */
	private static void notifyChange(final Account account, final MailHeader header) {
		final short folderId = header.folderId;
		final ItemIdentifier messageID = header.toItemId();
		// Notify of the change in data
		EmailFolderView.getInstance().onHeadersChanged(account, folderId, messageID, true);
	}

	/**
	 * Builds a bare message carrying only the folder id, type 101 and zero flags, status and size;
	 * callers fill in the rest.
	 */
	public static MailMessage createMailFromHeader(final MailHeader header) {
		ChangeItem data = new ChangeItem();

		data.setFolderId(header.folderId);
		data.setType((short) 101);
		data.setFlags((short) 0);
		data.setStatus((short) 0);
		data.setSize(0);

		MailMessage mail = new MailMessage(data);
		return mail;
	}

	/**
	 * Builds an unsaved message from a composed header and strings. A replyId other than -1 links
	 * it to the original with action 3. The to, cc and bcc strings become recipients of types 0, 1
	 * and 2, and a non-empty replyTo is added as one more recipient. The mail is marked unread and
	 * dated header.date.
	 */
	public static MailMessage buildMail(MailHeader header, String body, String from, String to, String cc, String bcc, String replyTo, ObjectList attachments) {
		MailMessage mail = createMailFromHeader(header);
		mail.setSubject(header.subject);
		mail.setBody(body);
		if (header.replyId != -1) {
			mail.setOriginalMsgId(header.replyId);
			mail.setOriginalMsgAction(3);
		}
		MailAddressProps msgFrom = new MailAddressProps();
		msgFrom.setAddress(from);
		mail.setSender(msgFrom);

		addRecipients(mail, to, 0);
		addRecipients(mail, cc, 1);
		addRecipients(mail, bcc, 2);
		mail.setDeliveryTime(header.date);
		mail.setUnread(true);
		if (replyTo != null && replyTo.length() > 0) {
			// Add the "Reply-to" address.
			MailAddressProps replyToAddr = new MailAddressProps(1, replyTo, "", 1);
			Log.info("Setting Reply-to address:" + replyToAddr);
			mail.addRecipient(replyToAddr);
		}

		if (attachments != null) {
			mail.setAttachments(attachments);
		}

		return mail;
	}

	public static boolean isValidAddressList(String list) {
		if (list.length() == 0) {
			return true;
		}
		boolean found = false;
		DelimitedTokenizer tokens = new DelimitedTokenizer(list, ";, ");

		while (tokens.hasMoreTokens()) {
			String to = tokens.nextToken().trim();
			if (to.length() != 0) {
				found = true;
				if (DateUtil.isValidEmail(to) == false) {
					return false;
				}
			}
		}
		return found;
	}

	/**
	 * Uses the same separators as isValidAddressList but does not validate; blank tokens are
	 * skipped and each address is added with the given type.
	 */
	private static void addRecipients(MailMessage message, String addrList, int type) {
		if (addrList == null || addrList.length() == 0) {
			return;
		}
		DelimitedTokenizer tokens = new DelimitedTokenizer(addrList, ";, ");

		while (tokens.hasMoreTokens()) {
			MailAddressProps to = new MailAddressProps();
			to.setAddress(tokens.nextToken().trim());
			if (to.getAddress().length() != 0) {
				message.setRecipientOfType(type, to);
			}
		}
	}

	/**
	 * Events for other categories are ignored, and of the results only FAILED passes the check.
	 * The mail behind the failed upload is found through the account's 256 entry, saved again in
	 * folder 4 as unread, and only after that save succeeds is the old copy deleted locally,
	 * keeping its map item.
	 */
	public final void onEvent(Result rslt, int categoryId, ItemIdentifier id, int chunkIndex, int totalChunks) {
		int i = categoryId;

		if (i != super.idBase) { // This event was not meant for us
			return;
		}

		Log.info("SD[MDS] DataTransferNotification");

		if (rslt != Result.SUCCESS && rslt != Result.CANCELLED && rslt != Result.PENDING && rslt == Result.FAILED) {
			PendingChange mapItem = account.getEntry(256).getSyncStore().findMapItem(id);
			if (mapItem != null) {
				final MailHeader mailHeader = getHeaderFromSyncItem(mapItem);
				synchronized (this) {
					try {
						// Move mail with the failed upload to drafts
						Log.info("Moving mail with failed upload to drafts");
						MailMessage mail = getMailFromFolder(mailHeader.mailId, mailHeader.folderId);
						if (mail == null) {
							Log.error("Moving mail with failed upload to drafts failed due to mail not found");
							return;
						}
						mail.put(1051673, new Integer(4));

						// Captured before folderId becomes 4, because the old copy must be deleted
						// from the folder it was uploaded from, under its old header id.
						final int assignedId = mailHeader.localId;
						final short uploadedFromFolderId = mailHeader.folderId;
						mailHeader.folderId = 4;
						mail.setUnread(true);
						mailHeader.unread = true;
						boolean saved = saveNewMail(mailHeader, mail);
						if (!saved) {
							Log.error("Attachment chunk upload failed, moving message back to drafts failed");
							return;
						}
						Log.debug("New mail saved in drafts");
						deleteMailLocal(uploadedFromFolderId, assignedId, false, false);
						Log.debug("Old mail deleted from outbox");
						Log.info("Moving to drafts done");
					} catch (Exception e) {
						Log.error("Attachment chunk upload failed, moving message back to drafts failed", e);
					}
				}
			}
			else {
				Log.warn("Message not found for chunkUploadFailed");
			}
		}
	}
	
	/**
	 * Store capacity from size2() less the number of folders; getFolders(false) reloads store 1
	 * only when the map is empty.
	 */
	public final int getFreeSlots() {
		return size2() - getFolders(false).size();
	}

	public final void deleteHeader(MailHeader header) { deleteMail(header); }
	public final MailMessage getMessage(int mailId, short folderId) { return getMailFromFolder(mailId, folderId); }
	public final IntObjectMap getFolder(boolean forceRebuild) { return getFolders(forceRebuild); }
	public final void updateFolder(Folder folder) { saveFolder(folder); }
	public final boolean saveMessage(MailHeader header, MailMessage data) { return storeMailData(header, data); }

	/** Records the header's read state (set by the caller) and logs it for the relay */
	public final void setHeaderRead(MailHeader header) { updateHeader(header, false); }

	/**
	 * unread is set before updateHeader so the flag sent to the sync layer is true.
	 */
	public final void markHeaderUnread(MailHeader header) {
		header.unread = true;
		updateHeader(header, false);
	}
	/**
	 * Reads a header by its store 2 id, not a message body.
	 */
	public final MailHeader getItem(int headerId) { return getHeaderById(headerId); }
	public final boolean applyCommand(MailHeader header, short folderId) { return moveToFolder(header, folderId); }

	/** Reads the folders again from their record store */
	public final void refresh() { getFolders(true); }

	public final void updateHeader(MailHeader header) { updateHeader(header, false); }

	/** Takes a draft that has just been sent (its copy is in the outbox) out of the drafts folder */
	public final void updateDraft(MailHeader header) { deleteMail(header); }
}
