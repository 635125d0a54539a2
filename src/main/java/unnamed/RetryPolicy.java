package unnamed;

import java.util.Hashtable;

/**
 * Retry bookkeeping for uploads: how often a content of an account has been retried, and which
 * outgoing mails were delivered only in part.
 */
final class RetryPolicy {
	/** Most attempts at an upload before it is given up */
	static final int MAX_RETRIES = 3;

	/** Mail stores by id base, to find the item behind a sync id */
	private static final IntObjectMap stores = new IntObjectMap();
	/** Mails delivered only in part: ItemIdentifier -> Account */
	private static final Hashtable partial = new Hashtable();
	/** Attempts so far: "accountId/contentType" -> Integer */
	private static final Hashtable attempts = new Hashtable();

	private RetryPolicy() {
	}

	static synchronized void register(MailDataStore store) {
		stores.put(store.idBase, store);
	}

	/** The relay took the mail but not its files: each attachment from the phone is uploaded to its item */
	static synchronized void register(ItemIdentifier id, Account account) {
		Log.info("[RetryPolicy] partly sent: " + id + " account " + account.accountName);
		partial.put(id, account);
		MailDataStore store = account.getDataStore().getMailStore();
		MailHeader header = store.getHeaderById(id.getIntId());
		ObjectList files = store.getMessage(header.mailId, header.folderId).getAttachments();
		int[] uid = new int[1];
		account.getEntry(256).getSyncStore().findIndex(id, uid);
		for (int i = 0; files != null && i < files.size(); i++) {
			AttachmentSyncRecord file = new AttachmentSyncRecord((IntObjectMap) files.elementAt(i));
			String path = file.getString(1051705, null);
			if (path == null) {
				continue;
			}
			FileHandle fs = CoreClient.getInstance().openFile(path, 1);
			try {
				IntObjectMap token = new IntObjectMap();
				token.put(1051649, new Integer(uid[0]));
				token.put(1051665, file.getFileName());
				ChunkTransfer transfer = new ChunkTransfer(account.getNotifier().forType((short) 256), token);
				transfer.upload = id;
				transfer.taskToken = TaskScheduler.submitAttachmentUpload(transfer, account, i, fs.openInputStream(), (int) fs.getSize(), 0, 32768, null);
			} catch (Exception e) {
				Log.error("[RetryPolicy] upload of " + path + " failed", e);
			}
		}
	}

	static synchronized void removeEntry(int idBase, int contentId, int syncId) {
		SyncMapStore store = (SyncMapStore) stores.get(idBase);
		if (store == null) {
			return;
		}
		PendingChange[] item = new PendingChange[1];
		if (Result.isSuccess(store.getMapItemBySyncId(syncId, item)) && item[0].getContent() != null) {
			partial.remove(item[0].getContent());
		}
	}

	static synchronized boolean shouldRetry(int accountId, short contentType, int retries) {
		String key = accountId + "/" + contentType;
		Integer count = (Integer) attempts.get(key);
		int n = Math.max(count == null ? 0 : count.intValue(), retries) + 1;
		if (n > MAX_RETRIES) {
			attempts.remove(key);
			return false;
		}
		attempts.put(key, new Integer(n));
		return true;
	}

	static synchronized void reset() {
		partial.clear();
	}

	static synchronized void resetRetries() {
		attempts.clear();
	}
}
