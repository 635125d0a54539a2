package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Persistence backed by RecordStore pieces ("extensions"). Opened stores are kept in a shared pool of limited size; the least recently used one is closed when
 * the pool is full. A new piece is created once a piece holds 4096 records.
 */
public final class PooledRecordStore extends Persistence {
    private RecordStore[] stores;
    private boolean[] storeFull;
    private short[][] freeIds;
    private boolean opened;
    private boolean created;
    /**
     * A shared zero-length array that marks freed records. It is never written to.
     */
    private static byte[] EMPTY_RECORD = new byte[0];

    /**
     * @param applicationID application ID to be used
     * @param storeVersion storage version number
     */
    public PooledRecordStore(final int applicationID, final int storeVersion) {
        super(applicationID, storeVersion);
    }

    /** Shortcut for a message without values */
    private String buildMessage(int level, String currentState, String obj) {
        return buildMessage(level, currentState, obj, null, null, Long.MIN_VALUE,
                Long.MIN_VALUE, Long.MIN_VALUE, null);
    }

    /** Shortcut for an error message with an exception */
    private String buildMessage(int level, String currentState, String obj, Exception e) {
        // Any overload that takes an exception forces level 2, whatever level is passed.
        return buildMessage(2, currentState, obj, null, null, Long.MIN_VALUE,
                Long.MIN_VALUE, Long.MIN_VALUE, e);
    }

    /** Shortcut for a message with one value */
    private String buildMessage(int level, String currentState, String msg, int intVal) {
        return buildMessage(level, currentState, msg, null, null, intVal, Long.MIN_VALUE, Long.MIN_VALUE, null);
    }

    /** Shortcut for an error message with one value and an exception */
    private String buildMessage(int level, String currentState, String msg, int val, Exception e) {
        return buildMessage(2, currentState, msg, null, null, val, Long.MIN_VALUE, Long.MIN_VALUE, e);
    }

    /** Shortcut for a message with two named values */
    private String buildMessage(int level, String currentState, String msg, int val1, String msg2,
            int val2) {
        return buildMessage(level, currentState, msg, msg2, null, val1, val2, Long.MIN_VALUE, null);
    }

    /** Shortcut for a message with three named values */
    private String buildMessage(int level, String currentState, String msg, int val1, String msg2,
            int val2, String msg3, int val3) {
        return buildMessage(level, currentState, msg, msg2, msg3, val1, val2, val3, null);
    }

    /** Shortcut for an error message with three named values and an exception */
    private String buildMessage(int level, String currentState, String msg, int val1, String msg2,
            int val2, String msg3, int val3, Exception val4) {
        return buildMessage(2, currentState, msg, msg2, msg3, val1, val2, val3, val4);
    }

    /** Shortcut for a level 0 message with an appended text */
    private String buildMessage(int level, String currentState, String msg, String val4) {
        // This overload always logs at level 0. val4 is appended directly after msg.
        return buildMessage(0, currentState, msg, val4, null, Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE, null);
    }

    /**
     * Auxiliary method that contains the actual logic to build a messages based on the level, currentState, extra message, and optional objects and integer
     * parameters given
     * @param level 0, 1 (marked with '?') or 2 (marked with '!')
     * @param currentState The current method/whatever we're logging
     * @param msg Additional information to be added to the message, such as "Got item x" or "Could not get item x"
     * @param msg2 The name of f2, or text appended after msg if f2 is not set
     * @param msg3 The name of f3
     * @param f A long value to be added to the message
     * @param f2 If this long value is set, then it is prefixed with msg2 and f is prefixed with msg
     * @param f3 Third long value to be added to the message, only if f2 is also set
     * @param t An exception to be added to the message
     */
    private String buildMessage(int level, String currentState, String msg, String msg2, String msg3,
            long f, long f2, long f3, Exception t) {
        return formatLogMessage(storeName, level, currentState, msg, msg2, msg3, f, f2, f3, t);
    }

