package unnamed;

/**
 * Item data of a sync store (DataSerializer type 4): the fields of a mail, contact or calendar item by key.
 */
public class Record extends IntObjectMap {

	/** true while the item has local changes the server has not seen */
	private boolean dirty;

	public Record() {
		super();
	}

	public Record(int size) {
		super(size);
	}

	public Record(IntObjectMap fields) {
		super(fields);
	}

	public final Object getValue(int key) {
		return get(key);
	}

	/** Sets a field; a null value removes it */
	public final void setField(int key, Object value) {
		if (value == null) {
			remove(key);
		} else {
			put(key, value);
		}
	}

	/** @return true if the record holds any field */
	public final boolean hasData() {
		return !isEmpty();
	}

	/** @return true if the item's fields have been read in, not only its id */
	public final boolean isLoaded() {
		return !isEmpty();
	}

	/** Checks the types of the fields every item carries (the folder: a Short from the relay, an Integer as MailDataStore keeps mails); subclasses check their own */
	public boolean isValid() {
		Object folder = get(ChangeItem.KEY_FOLDER_ID);
		if (folder != null && !(folder instanceof Short) && !(folder instanceof Integer)) {
			Log.error("get(Z7Constants.Z7_KEY_SYNC_FOLDER_ID) is invalid type");
			return false;
		}
		return true;
	}

	/** @return true for a whole item as stored in a folder, false for a change of some of its fields */
	public final boolean isSubjectRequired() {
		return containsKey(ChangeItem.KEY_FOLDER_ID);
	}

	public final void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
}
