/*
 * Keeps one account's sync map stores by content type (MailDataStore under 256, CalendarStore
 * under 257), their cached sync transaction logs, a persisted sync id counter and a queue of
 * pending transactions. Deletes, changes and adds are either handed straight to the account's
 * content handlers or serialized, with a one-byte header, into persistence store 6. From there
 * SyncHandler.processPending or a scheduled pending-transaction task replays them. Store 5 holds
 * the counter under record 1 and each sync log under the id from toSyncCacheId. Static fields run
 * one inactivity timer shared by all instances.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.TimerTask;

public final class SyncDataStore {
  /** Content data store instances by their respective types. */
  private IntObjectMap dataStores;
  /**
   * Account id taken at construction; it keys every Persistence store this object reads or writes.
   */
  private int ownerId;
  /**
   * Last sync id handed out. Ids count down from -1, so every issued id is negative.
   */
  private int lastSyncId;
  private Account account;
  /**
   * Guards purgeItem across all instances.
   */
  public static final Object lock = new Object();
  /**
   * Maps a cache id to an ObjectMap whose "tx_logs" entry holds that type's sync log. It stays
   * null until ensureDataStore or rebuildSyncCache creates it, and saveSyncLog and getSyncLog need
   * it to exist.
   */
  private IntObjectMap syncCaches;
  /**
   * Set by startInactivityTimer and cleared by cancelInactivityTimer; one timer serves all
   * instances.
   */
  public static TimerTask inactivityTimer;
  /** Activity start as system time in millis */
  public static long inactivityStart = 0;
  /** Last activity as system time in millis */
  public static long lastActivity = 0;
  /**
   * Set only by rebuildSyncCache.
   */
  boolean initialized = false;

  /*----------------------------**
  **- Inactivity timer methods -**
  **----------------------------*/
  /** if force is true, restart timer */
  public static void startInactivityTimer(boolean force) {
    // A forced call cancels first, which also zeroes both times, so the new run records a fresh
    // start. An unforced call leaves a running timer alone.
    if (force) {
      cancelInactivityTimer();
    }
    else if (inactivityTimer != null) {
      return;
    }

    // Only the first start after a cancel sets inactivityStart; later starts move lastActivity
    // alone.
    if (inactivityStart == 0) {
      lastActivity = (inactivityStart = System.currentTimeMillis());
    }
    else {
      lastActivity = System.currentTimeMillis();
    }

    if (Log.isTraceEnabled()) {
      Log.trace("setInactivityTimer force:" + force);
    }

    inactivityTimer = new ActionTimerTask(6);

    try {
      // First run after one minute, then every minute.
      CoreClient.scheduleTimerTask(inactivityTimer, 60000L, 60000L, false);
    }
    catch (IllegalStateException e) {
      return;
    }
  }

  public static void cancelInactivityTimer() {
    if (Log.isTraceEnabled()) {
      Log.trace("cancelInactivityTimer");
    }

    // Zeroing both times lets the next start record a fresh inactivityStart.
    inactivityStart = lastActivity = 0;

    if (inactivityTimer != null) {
      inactivityTimer.cancel();
      inactivityTimer = null;
    }
  }

  /*--------------------------**
  **- Sync data store methods -**
  **--------------------------*/

  /** Constructor. */
  public SyncDataStore(Account account) {
    this.ownerId = account.accountId;
    this.account = account;
    dataStores = new IntObjectMap();
    // Sets the counter to -1 in memory only; rebuildSyncCache later loads the persisted value.
    this.resetSyncId(false);
  }

  public final void ensureDataStore(short contentType) {
    SyncMapStore datastore = (SyncMapStore) dataStores.get2(contentType);
    if (datastore == null) {
      // Only 256 and 257 get a store. 258, 0x119 and every other type return here, before any sync
      // cache is set up.
      switch (contentType) {
      case 256:
        datastore = new MailDataStore(this);
        break;
      case 257:
        datastore = new CalendarStore(this);
        break;
      case 258:
      case 0x119:
        return;
      default:
        return;
      }
      Log.debug("Datastore " + datastore.getClass().getName() + " added for id:" + contentType);
      dataStores.put(contentType, datastore);
    }
    // An existing store that is not stopped gets stopped; one that is already stopped only logs a
    // warning.
    if (!datastore.stopped) {
      datastore.stop();
    }
    else {
      Log.warn("Data store already intialized: " + contentType);
    }

    if (syncCaches == null){
      syncCaches = new IntObjectMap();
    }

    short syncCacheId = SyncDataStore.toSyncCacheId(contentType);
    // Each cache id is loaded once. A failed or empty load gives an empty tx log map, so
    // getSyncLog still finds an entry.
    if (syncCaches.get2(syncCacheId) == null) {
      IntObjectMap tx_logs = null;
      try {
        // read cached sync tx logs
        tx_logs = (IntObjectMap) Persistence.load(5, ownerId, syncCacheId);
      }
      catch (Exception e) {
        Log.error("ADC.rebuildSyncCache FAILED to read the Sync Tx Log",e);
      }
      if (tx_logs == null) {
        tx_logs = new IntObjectMap();
      }

      ObjectMap logCache = new ObjectMap(2);
      logCache.put("tx_logs", tx_logs);
      this.syncCaches.put(syncCacheId, logCache);
    }

    Log.trace("DataStore initialized for content ID: " + contentType);
  }

  /**
   * Prepares all data stores and restores the persisted sync id counter.
   */
  public final void rebuildSyncCache() {
    for (int i = 0; i < dataStores.size(); i++) {
      ((SyncMapStore) dataStores.valueAt(i)).stop();
    }
    try {
      // Record 1 of store 5 holds the counter written by persistSyncId; missing or unreadable data
      // restarts ids at -1.
      Object cntr = Persistence.load(5, ownerId, 1);
      if (cntr == null) {
        lastSyncId = -1;
      }
      else {
        lastSyncId = ((Integer) cntr).intValue();
        Log.verbose("Retrieved sync ID counter: " + lastSyncId);
      }
    }
    catch (Exception e) {
      // bad persisted data
      Log.error("ADC.rebuildSyncCache FAILED to read the stored sync id",e);
      lastSyncId = -1;
    }
    // Drops every cached log; ensureDataStore reloads each one from store 5 on its next call for
    // that type.
    syncCaches = new IntObjectMap();
    initialized = true;
  }

  /**
   * Gets new sync ID and persists the current state.
   */
  protected final int nextSyncId() {
    // Decrementing Integer.MIN_VALUE would wrap to Integer.MAX_VALUE, so the counter restarts at
    // -1 first. E.g. -1 gives -2, -2 gives -3, and after a wrap the next id is -2. Each call
    // persists the counter.
    if (lastSyncId <= Integer.MIN_VALUE) {
      // wrap around
      Log.verbose("Used up all sync ids, Wrapping to the start");
      lastSyncId = -1;
    }
    --lastSyncId;
    Log.debug("[Z7SyncMapDataStore.nextSyncId()] = " + lastSyncId);
    persistSyncId();
    return lastSyncId;
  }

  /**
   * Gets the message store.
   */
  public final MailDataStore getItemStore() {
    // Null until ensureDataStore(256) has run.
    return (MailDataStore) dataStores.get2(256);
  }

  public final SyncMapStore getDataStore(int contentType) {
    Log.debug(dataStores.size() + " DSs");
    return (SyncMapStore) dataStores.get2(contentType);
  }

  final void resetSyncId(boolean deep) {
    lastSyncId = -1;
    // deep also writes -1 to store 5, so a later rebuildSyncCache starts from it.
    if (deep) {
      persistSyncId();
    }
  }

  /**
   * Deletes the calendar data store together with its sync log cache.
   */
  public final synchronized void deleteDataStore(short contentType) {
    // flush whatever changes are sitting in the change log
    ContentSyncHandler calendarEntry = this.account.getEntry(257);
    if (calendarEntry != null) {
      calendarEntry.flushChangeLog();
    }
    // drop the cached sync log, then delete the datastore
    short cacheId = toSyncCacheId((short) 257);
    // syncCaches can still be null if neither ensureDataStore nor rebuildSyncCache has run.
    if (this.syncCaches != null) {
      this.syncCaches.remove(cacheId);
    }
    SyncMapStore datastore = (SyncMapStore) this.dataStores.get2(257);
    // The store object stays in dataStores; only its items are deleted.
    if (datastore != null) {
      datastore.deleteAll();
    }
    Log.trace("DataStore deleted for content ID: " + 257);
  }

  /**
   * Deletes all content from datastore tables.
   */
  public final synchronized void clearAll() {
    // sync tx queue & sync log
    Persistence.getStore(6, ownerId).clear();
    Persistence.getStore(5, ownerId).clear();
    // Let datastores clean up for them selves
    for (int i = dataStores.size() - 1; i >= 0; i--) {
      SyncMapStore datastore = (SyncMapStore) dataStores.valueAt(i);
      if (datastore != null) {
        datastore.deleteAll();
      }
    }
  }

  public final synchronized void resumeSync() {
    Persistence.getStore(6, ownerId).resume();
    Persistence.getStore(5, ownerId).resume();
  }

  private boolean canSyncNow(){
    // Returns false only when the session is connected, the account status is not 4 and no content
    // handler has queued data; otherwise true. When it is false, the persist methods deliver a
    // non-email change at once instead of queueing it in store 6.
    if (CoreClient.getSessionManager().isConnected() &&
        this.account.accountStatus != 4 &&
        !hasPendingData() ){
        return false;
    }
    else{
        return true;
    }
  }

  /**
  * Persist the ZClientPDU.ITEM_DELETED in order to support
  * sync from the queue.
  */
  final boolean persistDelete(PendingChange itemData)
      throws IOException {
    boolean saved = false;
    // Only content with type code 101 is read as an ItemIdentifier. Anything else counts as
    // content type -1, which is never an email action.
    short contentType = itemData.getContent().getTypeCode() == 101
        ? ((ItemIdentifier) itemData.getContent()).contentType : (short) -1;

    boolean emailAction = (contentType == 256);

    // Email actions restart the inactivity timer and are always queued, whatever canSyncNow says.
    if (emailAction) {
      SyncDataStore.startInactivityTimer(true);
    }
    // Returns true when the delete was delivered directly and false when it was queued.
    if( !canSyncNow() && !emailAction ){
        //deliver the changes to the EventManager-s
        deliverItem(itemData);
        return true;
      }
    ByteArrayStream byteBuffer = new ByteArrayStream();
    DataOutputStream dos = new DataOutputStream(byteBuffer);

    // Header byte: the high nibble is 1 for email actions and the low nibble 0 marks a delete.
    // E.g. an email delete writes 0x10 and any other delete 0x00.
    dos.writeByte((emailAction ? 1 : 0) << 4);
    DataSerializer.writeObject(dos, itemData);
    saved = !emailAction;
    submitPendingTx(byteBuffer, dos, saved);
    Log.debug("Persisting ITEM_DELETED and submitting task to process Pending TX.");
    return false;
  }

  /**
  * Persist the server ZClientPDU.ITEM_CHANGED in order to support
  * sync from the queue.
  */
  final void persistChange(PendingChange itemData, Persistable key)
      throws IOException {
    boolean saved = false;
    boolean emailAction = (key instanceof FlagUpdate);

    if (emailAction) {
      SyncDataStore.startInactivityTimer(true);
    }

    if( !canSyncNow() && !emailAction ){
      itemChanged(itemData, key);
      return;
    }

    ByteArrayStream byteBuffer = new ByteArrayStream();
    DataOutputStream dos = new DataOutputStream(byteBuffer);

    // The low nibble 2 marks a change. An email flag update writes 0x12 and other changes 0x02.
    // The content type short follows, so purgeItem can filter without decoding the rest.
    dos.writeByte(((emailAction ? 1 : 0) << 4) + 2);
    // Unlike in persistDelete, the content must be an ItemIdentifier here.
    ItemIdentifier itemIdentifier = (ItemIdentifier) itemData.getContent();
    dos.writeShort(itemIdentifier.contentType);
    DataSerializer.writeObject(dos, itemData);
    key.writeTo(dos);

    saved = !emailAction;
    submitPendingTx(byteBuffer, dos, saved);
    Log.debug("Persisting ITEM_CHANGED and submitting task to process Pending TX.");

  }

  /**
  * Persist the server ZClientPDU.ITEM_ADDED in order to support
  * sync from the queue.
  */
  final void persistAdd(IntWrapper folderId, ItemIdentifier id,
      Persistable key, boolean emailAction)
      throws IOException {
    if(!emailAction && !canSyncNow()){
      // SyncHandler.processPending runs before the add is announced through notifyItem.
      SyncHandler.processPending(null, true);
      notifyItem(folderId, id, key);
      return;
    }
    ByteArrayStream byteBuffer = new ByteArrayStream();
    DataOutputStream dos = new DataOutputStream(byteBuffer);
    // Header 1 marks an add with no email flag, so submitPendingTx always hands it to
    // SyncHandler.processPending.
    dos.writeByte(1);
    try {
      Log.debug("Serializing add item data to pending_tx: folder=[" + folderId +
          "] item=[" + id + "] changekey=[" + key + "]");

      // purgeItem reads this leading Integer and discards it before reading folderId and id.
      DataSerializer.writeObject(dos, new Integer(0));
      folderId.writeTo(dos);
      id.writeTo(dos);
      key.writeTo(dos);
      Log.verbose( " ...serializing done");
    }
    catch (Exception e) {
      // A serialization failure is only logged, and the partly written record is still queued.
      Log.warn("Error serializing item to pending_tx! ", e);
    }

    submitPendingTx(byteBuffer, dos, true);
    Log.debug("Persisting ITEM_ADDED and submitting task to process Pending TX.");
  }

  private void submitPendingTx(ByteArrayStream byteBuffer,
      DataOutputStream dos, boolean submitTask) {
    try {
      Persistence.insert(6, ownerId,
          -1, byteBuffer);
    }
    catch (Exception ex) {
      // An insert failure is only printed; processing is still triggered below.
      ex.printStackTrace();
    }

    byte[] buffer = byteBuffer.getBuffer();
    // Reads back the header byte. High nibble 0 goes to SyncHandler.processPending and 1 to
    // submitPending; e.g. 0x12 >> 4 = 1, 0x02 >> 4 = 0. submitTask is false for email actions.
    if ((buffer[0] >> 4) == 0) {
      SyncHandler.processPending(null, submitTask);
    }
    else {
      this.submitPending(submitTask);
    }
    DateUtil.closeOutput(dos);

  }

  /**
   * Item deletion from the server, or a deleted item from queue.
   */
  public final void deliverItem(PendingChange itemData) {
    ItemIdentifier id = (ItemIdentifier) itemData.getContent();
    final IntWrapper[] outFolder = new IntWrapper[1];
    SyncMapStore contentDs = (SyncMapStore) this.dataStores.get2(id.contentType);
    // Nothing is delivered if no store exists for the type or the store's getFolder lookup for
    // itemData.getKind() fails.
    if (contentDs != null && Result.isSuccess(contentDs.getFolder(itemData.getKind(), outFolder))) {
      ContentSyncHandler handler = this.account.getEntry(id.contentType);
      if (handler != null) {
        handler.itemRemoved(outFolder[0], id);
      }
    }
  }

  /**
   * Item change from the server, or an item change from the queue.
   */
  public final void itemChanged(PendingChange itemData, Persistable cookie) {
    final IntWrapper folderId = new IntWrapper(itemData.getKind());
    // FlagUpdate cookies go to content 256 and every other non-null cookie to the 257 store. A
    // null cookie matches neither branch and is ignored.
    if (cookie instanceof FlagUpdate) {
      boolean scrapeBody = false;
      MailMessage newContent = new MailMessage();
      FlagUpdate pmk = (FlagUpdate) cookie;
      // Key 1054724 sets the unread state to its boolean, and a true 1054752 marks the read
      // receipt handled. Either one means the stored mail must be rewritten.
      if (pmk.flags.containsKey(1054724)) {
        scrapeBody = true;
        newContent.setUnread(((FlagUpdate) cookie).flags.getBoolean(1054724,
            false));
      }
      if (((FlagUpdate) cookie).flags.getBoolean(1054752, false)) {
        scrapeBody = true;
        newContent.setReadReceiptHandled(true);
      }
      if (scrapeBody) {
        try {
          MailDataStore mstore = this.getItemStore();
          MailHeader headerRecord = mstore.getHeaderFromSyncItem(itemData);
          // db request
          MailMessage contentRecord =
              (MailMessage) Persistence.load(3,
              this.account.accountId, headerRecord.mailId);
          // The full message from store 3, keyed by the header's mailId, takes only the changed
          // fields from newContent before being written back.
          contentRecord.putAll(newContent);
          if (!mstore.storeMailData(headerRecord, contentRecord)) {
            UiBridge.showError(0x2000, Strings.inboxFullMessage);
          }
          mstore.updateHeaderRecord(headerRecord);
        }
        catch (Exception e) {
          Log.warn("itemChanged() failed persisting updated mail", e);
        }
      }
      // Handlers get newContent, holding just the changed fields, even when persisting failed.
      this.notifyHandler(256, folderId, itemData, cookie, newContent);
    }
    else if (cookie instanceof Persistable) {
      CalendarStore eventStore = (CalendarStore) this.dataStores.get2(257);
      if (eventStore != null) {
        this.notifyHandler(257, folderId, itemData, cookie,
            eventStore.getRawAppt(((ItemIdentifier) itemData.getContent()).getIntId()));
      }
    }
  }

  private void notifyHandler(int contentType, IntWrapper folderId,
      PendingChange itemData, Persistable cookie, Record newData) {
    ContentSyncHandler handler = this.account.getEntry(contentType);
    if (handler != null) {
      handler.itemUpdated(folderId, itemData.getContent(), cookie, null,
          newData, 1);
    }
  }

  /**
   * Item changed locally
   */
  public final void onItemChanged(Record item) {
    Log.verbose("Calling Z7SyncContentHandler.itemChanged()");

    IntWrapper[] outFolder = new IntWrapper[1];

    // Every local item goes into folder 2 of the mail store, whatever its type. The mail store
    // must exist, and nothing happens if the lookup fails.
    if(Result.isSuccess(this.getItemStore().getFolder(2, outFolder))) {
      IntWrapper fref = outFolder[0];

      Value[] outItemId = new Value[1];
      Persistable[] outChangeKey = new Persistable[1];

      int dsType = -1;
      int elemType = 0;

      if(item instanceof MailMessage) {
        dsType = 256;
      }
      else if(item instanceof Contact2) {
        dsType = 258;
        elemType = 4;
      }
      else if(item instanceof CalendarEvent) {
        dsType = 257;
        elemType = 4;
      }
      else{
        Log.error("Wrong content added, ignoring");
      }

      // ensureDataStore never registers -1, so items of an unknown class find no store and are
      // skipped.
      SyncMapStore ds = (SyncMapStore) this.dataStores.get2(dsType);
      if (ds != null) {
        Result res = ds.addItem(fref, item, outItemId, outChangeKey);
        if(Result.isSuccess(res)) {
          ContentSyncHandler handler = this.account.getEntry(dsType);
          if (handler != null) {
            handler.itemUpdated(fref, outItemId[0], outChangeKey[0],
                null, null, elemType);
          }
          // The item is marked clean only after the store add succeeds, so a failed add leaves it
          // dirty.
          item.setDirty(false);
        }
      }
    }
  }

  /**
  * Item local change to the server.
  */
  public final void notifyItem(IntWrapper fref,
      ItemIdentifier itemId, Persistable cKey) {
    SyncMapStore ds = (SyncMapStore) this.dataStores.get2(itemId.contentType);
    if (ds != null) {
      ContentSyncHandler handler = this.account.getEntry(itemId.contentType);

      // 4 for 257 and 258, 0 otherwise, matching the element types used in onItemChanged.
      int type = 0;
      switch (itemId.contentType) {
        case 257: {
          type = 4;
        }
          break;
        case 258: {
          type = 4;
        }
          break;
      }
      if (handler != null) {
        handler.itemUpdated(fref, itemId, cKey, null,
          null, type);
      }
    }
  }

  /**
   * Queues a task that processes the pending transactions, if there are any.
   */
  public final void submitPending(boolean async) {
    synchronized(this) {
      // Queues a task only when store 6 holds at least one record; async is passed through to
      // TaskScheduler.
      if (this.hasPendingTx()) {
        Log.debug(this.account.accountName + " has  pending TXs");
        Log.verbose("Added PendingTXTask to queue");
        TaskScheduler.submitPendingTransaction(this.account, null, false, async);
      }
    }
  }

  private boolean hasPendingTx() {
    synchronized(this) {
      return !Persistence.getStore(6, ownerId).isEmpty();
    }
  }

  public final int getOwnerId() {
    return this.account.accountId;
  }

  public final boolean hasPendingData() {
    return this.hasDataFor((short) 256) ||
    this.hasDataFor((short) 258) ||
    this.hasDataFor((short) 257);
  }

  private boolean hasDataFor(short contentId) {
    ContentSyncHandler ch = this.account.getEntry(contentId);
    if (ch != null) {
      // The handler's connection is cast to DataHandler. A type has data if that queue is
      // non-empty or the handler reports pending transactions; a type with no handler counts as
      // empty.
      DataHandler connection = (DataHandler) ch.getConnection();
      return !connection.queue.isEmpty() || ch.hasPendingTransactions();
    }

    return false;
  }

  private void persistSyncId() {
    try {
      // Record 1 of store 5, read back by rebuildSyncCache; save failures are only printed.
      Persistence.save(5, ownerId,
          1, new Integer(lastSyncId));
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    Log.verbose("persisted the m_currentSyncId");
  }

  public final void saveSyncLog(short contentType) {
    short cacheId = SyncDataStore.toSyncCacheId(contentType);
    ObjectMap logCache = (ObjectMap) this.syncCaches.get2(cacheId);
    // Nothing is saved for a type whose cache was never loaded.
    if (logCache != null) {
      IntObjectMap tx_logs = (IntObjectMap) logCache.get("tx_logs");
      Log.debug("SAVING SYNC_TX_LOG:" + contentType + " " + tx_logs);
      Persistence.save(
          5,
          this.ownerId,
          cacheId,
          tx_logs);
    }
  }

  public final void resetSyncLog(short contentType) {
    short cacheId = SyncDataStore.toSyncCacheId(contentType);
    // Overwrites only the persisted log; a cache already loaded in syncCaches keeps its contents.
    Persistence.save(5,
        this.ownerId,
        cacheId,
        new IntObjectMap());
  }

  public final ObjectMap getSyncLog(short contentType) {
    short cacheId = SyncDataStore.toSyncCacheId(contentType);
    return (ObjectMap) this.syncCaches.get2(cacheId);
  }

  /** Maps a content type to the id of its sync log cache. */
  private static short toSyncCacheId(short contentType){
    // Ids 2 to 5 stay clear of record 1, which holds the sync id counter in the same store 5.
    // Unknown types all map to 0 and so share one log.
    switch(contentType){
    case 256:
      return 2;
    case 257:
      return 4;
    case 258:
      return 3;
    case 281:
      return 5;
    default:
      return 0;
    }
  }

  public final Account getAccount() {
    return account;
  }

  public final void purgeItem(short type) {
    synchronized (SyncDataStore.lock) {
      int[][] ints = new int[1][];
      // loadSortedItems fills ints[0] with each record's persist id and returns the matching
      // buffers in the same order.
      byte[][] items = SyncHandler.loadSortedItems(this.account, ints);
      for (int i = 0; i < ints[0].length; i++) {
        try {
          byte[] buffer = items[i];
          if (buffer != null) {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
            DataInputStream dis = new DataInputStream(byteStream);

            byte actionType = dis.readByte();
            int persistId = ints[0][i];
            // The low nibble is the action written by the persist methods: 0 delete, 1 add, 2
            // change. The email flag in the high nibble is masked off.
            switch (actionType & 0xf) {
              case 0: {
                PendingChange data = null;
                data = (PendingChange) DataSerializer.readObject(dis);
                ItemIdentifier id = (ItemIdentifier) data.getContent();
                if (id.contentType == type) {
                  SyncHandler.removeSyncItem(this.account, persistId);
                }
              }
                break;
              case 1: {
                IntWrapper folderId = null;
                ItemIdentifier itemId = null;
                DataSerializer.readObject(dis);
                folderId = new IntWrapper();
                folderId.readFrom(dis);
                itemId = new ItemIdentifier();
                itemId.readFrom(dis);
                if (itemId.contentType == type) {
                  SyncHandler.removeSyncItem(this.account, persistId);
                }
              }
                break;
              case 2: {
                // Change records carry their content type right after the header byte.
                if (dis.readShort() == type) {
                  SyncHandler.removeSyncItem(this.account, persistId);
                }
              }
                break;
            }
            dis.close();
            byteStream.close();
          }
        }
        catch (IOException ex) {
          // A record that fails to decode is printed, and the loop moves on to the next one.
          ex.printStackTrace();
        }
        catch (CoreException ex) {
          ex.printStackTrace();
        }
      }
    }
  }

  // The same members as callers name them
  public final MailDataStore getMailStore() { return getItemStore(); }
  /**
   * These aliases add no logic, so behaviour changes belong in getItemStore and getDataStore.
   */
  public final MailDataStore getDefaultFolder() { return getItemStore(); }
  public final SyncMapStore get(int contentType) { return getDataStore(contentType); }
  public final SyncMapStore getEntry(int contentType) { return getDataStore(contentType); }

  public final SyncMapStore getFolder(int contentType) { return getDataStore(contentType); }
  public final MailDataStore getFolderManager() { return getItemStore(); }
  public final MailDataStore getItems() { return getItemStore(); }
}