    /**
     * Convenience method to format or get a formatted message
     * @param storeName String name of the store to be included within the message to help identify what is being logged
     * @param level 0, 1 (marked with '?') or 2 (marked with '!')
     * @param currentState The current method/whatever we're logging
     * @param msg Additional information to be added to the message, such as "Got item x" or "Could not get item x"
     * @param msg2 The name of f2, or text appended after msg if f2 is not set
     * @param msg3 The name of f3
     * @param f A long value to be added to the message
     * @param f2 If this long value is set, then it is prefixed with msg2 and f is prefixed with msg
     * @param f3 Third long value to be added to the message, only if f2 is also set
     * @param t An exception to be added to the message
     */
    private static String formatLogMessage(final String storeName, final int level,
            final String currentState, final String msg, final String msg2, final String msg3,
            final long f, final long f2, final long f3, final Exception t) {
        StringBuffer sb = new StringBuffer();
        sb.append("PS");
        switch (level) {
        case 1:
            sb.append('?');
            break;
        case 2:
            sb.append('!');
            break;
        default:
            break;
        }

        sb.append(' ').append(storeName);
        sb.append(' ').append(currentState).append(", ").append(msg);

        // Long.MIN_VALUE means "not set" for all three values. For example, level 2 with msg "id"
        // and f = 5 gives "PS! name state, id: 5".
        if (f2 == Long.MIN_VALUE) {
            if ((msg2 != null)) {
                sb.append(msg2);
            }
            if (f != Long.MIN_VALUE) {
                sb.append(": ").append(f);
            }
        } else {
            sb.append(": ").append(f).append(", ").append(msg2).append(": ").append(f2);
            // f3 is printed only when f2 is also set.
            if (f3 != Long.MIN_VALUE) {
                sb.append(", ").append(msg3).append(": ").append(f3);
            }
        }

        if (t != null) {
            sb.append(" : ").append(t);
        }
        return sb.toString();
    }

    /** Maximum number of opened stores */
    private static final int MAX_OPEN_STORE_COUNT = 7;
    /** Shared repository of opened stores */
    private static final Hashtable openStores = new Hashtable(MAX_OPEN_STORE_COUNT);

    /**
     * Check whether a given store already exist
     * @param applicationID application ID to be used
     * @param storeVersion storage version number
     * @return boolean true if the PS has been created or not
     */
    public static boolean storeExists(int applicationID, int storeVersion) {
        boolean exists = false;
        String storeName = Persistence.buildStoreName(applicationID, storeVersion);

        // all store manipulation locks on openStores
        synchronized (openStores) {
            try {
                RecordStore rs;
                // Only piece 0 is checked. A store counts as existing if its first piece can be
                // opened.
                if ((rs = openRecordStore("0" + storeName, false)) != null) {
                    exists = true;
                    try {
                        rs.closeRecordStore();
                    } catch (Exception e) {
                        Log.error(formatLogMessage(storeName, 2, "nativeStoreExists", "ERROR closing temp RecordStore"
                                , null, null, Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE, e));
                    }
                }
            } catch (RecordStoreFullException e) {
                // a full store cannot be opened, but it does exist
                exists = true;
            } catch (RecordStoreNotFoundException e) {
                exists = false;
            } catch (Exception e) {
                exists = false;
            }
        }

        return exists;
    }

