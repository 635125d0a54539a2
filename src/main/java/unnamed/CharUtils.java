package unnamed;

/**
 * Folder record (DataSerializer type 18): the fields of a mail folder as synced, by key.
 * Folder extends it with the local index of the folder's mails.
 */
public class CharUtils extends Record {
	/** Key of the folder's display name */
	public static final int KEY_NAME = 1051669;

	public CharUtils(int size) {
		super(size);
	}

	public CharUtils(IntObjectMap fields) {
		super(fields);
	}

	public final String getName() {
		return getString(KEY_NAME, "");
	}

	public final void setName(String name) {
		setField(KEY_NAME, name);
	}

	/** @return true if the id is a folder id; folder ids are one byte wide on the wire (IntWrapper) */
	public static boolean isFolderId(int id) {
		return id >= 0 && id <= 0xFF;
	}
}
