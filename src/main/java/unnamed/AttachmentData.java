package unnamed;

/**
 * Organizer of a meeting request, as carried in the calendar attribute of a meeting mail
 * (the same address keys as MailAddressProps).
 */
public final class AttachmentData extends IntObjectMap {

	public AttachmentData(IntObjectMap fields) {
		super(fields);
	}

	public final String getDisplayName() {
		return getString(1054741, null);
	}
}