    /** Opens up the store for reading/writing and registers it in the pool of opened stores */
    private void open() {
        long now = System.currentTimeMillis();
        // check if store is present in opened stores
        if (!opened) {

            // if not add it
            if (openStores.size() < MAX_OPEN_STORE_COUNT) {

                // taking new one
                openStores.put(storeName, this);
                Log.trace(buildMessage(0, "putInPool", "Added to OPEN_STORES, opened count",
                        openStores.size()));
                lastUsed = now;
            } else {

                // replacing oldest element
                long oldLastUsed = now;
                // oldestKey stays null unless some pooled store was used strictly before now. In
                // that case this store is opened without being added to the pool.
                String oldestKey = null;

                Enumeration opendStoreTable = openStores.elements();
                while (opendStoreTable.hasMoreElements()) {
                    Persistence opendStore = (PooledRecordStore) opendStoreTable.nextElement();
                    if (opendStore.lastUsed < oldLastUsed) {
                        oldestKey = opendStore.storeName;
                        oldLastUsed = opendStore.lastUsed;
                    }
                }

                // if found one
                if (oldestKey != null) {
                    // remove it from shared set and close it
                    PooledRecordStore rms = (PooledRecordStore) openStores.remove(oldestKey);
                    // Callers reach open() holding the openStores lock, which covers this eviction
                    // and the pool changes.
                    rms.close();

                    // insert new one into set
                    openStores.put(storeName, this);
                    Log.trace(buildMessage(0, "putInPool", "OPEN_STORES: Replaced ", oldestKey));
                    lastUsed = now;

                }
            }
        } else {
            // if already in list, just set last access time
            lastUsed = now;
        }

        if (opened) {
            Log.warn(buildMessage(1, "open", "but already opened"));
        }
        try {
            // Reopening after a close keeps the in-memory free-ID lists and full flags, and only
            // reopens the piece handles.
            if (stores != null) {
                int count = stores.length;
                for (int i = 0; i < count; i++) {
                    stores[i] = openRecordStore(String.valueOf(i) + storeName, false);
                }
            } else {
                Log.debug(buildMessage(0, "open", "start"));
                Vector storeVec = new Vector();
                int count = 0;
                // open pieces until the next one does not exist
                try {
                    // Pieces are opened by index from 0 until one is missing. A gap in the
                    // numbering hides every later piece.
                    while (true) {
                        storeVec.addElement(openRecordStore(String.valueOf(count)
                                + storeName, false));
                        count++;
                    }
                } catch (RecordStoreNotFoundException e) {
                }
                Log.debug(buildMessage(0, "open", "stores opened", count));
                allocateStores(count);

                for (int i = 0; i < count; i++) {
                    storeFull[i] = false;
                    stores[i] = (RecordStore) storeVec.elementAt(i);
                    // Every piece must hold its free-ID list as record 1: a short count followed
                    // by that many shorts.
                    byte[] data = stores[i].getRecord(1);
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                    try {
                        int len = dis.readShort();
                        freeIds[i] = new short[len];
                        for (int j = 0; j < len; ++j) {
                            freeIds[i][j] = dis.readShort();
                        }
                        Log.debug(buildMessage(0, "open",
                                "free IDs deserialized for store", i));
                    } catch (IOException ioe) {
                        Log.error(buildMessage(2, "open",
                                "ERROR deserializing free IDs for store", i));
                        // An unreadable list is treated as empty, so IDs freed in that piece are
                        // not reused.
                        freeIds[i] = new short[0];
                    } finally {
                        try {
                            dis.close();
                        } catch (IOException e) {
                            Log.error(buildMessage(2, "open",
                                    "ERROR closing input stream", e));
                            e.printStackTrace();
                        }
                    }
                }
            }

            opened = true;
            created = true;
            Log.debug(buildMessage(0, "open", "opened"));

        } catch (RecordStoreException e) {
            Log.error(buildMessage(2, "open", "ERROR", e));
            e.printStackTrace();
        }
    }

