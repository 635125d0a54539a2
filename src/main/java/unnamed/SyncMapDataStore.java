package unnamed;

public final class SyncMapDataStore {

  private Log log = Log.getInstance();

  private BaseRequest dataProvider;

  private short syncMode;
  private boolean syncEnabled;
  private boolean tracing;

  private int passCount;
  private ObjectMap itemPasses;

  public SyncMapDataStore(short syncMode, BaseRequest dataProvider, boolean syncEnabled, boolean tracing) {
    this.syncMode = syncMode;
    this.dataProvider = dataProvider;
    this.passCount = 0;
    this.syncEnabled = true;
    this.tracing = true;
    this.itemPasses = new ObjectMap();
    SyncMapStore m = dataProvider.getOutputSpec();
    Log.info("[Z7SyncMapDataStore.loadMap()]");
    m.rebuildSyncCache();
  }

  public final Result sync() {
    dataProvider.getOutputSpec().clearSyncCache();
    if (syncMode == 0) {
      return Result.SUCCESS;
    }
    return dataProvider.getOutputSpec().incrementCount();
  }

  public final Result addItem(int storeId, int syncId, Value data, Persistable attributes, short syncPriority) {
    return addItemInternal(true, storeId, syncId, data, attributes, syncPriority, (short)0, false);
  }

  public final Result updateItem(int storeId, int syncId, Value data, Persistable attributes, short syncPriority,
                              short revision, boolean isProtocolCompareForRemote) {
    return addItemInternal(false, storeId, syncId, data, attributes, syncPriority, revision, isProtocolCompareForRemote);
  }

  public final Result addItem(
    int storeId,
    int syncId,
    Value data,
    Persistable attributes,
    boolean keepLocal,
    boolean protocolCompare)
  {
    return updateItemInternal(true, storeId, syncId, data, attributes, keepLocal, protocolCompare, (short)0);
  }

  public final Result updateItem(int storeId, int syncId, Value data, Persistable attributes, short revision) {
    return updateItemInternal(false, storeId, syncId, data, attributes, false, false, revision);
  }

  public final Result removeItem(int syncId) {
    return removeItemInternal(true, syncId, (short)0);
  }

  public final Result deleteItem(int syncId, short revision) {
    return removeItemInternal(false, syncId, revision);
  }

  public final Result removeItem(int syncId, boolean keepLocal) {
    return modifyItemInternal(true, syncId, (short)0, keepLocal);
  }

  public final Result modifyItem(int syncId, short revision) {
    return modifyItemInternal(false, syncId, revision, false);
  }

  public final Result resolveItem(Value itemId) {
    PendingChange[] i = new PendingChange[1];
    Result r = dataProvider.getOutputSpec().getMapItemByIdentifier(itemId, i);
    if (Result.isSuccess(r)) {
      return dataProvider.getOutputSpec().deleteMapItem(i[0].getIndex());
    } else {
      if (Log.isInfoEnabled()) {
        Log.info("Unable to find item : " + itemId);
      }
    }
    return Result.NOT_FOUND;
  }

  public final Result resolveItem(Value itemId, Value newData) {
    if (newData == null) {
      return resolveItem(itemId);
    }
    PendingChange[] i = new PendingChange[1];
    Result r = dataProvider.getOutputSpec().getMapItemByIdentifier(itemId, i);
    if (Result.isSuccess(r)) {
      i[0].setContent(newData);
      return dataProvider.getOutputSpec().updateMapItem(i[0]);
    } else {
      if (Log.isInfoEnabled()) {
        Log.info("Unable to find item : " + itemId);
      }
    }
    return Result.NOT_FOUND;
  }

  public final PendingChange getItem(int syncId) {
    PendingChange[] i = new PendingChange[1];
    Result r = dataProvider.getOutputSpec().getMapItemBySyncId(syncId, i);
    if (Result.isSuccess(r)) {
      return i[0];
    }
    return null;
  }

  public final PendingChange findItem(Value storeId) {
    PendingChange[] i = new PendingChange[1];
    Result r = dataProvider.getOutputSpec().getMapItemByIdentifier(storeId, i);
    if (Result.isSuccess(r)) {
      return i[0];
    }
    return null;
  }

