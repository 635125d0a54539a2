package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Mail folder (DataSerializer type 20): the folder record plus its ids, display flags and the index of the
 * mail headers it holds (header record ids with their dates, newest first, and the unread count).
 */
public final class Folder extends CharUtils {
	/** Most mails a folder keeps when the account has no size setting */
	private static final int DEFAULT_MAX_SIZE = 100;

	/** Folder id (1 inbox, 2 outbox, 3 trash, 4 drafts, 5 sent, others from the server) */
	public short folderId;
	public short parentId;
	/** Record id of the folder in the folder store */
	public int localId;
	public boolean dirty;
	public boolean isDefault;
	public boolean subscribed;
	public boolean hidden;
	public short rank;
	/** Record ids of the headers, newest first */
	public final Vector messageIds = new Vector();
	/** Dates of the headers (Long), in the order of messageIds */
	public final Vector timestamps = new Vector();
	/** Record ids of headers whose change is not yet sent */
	public final Vector pending = new Vector();
	/** Unread mails */
	public int count;

	public Folder(int size) {
		super(size);
	}

	public Folder(int localId, short folderId, short parentId) {
		super(10);
		this.localId = localId;
		this.folderId = folderId;
		this.parentId = parentId;
	}

	/** Sets the ids in the order DataSerializer writes them: folder id, parent id, record id */
	public final void setIds(short folderId, short parentId, short localId) {
		this.folderId = folderId;
		this.parentId = parentId;
		this.localId = localId;
	}

	/** Writes the header index after the folder's fields */
	public final void writeExtra(DataOutputStream out) throws IOException {
		int n = messageIds.size();
		out.writeInt(n);
		for (int i = 0; i < n; i++) {
			out.writeInt(((Integer) messageIds.elementAt(i)).intValue());
			out.writeLong(((Long) timestamps.elementAt(i)).longValue());
		}
		n = pending.size();
		out.writeInt(n);
		for (int i = 0; i < n; i++) {
			out.writeInt(((Integer) pending.elementAt(i)).intValue());
		}
		out.writeInt(count);
	}

	public final void readExtra(DataInputStream in) throws IOException {
		messageIds.removeAllElements();
		timestamps.removeAllElements();
		pending.removeAllElements();
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			messageIds.addElement(new Integer(in.readInt()));
			timestamps.addElement(new Long(in.readLong()));
		}
		n = in.readInt();
		for (int i = 0; i < n; i++) {
			pending.addElement(new Integer(in.readInt()));
		}
		count = in.readInt();
	}

	/**
	 * Adds a header to the index, by date
	 * @param pending true if the header has a change not yet sent
	 */
	public final void addMessage(long date, int headerId, boolean pending) {
		int i = 0;
		int n = timestamps.size();
		while (i < n && ((Long) timestamps.elementAt(i)).longValue() >= date) {
			i++;
		}
		timestamps.insertElementAt(new Long(date), i);
		messageIds.insertElementAt(new Integer(headerId), i);
		if (pending) {
			this.pending.addElement(new Integer(headerId));
		}
	}

	public final void removeMessage(long date, int headerId, boolean pending) {
		int i = containsId(headerId);
		if (i != -1) {
			messageIds.removeElementAt(i);
			timestamps.removeElementAt(i);
		}
		this.pending.removeElement(new Integer(headerId));
	}

	/** @return the index of the header in the folder, or -1 */
	public final int containsId(int headerId) {
		return messageIds.indexOf(new Integer(headerId));
	}

	/** @return the header record id at that position, or -1 outside the folder */
	public final int getMailId(int index) {
		if (index < 0 || index >= messageIds.size()) {
			return -1;
		}
		return ((Integer) messageIds.elementAt(index)).intValue();
	}

	/** @return the header record id of the oldest mail, or -1 */
	public final int oldestId() {
		return messageIds.isEmpty() ? -1 : ((Integer) messageIds.lastElement()).intValue();
	}

	public final boolean isFull() {
		return messageIds.size() >= DEFAULT_MAX_SIZE;
	}

	/** @return true if a mail of that date is older than every mail of a full folder */
	public final boolean isExpired(long date) {
		return !timestamps.isEmpty() && date < ((Long) timestamps.lastElement()).longValue();
	}

	public final void incrementUnread() {
		count++;
	}

	public final void decrementUnread() {
		if (count > 0) {
			count--;
		}
	}
}
