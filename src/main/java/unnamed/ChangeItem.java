package unnamed;

/**
 * One change of a sync package (DataSerializer type 3): item id, parent folder id, change numbers,
 * item type (1 folder, 101 PIM item), change type (1 add, 2 update, 3 delete, 4 item request,
 * 5 item response, 6 prune, 7 status, 8 result) and the item's data. Only the item id key (1051649) and
 * the folder id key (1051673, also read from mail items) show in the code; the other key numbers are the
 * client's own choice, and the replacement relay uses these constants.
 */
public class ChangeItem extends IntObjectMap {
	public static final int KEY_ITEM_ID = 1051649;
	public static final int KEY_PARENT_ID = 1051651;
	public static final int KEY_CHANGE_NUMBER = 1051652;
	public static final int KEY_LAST_CHANGE_NUMBER = 1051653;
	public static final int KEY_ITEM_TYPE = 1051654;
	public static final int KEY_CHANGE_TYPE = 1051655;
	public static final int KEY_ITEM_DATA = 1051656;
	public static final int KEY_FLAGS = 1051662;
	public static final int KEY_TAG = 1051664;
	public static final int KEY_ATTRIBUTES = 1051666;
	public static final int KEY_FOLDER_ID = 1051673;
	public static final int KEY_STATUS = 1051667;
	public static final int KEY_SIZE = 1051668;

	public ChangeItem() {
		super();
	}

	public ChangeItem(int size) {
		super(size);
	}

	public ChangeItem(IntObjectMap fields) {
		super(fields);
	}

	public ChangeItem(int parentId, int itemId, short changeNumber, short lastChangeNumber, short itemType) {
		super();
		setParentId(parentId);
		setItemId(itemId);
		setChangeNumber(changeNumber);
		setLastChangeNumber(lastChangeNumber);
		put(KEY_ITEM_TYPE, new Short(itemType));
	}

	public final int getItemId() {
		return getInt(KEY_ITEM_ID, -1);
	}

	public final void setItemId(int id) {
		put(KEY_ITEM_ID, new Integer(id));
	}

	public final int getParentId() {
		return getInt(KEY_PARENT_ID, -1);
	}

	public final int getParentRef() {
		return getParentId();
	}

	public final void setParentId(int id) {
		put(KEY_PARENT_ID, new Integer(id));
	}

	public final short getChangeNumber() {
		return getShort(KEY_CHANGE_NUMBER, (short) 0);
	}

	public final void setChangeNumber(short n) {
		put(KEY_CHANGE_NUMBER, new Short(n));
	}

	public final short getLastChangeNumber() {
		return getShort(KEY_LAST_CHANGE_NUMBER, (short) 0);
	}

	public final void setLastChangeNumber(short n) {
		put(KEY_LAST_CHANGE_NUMBER, new Short(n));
	}

	public final short getLocalChangeCount() {
		return getChangeNumber();
	}

	public final short getRemoteChangeCount() {
		return getLastChangeNumber();
	}

	public final short getItemType() {
		return getShort(KEY_ITEM_TYPE, (short) 0);
	}

	public final short getDataType() {
		return getItemType();
	}

	public final int getChangeType() {
		return getShort(KEY_CHANGE_TYPE, (short) 0);
	}

	public final void setChangeType(int type) {
		put(KEY_CHANGE_TYPE, new Short((short) type));
	}

	public final int getType() {
		return getChangeType();
	}

	public final void setType(int type) {
		setChangeType(type);
	}

	public final Record getItemData() {
		Object data = get(KEY_ITEM_DATA);
		return data == null || data instanceof Record ? (Record) data : new Record((IntObjectMap) data);
	}

	public final void setItemData(Record data) {
		if (data == null) {
			remove(KEY_ITEM_DATA);
		} else {
			put(KEY_ITEM_DATA, data);
		}
	}

	public final Record getData() {
		return getItemData();
	}

	public final void setData(Record data) {
		setItemData(data);
	}

	public final short getFlags() {
		return getShort(KEY_FLAGS, (short) 0);
	}

	public final void setFlags(short flags) {
		put(KEY_FLAGS, new Short(flags));
	}

	/** Sets a flag bit (1 = search duplicate, 2/4 merge direction) */
	public final void markFlag(int flag) {
		setFlags((short) (getFlags() | flag));
	}

	public final boolean hasTag() {
		return containsKey(KEY_TAG);
	}

	public final String getTag() {
		return getString(KEY_TAG, null);
	}

	public final void setTag(String tag) {
		put(KEY_TAG, tag);
	}

	public final IntObjectMap getAttributes() {
		return getMap(KEY_ATTRIBUTES);
	}

	public final void setAttributes(IntObjectMap attributes) {
		if (attributes == null) {
			remove(KEY_ATTRIBUTES);
		} else {
			put(KEY_ATTRIBUTES, attributes);
		}
	}

	public final int getFolderId() {
		return getShort(KEY_FOLDER_ID, (short) -1);
	}

	public final void setFolderId(short id) {
		put(KEY_FOLDER_ID, new Short(id));
	}

	public final short getStatus() {
		return getShort(KEY_STATUS, (short) 0);
	}

	public final void setStatus(short status) {
		put(KEY_STATUS, new Short(status));
	}

	public final void setSize(int size) {
		put(KEY_SIZE, new Integer(size));
	}

	public final int getEntryId() {
		return getItemId();
	}

	public final int getChangeKind() {
		return getChangeType();
	}

	/** @return a copy of the fields as a plain map */
	public final Object toMap() {
		return new IntObjectMap(this);
	}

	/** @return the item type to keep with the sync map item, 1 (folder) unless the change gives one */
	public final short toSyncBytes() {
		return getShort(KEY_ITEM_TYPE, (short) 1);
	}

	/**
	 * Checks the types of the fields as received
	 * @param state connection state of the content handler
	 */
	public boolean validate(ShortHolder state) {
		if (!(get(KEY_ITEM_ID) instanceof Integer)) {
			Log.warn("get(Z7Constants.Z7_KEY_SYNC_ITEM_ID) is invalid type");
			return false;
		}
		if (get(KEY_PARENT_ID) != null && !(get(KEY_PARENT_ID) instanceof Integer)) {
			Log.warn("get(Z7Constants.Z7_KEY_SYNC_PARENT_ID) is invalid type");
			return false;
		}
		if (get(KEY_CHANGE_TYPE) != null && !(get(KEY_CHANGE_TYPE) instanceof Short)) {
			Log.warn("get(Z7Constants.Z7_KEY_SYNC_CHANGE_TYPE) is invalid type");
			return false;
		}
		if (get(KEY_ITEM_DATA) != null && !(get(KEY_ITEM_DATA) instanceof IntObjectMap)) {
			Log.warn("get(Z7Constants.Z7_KEY_SYNC_ITEM_DATA) is invalid type");
			return false;
		}
		return true;
	}
}