  public final Result setItemValue(int syncId, short flags, short revision) {
    PendingChange[] i = new PendingChange[1];
    Result r = dataProvider.getOutputSpec().getMapItemBySyncId(syncId, i);
    if (Result.isFailure(r)) {
      return r;
    }
    r = i[0].complete(flags, revision);
    if (Result.isFailure(r)) {
      return r;
    }
    return dataProvider.getOutputSpec().updateMapItem(i[0]);
  }

  public final Result setItemValues(int syncId, short flags, short revision) {
    if (!syncEnabled) {
      return Result.SUCCESS;
    }
    PendingChange[] i = new PendingChange[1];
    Result r = dataProvider.getOutputSpec().getMapItemBySyncId(syncId, i);
    if (Result.isFailure(r)) {
      return r;
    }
    i[0].completeRemaining(flags, revision);
    return Result.SUCCESS;
  }

  public final Result processItem(int syncId) {
    if (!syncEnabled) {
      return Result.SUCCESS;
    }
    PendingChange[] i = new PendingChange[1];
    Result r = dataProvider.getOutputSpec().getMapItemBySyncId(syncId, i);
    if (Result.isFailure(r)) {
      return r;
    }
    r = i[0].clearNext();
    if (Result.isFailure(r)) {
      return r;
    }
    return Result.SUCCESS;
  }

  public final Result getItemData(int index, Value[] data) {
    PendingChange[] i = new PendingChange[1];
    Result r = dataProvider.getOutputSpec().getMapItemBySyncId(index, i);
    if (Result.isFailure(r)) {
      return r;
    }
    data[0] = i[0].getContent();
    return r;
  }

  public final Result getItemId(Value data, int[] index) {
    if (data.getTypeCode() == 1) {
      return getFolderItemId((FixedTypeMessage)data, index);
    }
    PendingChange[] i = new PendingChange[1];
    Result r = dataProvider.getOutputSpec().getMapItemByIdentifier(data, i);
    if (Result.isFailure(r)) {
      return r;
    }
    index[0] = i[0].getIndex();
    return r;
  }

  public final Result getItemFolder(int syncId, FixedTypeMessage[] folder) {
    if (CharUtils.isFolderId(syncId)) {
      Result r = dataProvider.getInputSpec().newFolderId(syncId, folder);
      if (Result.isFailure(r)) {
        return Result.NOT_FOUND;
      }
      return Result.SUCCESS;
    }
    PendingChange[] i = new PendingChange[1];
    Result r = dataProvider.getOutputSpec().getMapItemBySyncId(syncId, i);
    if (Result.isFailure(r)) {
      return r;
    }
    folder[0] = (FixedTypeMessage)i[0].getContent();
    return r;
  }

  public final Result getFolderItemId(FixedTypeMessage folder, int[] index) {
    if (folder == null || folder.isReady()) {
      Result r = dataProvider.getInputSpec().getFolderNativeId(folder, index);
      if (Result.isFailure(r)) {
        return Result.NOT_FOUND;
      }
      return Result.SUCCESS;
    }
    PendingChange[] i = new PendingChange[1];
    Result r = dataProvider.getOutputSpec().getMapItemByIdentifier(folder, i);
    if (Result.isFailure(r)) {
      return r;
    }
    index[0] = i[0].getIndex();
    return r;
  }

  public final Result beginPass() {
    if (tracing) {
      passCount++;
      if (Log.isInfoEnabled()) {
        Log.info("Beginning processing pass " + passCount);
      }
    }
    return Result.SUCCESS;
  }

  public final CacheIterator getChangeList() {
    SyncMapStore m = dataProvider.getOutputSpec();
    return m.itemMap.values().iterator();
  }

  public final Result getItemCount(int[] itemCount) {
    itemCount[0] = dataProvider.getOutputSpec().getStoreType();
    return Result.SUCCESS;
  }

  public final Result getItemState(int itemCount) {
    return dataProvider.getOutputSpec().setCount(itemCount);
  }