    /**
     * Update free IDs preference record
     * @param r record store piece whose record 1 is written
     * @param freeIds free IDs to be stored
     */
    private void saveFreeIds(RecordStore r, short[] freeIds) {
        ByteArrayStream baos = new ByteArrayStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            int fidl = freeIds.length;
            dos.writeShort(fidl);
            for (int i = 0; i < fidl; ++i) {
                dos.writeShort(freeIds[i]);
            }
            r.setRecord(1, baos.getBuffer(), 0, baos.size());
            baos.close();
        } catch (RecordStoreException e) {
            Log.error(buildMessage(2, "updateFreeIds", "ERROR", e));
            e.printStackTrace();
        } catch (IOException e) {
            Log.error(buildMessage(2, "updateFreeIds", "ERROR", e));
            e.printStackTrace();
        }
    }
    
    /**
     * @param number number of record store pieces to allocate arrays for
     */
    private void allocateStores(int number) {
        stores = new RecordStore[number];
        storeFull = new boolean[number];
        freeIds = new short[number][];
    }

    /**
     * Closes all record store pieces and removes this store from the pool
     */
    final void close() {
        synchronized (openStores) {
            if (!opened) {
                Log.warn(buildMessage(1, "close", "already closed"));
                return;
            }
            try {
                for (int i = 0, s = stores.length; i < s; ++i) {
                    stores[i].closeRecordStore();
                }
                // If a piece fails to close, opened stays true, but the store is still removed
                // from the pool below.
                opened = false;
                Log.debug(buildMessage(0, "close", "closed"));
            } catch (RecordStoreException e) {
                Log.error(buildMessage(2, "close", "ERROR", e));
                e.printStackTrace();
            }
            openStores.remove(storeName);
            // A lastUsed of 0 marks a store outside the pool. toString then shows the epoch date.
            lastUsed = 0;
        }
    }

    public final void destroy() {
        synchronized (openStores) {
            try {
                if (stores != null) {
                    for (int i = 0, s = stores.length; i < s; ++i) {
                        Log.debug(buildMessage(0, "destroyStore",
                                "rmss index", i, "rmss size", s));
                        if (stores[i] != null) {
                            // Opening first makes sure every piece handle is live before the close
                            // and delete loop.
                            if (!opened) {
                                open();
                            }
                            String nm = stores[i].getName();
                            Log.debug(buildMessage(0, "destroyStore",
                                    "Trying to close and destory RecordStore, name: ", nm));
                            int retry = 0;
                            // close until the store reports it is no longer open
                            for (retry = 0; retry < 10; ++retry) {
                                try {
                                    stores[i].closeRecordStore();
                                } catch (RecordStoreNotOpenException e) {
                                    // the RMS was closed
                                    if (retry == 0) {
                                        Log.debug(buildMessage(0, "destroyStore", "RecordStore was not open"));
                                    } else {
                                        Log.debug(buildMessage(0, "destroyStore", "RecordStore closed on attempt # ", retry));
                                    }
                                    break;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.error(buildMessage(2, "destroyStore", "FAILED to close on attempt # ", retry, e));
                                    break;
                                }
                            }
                            // remove the old RMS
                            RecordStore.deleteRecordStore(nm);
                        }
                        stores[i] = null;
                    }
                    
                    // Zero pieces remain after destroy. The next write creates piece 0 again
                    // through getNextInternalId.
                    allocateStores(0);;
                    created = false;
                    if (opened) {
                        close();
                    }
                }
                Log.debug(buildMessage(0, "destroyStore", "destroyed"));
            } catch (RecordStoreException e) {
                Log.error(buildMessage(2, "destroyStore", "ERROR", e));
                e.printStackTrace();
            }
        }
    }

    private void assertOpen() {
        if (!created) {
            Log.info(buildMessage(0, "assertOpen", "is not created yet!"));
        }
        if (!opened) {
            Log.info(buildMessage(0, "assertOpen", "is not open, but we will now open it"));
            open();
        }
    }

    /**
     * Removes and returns first free id from a list of free Ids of a given record store
     * @param rmsIndex index of the record store piece
     * @return free id
     */
    private int popFreeId(int rmsIndex) {
        short[] ret;
        short[] prevFrId = freeIds[rmsIndex];
        // The caller only picks a piece whose list is non-empty. An empty list would give a
        // negative array size here.
        short[] newIds = new short[prevFrId.length - 1];
        System.arraycopy(prevFrId, 1, newIds, 0, newIds.length);

        // The shortened list is persisted before the ID is handed out, so a reused ID is not
        // offered again after a reopen.
        freeIds[rmsIndex] = newIds;
        ByteArrayStream baos = new ByteArrayStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            int fIdCount = newIds.length;
            dos.writeShort(fIdCount);
            for (int i = 0; i < fIdCount; ++i) {
                dos.writeShort(newIds[i]);
            }
            stores[rmsIndex].setRecord(1, baos.getBuffer(), 0, baos.size());
            
        } catch (RecordStoreException e) {
            Log.error(buildMessage(2, "getNextFreeId", "ERROR", e));
            e.printStackTrace();
        } catch (IOException e) {
            Log.error(buildMessage(2, "getNextFreeId", "ERROR", e));
            e.printStackTrace();
        } finally {
            try {
                dos.close();
                baos.close();
            } catch (IOException e) {
            }
        }
        ret = prevFrId;

        // IDs are taken from the front of the list, and removeRecord appends to the back, so freed
        // IDs are reused oldest first.
        return ret[0];
    }

	final int setRecord2(int id, final Object serializableObj) {
        synchronized (openStores) {
            byte[] data;
            int dataLen;
            if (serializableObj instanceof byte[]) {
                data = (byte[]) serializableObj;
                dataLen = data.length;
            } else {
                ByteArrayStream baos = serializableObj instanceof ByteArrayStream ? (ByteArrayStream) serializableObj
                        : DataSerializer.serialize(serializableObj);
                data = baos.getBuffer();
                dataLen = baos.size();
            }
            assertOpen();

            int storeIndex = -1;
            int recId = -1;
            boolean adding = false;
            try {
                // With no pieces yet, this call goes to the new-piece branch of getNextInternalId.
                // That branch creates piece 0 before the write below uses it.
                if (stores.length == 0) {
                    int id2 = getNextInternalId();
                    if (id2 - 1 != id && id != -1) {
                        Log.error(buildMessage(2, "setRecord", "WRONG ID", id2, "row", id));
                    }
                }

                if (id == -1) {
                    id = getNextId();
                }
                // recover store and record IDs from the public ID
                storeIndex = id >> 16;
                recId = (id & 0xFFFF) + 1;
                if (recId < 2) {
                    throw new Exception("RecordID < 2 cannot save!");
                }
                // A record ID at or beyond the piece's next record ID has never been allocated, so
                // the data is added. addRecord picks the real ID, and that ID replaces the
                // computed one. Lower IDs, including popped free IDs, are overwritten in place.
                if (recId < 1 || recId >= stores[storeIndex].getNextRecordID()) {
                    adding = true;
                    recId = stores[storeIndex].addRecord(data, 0, dataLen);
                    Log.debug(buildMessage(0, "setRecord", "ADDED NEW RECORD, with ID", recId));
                } else {
                    stores[storeIndex].setRecord(recId, data, 0, dataLen);
                    Log.debug(buildMessage(0, "setRecord", "REUSING/UPDATING ID", recId));
                }
                // Record 1 is rewritten after every write, so the stored free-ID list matches the
                // in-memory one.
                saveFreeIds(stores[storeIndex], freeIds[storeIndex]);
            } catch (RecordStoreFullException e) {
                // adding tells the handler whether a new piece may take the record, or whether the
                // same record must be retried.
                return handleRecordStoreFull(adding, storeIndex, recId, data, 0, dataLen);
            } catch (Exception e) {
                Log.error(buildMessage(2, "setRecord", "id", recId, "row", id,
                        "storeNumber", storeIndex, e));
                e.printStackTrace();
                // A failed add yields -1 because no ID was obtained. A failed update still returns
                // the caller's ID.
                return adding || storeIndex < 0 ? -1 : id;
            }

            // combine both indices into a 32-bit integer
            id = (storeIndex << 16) | (recId - 1);
            Log.debug(buildMessage(0, "setRecord", "returning public ID", id));

            return id;
        }
    }

	public final byte[] getRecord2(int id) {
        synchronized (openStores) {
            assertOpen();
            int storeCount = 0;
            if (stores != null) {
                storeCount = stores.length;
            }

            // Without pieces, or with a negative ID, there is nothing to decode, so null is
            // returned.
            if (storeCount == 0 || id < 0) {
                Log.debug(buildMessage(2, "getRecord", "FAILED to get rec", id, "nStores", storeCount));
                return null;
            }
            int storeIndex = id >> 16;
            int recId = (id & 0xFFFF) + 1;

            byte[] ret = null;

            try {
                ret = stores[storeIndex].getRecord(recId);
                Log.debug(buildMessage(0, "getRecord", "recId", recId, "rec", id,
                        "storeNumber", storeIndex));
            } catch (InvalidRecordIDException e) {
                Log.warn(buildMessage(1, "getRecord", "INVALID recId", recId,
                        "rec", id, "storeNumber", storeIndex));
            } catch (Exception e) {
                Log.error(buildMessage(2, "getRecord", "recId", recId, "rec",
                        id, "storeNumber", storeIndex, e));
                e.printStackTrace();
            }
            return ret;
        }
    }

	final boolean removeRecord(int id) {
        synchronized (openStores) {
            assertOpen();
            try {
                int storeIndex = id >> 16;
                int recId = (id & 0xFFFF) + 1;

                Log.debug(buildMessage(0, "removeRec", "store #", storeIndex, "id", recId));

                short[] prevIds = freeIds[storeIndex];
                short[] ids = new short[prevIds.length + 1];
                System.arraycopy(prevIds, 0, ids, 0, prevIds.length);
                // Removed records are not deleted from the RecordStore. Their ID goes on the free
                // list, and the record is overwritten with an empty array. Record IDs below
                // getNextRecordID therefore stay valid and can be reused by setRecord.
                ids[ids.length - 1] = (short) recId;
                RecordStore rs = stores[storeIndex];
                freeIds[storeIndex] = ids;
                saveFreeIds(rs, ids);

                // Freeing a record makes the piece eligible again for free-ID reuse in
                // getNextInternalId.
                storeFull[storeIndex] = false;
                rs.setRecord(recId, EMPTY_RECORD, 0, EMPTY_RECORD.length);
                Log.debug(buildMessage(0, "removeRec", "done, new free ID count", freeIds.length));
                return true;
            } catch (Exception e) {
                Log.error(buildMessage(2, "removeRec", "ERROR", e));
                e.printStackTrace();
                return false;
            }
        }
    }

	public final boolean isEmpty() {
        synchronized (openStores) {
            assertOpen();
            try {
                return getNumRecords2() == 0;
            } catch (Exception e) {
                Log.error(buildMessage(2, "isEmpty", "ERROR", e));
                return false;
            }
        }
    }

	public final int[] getRecordIDs() {
        synchronized (openStores) {
            assertOpen();
            try {
                // The array is sized from getNumRecords2. It fills exactly when the enumeration
                // skips the same records that count excludes: record 1 and free IDs.
                int[] ids = new int[getNumRecords2()];
                Log.debug(buildMessage(0, "getRecordIDs", "# records", ids.length));

                short[] currFreeIds;

                // print free record IDs
                if (freeIds != null && freeIds.length > 0) {
                    StringBuffer sb = null;
                    // Only the free IDs of piece 0 are logged.
                    currFreeIds = freeIds[0];
                    final int l = currFreeIds.length;

                    for (int i = 0; i < l; ++i) {
                        if (sb == null)
                            sb = new StringBuffer();

                        sb.append(currFreeIds[i]).append(',');
                    }
                    Log.debug(buildMessage(0, "getRecordIDs",
                            "free IDs: ", (sb != null ? sb.toString() : "")));
                }

                int c = 0;
                for (int i = 0; i < stores.length; ++i) {
                    RecordEnumeration re = stores[i].enumerateRecords(null, null, true);
                    int z = 0;
                    while (re.hasNextElement()) {
                        int recId = re.nextRecordId();

                        // ignore record 1 since it holds the free IDs
                        if (recId == 1) {
                            continue;
                        }

                        // ignore free records since they are empty
                        if (!hasFreeId(i, recId)) {
                            // This is the same packing as setRecord2, so the returned IDs can be
                            // passed to getRecord2 and removeRecord.
                            ids[c++] = (i << 16) | (recId - 1);
                        }
                    }
                    re.destroy();
                }
                return ids;
            } catch (Exception e) {
                Log.error(buildMessage(2, "getRecordIDs", "ERROR", e));
                e.printStackTrace();
            }
            return new int[0];
        }
    }

    /**
     * Checks if for a given store, there is a free ID with the value provided
     */
    private boolean hasFreeId(int storeIndex, int recordId) {
        short[] ids = freeIds[storeIndex];
        for (int i = 0, s = ids.length; i < s; ++i) {
            if (ids[i] == recordId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the records of all pieces, without record 1 and free records
     */
    private int getNumRecords2() {
        int ret = 0;
        int nflds;
        StringBuffer sb = new StringBuffer("PS ").append(storeName)
                .append(" getNumRecords, ").append(stores.length)
                .append(" records ");

        try {
            for (int i = 0; i < stores.length; ++i) {
                nflds = stores[i].getNumRecords();
                int nfr = freeIds[i].length;

                // remove from count record ID 1 which holds the free IDs
                ret += (nflds - 1 - nfr);
                sb.append("(store ").append(i).append(": ")
                        .append(nflds).append(" real records (-1 actual), free ")
                        .append(nfr).append(") ");
            }
        } catch (RecordStoreNotOpenException e) {
            Log.error(buildMessage(2, "getNumRecords", "ERROR", e));
            e.printStackTrace();
        }
        sb.append(" total recs: ").append(ret);
        Log.debug(sb.toString());

        return ret;
    }

    public final int getNextId() {
        synchronized (openStores) {
            // Internal IDs carry the raw record ID. Subtracting one here gives the public form
            // that setRecord2 and getRecord2 decode.
            return getNextInternalId() - 1;
        }
    }

    /**
     * Looks up free store and free ID
     * @return an internal ID
     */
    private int getNextInternalId() {

        synchronized (openStores) {
            assertOpen();

            int rec = 2;

            // first see if there are any free IDs available
            int firstStoreWithFreeIds = -1;
            int frsSize = freeIds.length;

            for (int i = 0; i < frsSize; ++i) {
                int fidl = freeIds[i].length;
                if (fidl > 0 && !storeFull[i]) {
                    firstStoreWithFreeIds = i;
                    Log.debug(buildMessage(0, "getFirstStoreWithFreeIds", "store with free IDs found", i));
                    break;
                }
            }

            try {
                if (firstStoreWithFreeIds != -1) {
                    rec = popFreeId(firstStoreWithFreeIds);
                } else if (stores.length != 0 &&
                        stores[stores.length - 1].getNextRecordID() <= 4096 &&
                        !storeFull[storeFull.length - 1]) {
                    // use last store
                    firstStoreWithFreeIds = stores.length - 1;
                    rec = stores[stores.length - 1].getNextRecordID();
                } else {
                    // start a new piece once the last one holds 4096 records
                    if (createNewExtension()) {
                        throw new RecordStoreFullException();
                    }
                    firstStoreWithFreeIds = stores.length - 1;
                    // A new piece already holds its free-ID list as record 1, so its first data
                    // record is 2.
                    rec = 2;
                }
            } catch (RecordStoreException e) {
                Log.error(buildMessage(2, "getNextInternalId", "ERROR", e));
                e.printStackTrace();
            }

            // This is an internal ID. Its lower bits hold the record ID itself, not the record ID
            // minus one. getNextId subtracts 1 to turn it into a public ID. Because rec is at
            // least 2, that subtraction never borrows from the piece bits. For example, piece 0
            // with next record 7 gives internal 7 and public 6.
            int id = (firstStoreWithFreeIds << 16) | rec;

            Log.debug(buildMessage(0, "getNextInternalId", "internal ID", id, "storeNumber", firstStoreWithFreeIds, "recordId", rec));
            return id;
        }
    }

    /**
     * Sums the available size of all pieces
     */
	final int getSizeAvailable2() {
        synchronized (openStores) {
            assertOpen();
            try {
                int ret = 0;
                // A RecordStoreNotOpenException from any piece makes the whole result -1, not a
                // partial sum.
                for (int i = stores.length; --i >= 0;) {
                    ret += stores[i].getSizeAvailable();
                }
                return ret;
            } catch (RecordStoreNotOpenException e) {
                Log.error(buildMessage(2, "getSizeAvailable", "ERROR", e));
                e.printStackTrace();
            }
            return -1;
        }
    }

    public final String toString() {
        return new StringBuffer().append("[").append(storeName).append('(')
                .append(new Date(lastUsed)).append(")]").toString();
    }

	public final int reserveNextId() {
        synchronized (openStores) {
            try {
                // Writing an empty record claims an ID and stores it on disk, so getNextId will
                // not hand it out again.
                return setRecord2(-1, EMPTY_RECORD);
            } catch (Exception e) {
                Log.error(buildMessage(2, "reserveNextId", "ERROR", e));
                e.printStackTrace();
            }
            return -1;
        }
    }

    /**
     * Creates and opens a new record store extension to avoid hitting the maximum # of records per record store barrier
     * @return true if an error occurred
     */
    private boolean createNewExtension() throws RecordStoreException {
        Exception err = null;
        int count = stores.length;
        Log.debug(buildMessage(0, "createNewExtension", "current count", count));
        RecordStore[] newStores = new RecordStore[count + 1];
        boolean[] newStoreFull = new boolean[count + 1];
        short[][] newFreeIds = new short[count + 1][];
        boolean retried = false;

        try {
            // Pieces are named by their index followed by the store name. The new one takes the
            // next index, which keeps the names contiguous for open().
            newStores[count] = openRecordStore(count + storeName, true);
        } catch (RecordStoreFullException e) {
            retried = true;
            releaseCachedStores();
            try {
                newStores[count] = openRecordStore(count + storeName, true);
            } catch (RecordStoreException e1) {
                err = e1;
                e1.printStackTrace();
            }
        }
        if (err == null) {
            try {
                // Record 1 of a new piece is the free-ID list. {0, 0} is a short 0, meaning an
                // empty list, in the format open() reads.
                newStores[count].addRecord(new byte[] { 0, 0 }, 0, 2);
            } catch (RecordStoreFullException e) {
                if (!retried) {
                    releaseCachedStores();
                    try {
                        newStores[count].addRecord(new byte[] { 0, 0 }, 0, 2);
                    } catch (RecordStoreException e1) {
                        err = e1;
                        e1.printStackTrace();
                    }
                } else {
                    err = e;
                    e.printStackTrace();
                }
            }
        }
        
        // The arrays are swapped only after both steps succeed. On failure the existing pieces
        // stay untouched, and a half-created piece is deleted.
        if (err == null) {
            //we redirect the references to the new array
            System.arraycopy(stores, 0, newStores, 0, count);
            stores = newStores;
            //store full
            System.arraycopy(storeFull, 0, newStoreFull, 0, count);
            storeFull = newStoreFull;
            storeFull[count] = false;    
            
            //free ids
            System.arraycopy(freeIds, 0, newFreeIds, 0, count);
            freeIds = newFreeIds;                                    
            freeIds[count] = new short[0];    
            
            Log.debug(buildMessage(0, "createNewExtension", "new count", stores.length));
        } else {
            Log.error(buildMessage(2, "createNewExtension", "ERROR", err));
            if (newStores[count] != null) {
                RecordStore.deleteRecordStore(newStores[count].getName());
            }
            UiBridge.showError(4096, Strings.ERROR_STORAGE_FULL);
        }
        //return false if no error occured
        return err != null;
    }

    /**
     * Refreshes the items of every account to release cached data
     */
    private static void releaseCachedStores() {
        AccountList store = CoreClient.getStore();

        // Refreshing each account's items releases cached data. The write that hit a full store is
        // retried afterwards.
        for (CacheIterator iter = store.accounts.getEntries()
                .iterator(); iter.hasNext();) {
            Account acc = (Account) iter.next();
            acc.getDataStore().getItems().refresh();
        }
    }

    /**
     * Retries a write that failed because the record store is full, and gives a fatal error if that does not succeed
     */
    private int handleRecordStoreFull(boolean adding, int storeNumber, int recId, byte[] data,
            int offset, int nBytes) {
        synchronized (openStores) {
            boolean recorded = false;
            boolean doRetry = false;
            // When adding, a new piece is tried first and the current piece is marked full. If
            // that fails, caches are released and the add is retried once.
            if (adding) {
                try {
                    doRetry = !createNewExtension();
                } catch (RecordStoreException e) {
                    Log.error(buildMessage(2, "handRecordStoreFull[isAdd]",
                            "ERROR creating new extension", e));
                    e.printStackTrace();
                }
                if (doRetry) {
                    storeFull[storeNumber] = true;
                    int sn2 = stores.length - 1;
                    try {
                        recId = stores[sn2].addRecord(data, offset, nBytes);
                        recorded = true;
                        storeNumber = sn2;
                    } catch (RecordStoreException e) {
                        Log.error(buildMessage(2, "handRecordStoreFull[isAdd]",
                                "ERROR adding rec to new extension, using rmsIndex", sn2, e));
                        e.printStackTrace();
                    }
                }

                if (!recorded) {
                    releaseCachedStores();
                    // If a new piece was created, the second attempt goes to it rather than to the
                    // piece that overflowed.
                    if (doRetry) {
                        storeNumber = stores.length - 1;
                    }
                    try {
                        recId = stores[storeNumber].addRecord(data, offset, nBytes);
                        recorded = true;
                    } catch (RecordStoreException e) {
                        Log.error(buildMessage(2, "handRecordStoreFull[isAdd]",
                                "ERROR, 2nd attempt to add rec, using rmsIndex", storeNumber, e));
                        e.printStackTrace();
                    }
                }
            } else {
                // release cached items before writing again
                releaseCachedStores();

                try {
                    stores[storeNumber].setRecord(recId, data, offset, nBytes);
                    recorded = true;
                } catch (RecordStoreException e) {
                    Log.error(buildMessage(2, "handRecordStoreFull[!isAdd]",
                            "ERROR setting rec, using rmsIndex", storeNumber, e));
                    e.printStackTrace();
                }
            }
            // The full-storage error is shown for a failed update, or for an add that failed even
            // after a new piece existed.
            if (!recorded && (!adding || doRetry)) {
                Log.error(buildMessage(2, "handRecordStoreFull", "ERROR, could not handle full rec store"));
                UiBridge.showError(4096, Strings.ERROR_STORAGE_FULL);
            }
            // A failed add has no record ID, so -1 is returned. A failed update falls through and
            // returns the original packed ID.
            if (!recorded && adding) {
                return -1;
            }
        }
        return (storeNumber << 16) | (recId - 1);
    }

    /**
     * Wrapper method for opening a record store; an existing store is set to private mode, a SecurityException from that is only logged
     * @param storeName name of the record store
     * @param create boolean of whether to create the record store if it doesn't exist
     * @return RecordStore The opened record store object
     * @throws RecordStoreException if an exception occurs opening the store (hence the arg passing)
     */
    private static final RecordStore openRecordStore(String storeName, boolean create) throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore(storeName, create, 0, false);
        // Only the open of an existing store sets private, read-only-for-others mode. A
        // SecurityException from setMode is logged, and the store is still returned.
        if (!create) {
            try {
                rs.setMode(RecordStore.AUTHMODE_PRIVATE, false);
            } catch (SecurityException e) {
                Log.error("PS! openRecordStore failed with setMode", e);
            }
        }
        return rs;
    }
}
