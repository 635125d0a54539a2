package unnamed;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Record-store facade. A store is named by its kind (1 folders, 2 mail headers, 3 mail bodies, 4 sync map,
 * 5 sync log, 6 pending transactions, 8 settings, 11 old reminders, 12 calendar index, 13 calendar events)
 * and the id base of its owner (0 for the application, the account otherwise). The static methods find
 * the store for (store, idBase) and read, write or delete the object with the given record id in it; the
 * objects are kept in DataSerializer form. The concrete store is PooledRecordStore, created by the core
 * (CoreClient.openStore); a store registers itself here when it is constructed.
 */
public abstract class Persistence {

	/** Stores known so far, by store name */
	private static final Hashtable knownStores = new Hashtable();

	/** Name of this store */
	protected String storeName;

	/** Time of the last use of this store, 0 while closed */
	protected long lastUsed;

	/** true after the store was cleared or deleted, until it is resumed */
	private boolean closed;

	protected Persistence(int applicationID, int storeVersion) {
		storeName = buildStoreName(applicationID, storeVersion);
		synchronized (knownStores) {
			knownStores.put(storeName, this);
		}
	}

	/**
	 * @return the name of the store (store, idBase); the record store pieces add their index in front of it
	 */
	public static String buildStoreName(int applicationID, int storeVersion) {
		return new StringBuffer().append('_').append(applicationID).append('_').append(storeVersion).toString();
	}

	// ---- implemented by the concrete store

	/** Closes the record store pieces */
	abstract void close();

	/** Deletes all records of the store */
	public abstract void destroy();

	/**
	 * Writes a record
	 * @param id record id, or -1 for a new record
	 * @param serializableObj byte[], ByteArrayStream or an object DataSerializer writes
	 * @return the record id
	 */
	abstract int setRecord2(int id, Object serializableObj);

	/** @return the bytes of a record, or null */
	public abstract byte[] getRecord2(int id);

	abstract boolean removeRecord(int id);

	public abstract boolean isEmpty();

	public abstract int[] getRecordIDs();

	public abstract int getNextId();

	abstract int getSizeAvailable2();

	/** @return the id of a new empty record */
	public abstract int reserveNextId();

	// ---- the store of (store, idBase)

	public static Persistence getStore(int store, int idBase) {
		Persistence p;
		synchronized (knownStores) {
			p = (Persistence) knownStores.get(buildStoreName(store, idBase));
		}
		if (p == null) {
			p = CoreClient.getInstance().openStore(store, idBase);
		}
		return p;
	}

	public static Persistence openStore(int store, int idBase) {
		return getStore(store, idBase);
	}

	public static Persistence open(int store, int idBase) {
		return getStore(store, idBase);
	}

	public static Persistence getRecordStore(int store, int idBase) {
		return getStore(store, idBase);
	}

	public static Persistence getInfo(int store, int idBase) {
		return getStore(store, idBase);
	}

	/** The application's own store of a kind (id base 0) */
	public static Persistence openStore(int store) {
		return getStore(store, 0);
	}

	/** @return true if the application's store of that kind exists on the device */
	public static boolean hasStore(int store) {
		return PooledRecordStore.storeExists(store, 0);
	}

	// ---- records

	public static Object load(int store, int idBase, int id) throws IOException {
		byte[] data = getStore(store, idBase).getRecord2(id);
		if (data == null || data.length == 0) {
			return null;
		}
		return DataSerializer.fromBytes(data);
	}

	public static Object read(int store, int idBase, int id) throws IOException {
		return load(store, idBase, id);
	}

	public static Object loadRecord(int store, int idBase, int id) throws IOException {
		return load(store, idBase, id);
	}

	public static Object readRecord(int store, int idBase, int id) throws IOException {
		return load(store, idBase, id);
	}

	/**
	 * @param id record id, -1 for a new record
	 * @return the record id written
	 */
	public static int save(int store, int idBase, int id, Object obj) {
		return getStore(store, idBase).setRecord2(id, obj);
	}

	public static int write(int store, int idBase, int id, Object obj) {
		return save(store, idBase, id, obj);
	}

	public static int saveRecord(int store, int idBase, int id, Object obj) {
		return save(store, idBase, id, obj);
	}

	public static int writeRecord(int store, int idBase, int id, Object obj) {
		return save(store, idBase, id, obj);
	}

	public static int addRecord(int store, int idBase, int id, Object obj) {
		return save(store, idBase, id, obj);
	}

	public static int insert(int store, int idBase, int id, Object obj) {
		return save(store, idBase, id, obj);
	}

	public static boolean delete(int store, int idBase, int id) {
		return getStore(store, idBase).removeRecord(id);
	}

	public static boolean deleteRecord(int store, int idBase, int id) {
		return delete(store, idBase, id);
	}

	/** @return the id of a new record */
	public static int nextId(int store, int idBase) {
		return getStore(store, idBase).reserveNextId();
	}

	public static int countRecords(int store, int idBase) {
		return getStore(store, idBase).getRecordIDs().length;
	}

	/** Deletes all records of the store */
	public static void deleteStore(int store, int idBase) {
		getStore(store, idBase).deleteStore();
	}

	public static void deleteAll(int store, int idBase) {
		deleteStore(store, idBase);
	}

	public static void clearRecords(int store, int idBase) {
		deleteStore(store, idBase);
	}

	// ---- one store

	public final int[] listRecordIds() {
		return getRecordIDs();
	}

	public final int[] listIds() {
		return getRecordIDs();
	}

	public final int[] getRecordIds() {
		return getRecordIDs();
	}

	public final byte[] readRecord(int id) {
		return getRecord2(id);
	}

	public final byte[] getRecord(int id) {
		return getRecord2(id);
	}

	/** Deletes all records; the store stays closed until it is resumed */
	public final void deleteStore() {
		destroy();
		closed = true;
	}

	public final void clear() {
		deleteStore();
	}

	public final void resume() {
		closed = false;
	}

	public final boolean isClosed() {
		return closed;
	}

	/** @return true if the store holds nothing of an earlier version, so its index starts from scratch */
	public final boolean isMigrated() {
		return isEmpty();
	}

	public final int getFreeSpace() {
		return getSizeAvailable2();
	}
}