  public final int getSyncCount() {
    return dataProvider.getOutputSpec().getCount();
  }

  private void recordPass(int syncId) {
    if (!tracing) {
      return;
    }
    itemPasses.put(new Integer(syncId), new Integer(passCount));
  }

  private Result addItemInternal(
    boolean local,
    int storeId,
    int syncId,
    Value data,
    Persistable attributes,
    short syncPriority,
    short revision,
    boolean protocolCompare)
  {
    recordPass(syncId);
    boolean stored = false;
    PendingChange syncItem = getItem(syncId);
    if (syncItem != null) {
      stored = true;
      if (syncItem.hasBitOne()) {
        Log.warn("Warning, calling _itemAdded for an item(" + syncId + ") already in the sync map");
      }
    }

    if (syncItem == null) {
      syncItem = new PendingChange(storeId, syncId, data, null, syncPriority);
    } else {
      if (local) {
        syncItem.nextSequence();
      }
    }

    if (!local || !syncEnabled) {
      if (syncItem.hasNext()) {
        Log.warn("WARNING: Processing a sync map item add for something that shouldn't have had local pending changes but did.  This could result in a duplicate item and shouldn't ever really happen.");
      }

      syncItem.setKind(storeId);
      syncItem.setContent(data);
      syncItem.setAttributes(attributes);
      syncItem.setRevision(revision);
      syncItem.addStateFlags((short)1);
      if (protocolCompare) {
        syncItem.addStateFlags((short)32);
      }
    } else {
      PendingChange newNext = new PendingChange(storeId, syncId, data, attributes, syncPriority);
      newNext.addStateFlags((short)1);
      if (protocolCompare) {
        newNext.addStateFlags((short)32);
      }
      syncItem.linkTo(newNext);
    }

    Result r;
    if (stored == false) {
      r = dataProvider.getOutputSpec().addMapItem(syncItem);
    } else {
      r = dataProvider.getOutputSpec().updateMapItem(syncItem);
    }
    return r;
  }

  private Result updateItemInternal(
    boolean local,
    int storeId,
    int syncId,
    Value data,
    Persistable attributes,
    boolean keepLocal,
    boolean protocolCompare,
    short revision)
  {
    Result r;

    recordPass(syncId);

    PendingChange syncItem = getItem(syncId);
    if (syncItem == null) {
      return Result.NOT_FOUND;
    }

    PendingChange original = (PendingChange)syncItem.copy();

    boolean needUpdate = false;

    if ((storeId != syncItem.getKind()) || attributes == null || !attributes.matches(syncItem.getRootAttributes()) ||
        (!local && (revision != syncItem.getRevision())) || keepLocal) {

      needUpdate = true;
    }

    if (needUpdate && !protocolCompare) {
      if (local) {
        syncItem.nextSequence();
      } else {
        syncItem.setRevision(revision);
      }
    }

    if (needUpdate) {
      if (syncEnabled && ((local && !protocolCompare) || syncItem.hasNext())) {
        // Now send the changes off to the sync map
        if (data == null) {
          data = syncItem.getContent();
        }
        if (attributes == null) {
          attributes = syncItem.getAttributes();
        }

        PendingChange residual = new PendingChange(storeId, syncId, data, attributes, syncItem.getPriority());
        residual.setSequence(syncItem.getSequence());
        residual.setRevision(syncItem.getRevision());
        residual.addStateFlags((short)(syncItem.getRoot().getStateFlags() | 2));
        if (!local || keepLocal) {
          residual.removeStateFlags((short)16);
        }
        syncItem.linkTo(residual);
      } else {
        syncItem.setKind(storeId);
        if (data != null) {
          syncItem.setContent(data);
        }
        if (attributes != null) {
          syncItem.setAttributes(attributes);
        }
        syncItem.addStateFlags((short)2);
        if (!local || keepLocal) {
          syncItem.removeStateFlags((short)16);
        }
      }
    }

    if (syncItem.matches(original)) {
      if (Log.isDebugEnabled()) {
        Log.debug("skipping update for syncItem " + syncItem.getIndex());
      }
      return Result.SUCCESS;
    }
    r = dataProvider.getOutputSpec().updateMapItem(syncItem);
    return r;
  }

