package unnamed;

import java.util.Date;

/**
 * Header of a stored mail (DataSerializer type 19), kept in the header store (2) of an account; the mail
 * itself (MailMessage) is in the mail store (3) under mailId. Folders index their headers by localId.
 */
public final class MailHeader {
	/** Record id of this header in the header store, -1 before it is saved */
	public int localId = -1;
	/** Record id of the mail in the mail store */
	public int mailId = -1;
	/** Folder of the mail (1 inbox, 2 outbox, 4 drafts, 5 sent, ...) */
	public short folderId;
	/** Server id of the mail */
	public int messageId = -1;
	/** Header id of the mail this one replies to or forwards, -1 if none */
	public int replyId = -1;
	/** 2 reply, 3 forward, 5 reply to all */
	public byte replyType;
	/** Sending state (1 draft, 2 sending, 6 moved) */
	public short state;
	public int referenceId;
	public short requestId;
	public Date date;
	public String subject = "";
	public String sender;
	public String toAddress;
	public String text;
	/** Kind of the meeting invitation the mail carries (its entry type: 0-2 request, 6 cancel, ...), -1 if none */
	public short importance = -1;
	/** Priority of the mail (5 normal, higher is more urgent) */
	public short priority = 5;
	public boolean unread;
	public boolean replied;
	public boolean forwarded;
	public boolean deleted;
	public boolean hasAttachments;
	public boolean signed;
	public boolean flagged;
	/** true while a local change is not yet synced */
	public boolean dirty;
	public boolean expanded;
	public boolean pendingDelete;
	public boolean truncated;

	public MailHeader(short folderId) {
		this.folderId = folderId;
		this.date = new Date();
	}

	/** The header of a reply to or a forward of h: a copy that refers to h (the caller sets the folder and replyType) */
	public MailHeader(MailHeader h) {
		localId = -1;
		mailId = -1;
		folderId = h.folderId;
		messageId = h.messageId;
		replyId = h.localId;
		replyType = h.replyType;
		state = h.state;
		referenceId = h.referenceId;
		requestId = h.requestId;
		date = h.date;
		subject = h.subject;
		sender = h.sender;
		toAddress = h.toAddress;
		text = h.text;
		importance = h.importance;
		priority = h.priority;
		unread = h.unread;
		replied = h.replied;
		forwarded = h.forwarded;
		deleted = h.deleted;
		hasAttachments = h.hasAttachments;
		signed = h.signed;
		flagged = h.flagged;
		dirty = h.dirty;
	}

	/**
	 * Header of a mail that was saved in the mail store
	 * @param mailId record id of the mail
	 * @param localId record id of the header, -1 if not saved yet
	 */
	public MailHeader(MailMessage mail, int mailId, int localId) {
		this.mailId = mailId;
		this.localId = localId;
		this.folderId = (short) mail.getInt(ChangeItem.KEY_FOLDER_ID, -1);
		this.date = mail.getDeliveryTime();
		this.subject = mail.getSubject();
		this.sender = mail.hasSender() ? mail.getSender().getAddress() : null;
		this.importance = mail.containsKey(1054745) ? (short) mail.getMap(1054745).getInt(1055764, 0) : -1;
		this.priority = mail.getImportance();
		this.unread = mail.isUnread();
		this.replyId = mail.containsKey(1054733) ? mail.getOriginalMsgId() : -1;
		this.replyType = (byte) mail.getOriginalMsgAction();
		this.hasAttachments = mail.getAttachments() != null;
		this.dirty = true;
	}

	/** The header as read from the header store */
	public MailHeader(short folderId, int localId, int mailId, boolean replied, int messageId, short state,
			boolean unread, short importance, String subject, String sender, Date date, boolean forwarded,
			byte replyType, boolean signed, int replyId) {
		this.folderId = folderId;
		this.localId = localId;
		this.mailId = mailId;
		this.replied = replied;
		this.messageId = messageId;
		this.state = state;
		this.unread = unread;
		this.importance = importance;
		this.subject = subject;
		this.sender = sender;
		this.date = date;
		this.forwarded = forwarded;
		this.replyType = replyType;
		this.signed = signed;
		this.replyId = replyId;
	}

	/** @return the sync identifier of the mail */
	public final ItemIdentifier toItemId() {
		return new ItemIdentifier(localId, folderId, -1, (short) 256);
	}
}