  private Result removeItemInternal(boolean local, int syncId, short revision) {
    recordPass(syncId);
    PendingChange syncItem = getItem(syncId);
    if (syncItem == null) {
      return Result.NOT_FOUND;
    }

    Result r;
    PendingChange residual = null;

    if (local) {
      syncItem.nextSequence();
    } else {
      syncItem.setRevision(revision);
    }

    if ((!local && !syncItem.hasNext()) || !syncEnabled) {
      syncItem.setAttributes((Persistable)null);
      syncItem.addStateFlags((short)4);
      r = dataProvider.getOutputSpec().updateMapItem(syncItem);
      if (Result.isFailure(r)) {
        return r;
      }
    } else {
      residual = new PendingChange(syncItem.getKind(), syncId, syncItem.getContent(), null, syncItem.getPriority());
      residual.setSequence(syncItem.getSequence());
      residual.setRevision(syncItem.getRevision());
      residual.addStateFlags((short)(syncItem.getRoot().getStateFlags() | 4));
      syncItem.linkTo(residual);
    }
    r = dataProvider.getOutputSpec().updateMapItem(syncItem);
    return r;
  }

  private Result modifyItemInternal(boolean local, int syncId, short revision, boolean protocolCompare) {
    recordPass(syncId);
    PendingChange syncItem = getItem(syncId);
    if (syncItem == null) {
      return Result.NOT_FOUND;
    }

    Result r;
    PendingChange residual = null;

    if (local) {
      syncItem.nextSequence();
    } else {
      syncItem.setRevision(revision);
    }

    if (((local && !protocolCompare) || syncItem.hasNext()) && syncEnabled) {
      // need to send this off to be processed.
      residual = new PendingChange(syncItem.getKind(), syncId, syncItem.getContent(), null, syncItem.getPriority());
      residual.setSequence(syncItem.getSequence());
      residual.setRevision(syncItem.getRevision());
      residual.addStateFlags((short)(syncItem.getRoot().getStateFlags() | 16));
      residual.removeStateFlags((short)32);
      syncItem.linkTo(residual);
    } else {
      syncItem.setAttributes((Persistable)null);
      syncItem.addStateFlags((short)16);
      syncItem.removeStateFlags((short)32);
    }
    r = dataProvider.getOutputSpec().updateMapItem(syncItem);
    return r;
  }

  // The same operations as ContentSyncHandler, SyncPackage and MailDataStore name them
  public final Result addLocalItem(int storeId, int syncId, Value data, Persistable attributes, short syncPriority) { return addItem(storeId, syncId, data, attributes, syncPriority); }
  public final Result addItem(int storeId, int syncId, Value data, Persistable attributes, short syncPriority, short revision, boolean protocolCompare) { return updateItem(storeId, syncId, data, attributes, syncPriority, revision, protocolCompare); }
  public final Result changeLocalItem(int storeId, int syncId, Value data, Persistable attributes, boolean keepLocal, boolean protocolCompare) { return addItem(storeId, syncId, data, attributes, keepLocal, protocolCompare); }
  public final Result itemRemotelyDeleted(int syncId, short revision) { return deleteItem(syncId, revision); }
  public final Result itemRemotelyPruned(int syncId, short revision) { return modifyItem(syncId, revision); }
  public final Result setValue(int syncId, boolean keepLocal) { return removeItem(syncId, keepLocal); }
  public final Result reassociateItem(Value itemId, Value newData) { return resolveItem(itemId, newData); }
  public final Result getItemKey(int index, Value[] data) { return getItemData(index, data); }
  public final Result findIndex(Value data, int[] index) { return getItemId(data, index); }
  public final Result lookupIndex(Value data, int[] index) { return getItemId(data, index); }
  public final Result releaseItem(int syncId, short localCount, short remoteCount) { return setItemValues(syncId, localCount, remoteCount); }
  public final PendingChange findMapItem(Value storeId) { return findItem(storeId); }
}
