/*
 * Builds, encodes and consumes one sync package: a map of header fields plus an optional item
 * list. To send, the caller runs produce, which for update packages (type 2) pulls pending changes
 * from the handler's change log into itemList until a size or count limit is hit, and then
 * serialize writes the map. To receive, deserialize stores the raw map, and processReceivedData is
 * then called repeatedly: the first call validates and copies the header, and each call dispatches
 * on package type, handling one received item per call for the item-carrying types. The
 * ContentSyncHandler supplies the sync map, change log, data store and connection state used
 * throughout.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SyncPackage {
   private short version;
   private short packageType;
   private short flags = 0;
   private short sessionId = 0;
   private int transactionId = 0;
   private int dataStoreChangeCount = 0;
   private ContentSyncHandler contentHandler = null;
   private ObjectList2 itemList = new ObjectList();
   /**
    * Running byte count of the encoded header plus every item accepted by addPendingChanges; zero
    * means the header has not been measured yet.
    */
   private int serializedSize;
   /**
    * Set when a package reaches 64 KiB or 40 items, so the caller knows more changes may need
    * another package.
    */
   private boolean limitReached;
   /**
    * Item responses gathered while a received package is processed and handed out after its last
    * item; for result packages (type 5) it holds the received item table instead.
    */
   private ObjectList2 processedItems = null;
   /**
    * Compared with 2 during purge handling to choose between processing a request and a response.
    */
   private int mode = 0;
   private Object context = null;
   /**
    * Raw map set by deserialize; it is set to null when validation fails, which makes every later
    * processReceivedData call return false.
    */
   private IntObjectMap packageData = new IntObjectMap();
   /**
    * Cursor into itemList that lets processReceivedData handle one received item per call.
    */
   private int itemIndex;
   /**
    * Value written into the header as the remaining item count, computed at the end of
    * addPendingChanges.
    */
   private int remainingCount = 0;
   /**
    * True when the local sync count is at or past a nonzero server change count; received items
    * are then logged and answered OK instead of being applied.
    */
   private boolean outdated = false;
   /**
    * Makes validation, header copy and listener notification run only on the first
    * processReceivedData call.
    */
   private boolean received = false;
   private static final Log logger = Log.getLogger();

   /**
    * Starts at version 0, which produce raises to 1; the item index and all counters start at
    * zero.
    */
   public SyncPackage(ContentSyncHandler handler, short packageType, int mode, int dataStoreChangeCount) {
      this.version = 0;
      this.packageType = packageType;
      this.flags = 0;
      this.sessionId = 0;
      this.transactionId = 0;
      this.dataStoreChangeCount = dataStoreChangeCount;
      this.contentHandler = handler;
      this.serializedSize = 0;
      this.limitReached = false;
      this.mode = mode;
      this.context = null;
      this.itemIndex = 0;
      this.bindHandler();
   }

   private void bindHandler() {
      if (this.contentHandler != null) {
         BaseRequest connection = this.contentHandler.getConnection();
         int currentMode = this.mode;
      }

   }

   /**
    * Moves pending changes (state 1) from the change log into itemList, loading missing data from
    * the local store. It stops at 64 KiB, at 40 items, at an oversized item, or when no pending
    * change is left. It returns the last result and sets outMoreToSend[0] when an item was
    * rejected for size or pending changes remain.
    */
   private Result addPendingChanges(boolean[] outMoreToSend) {
      SyncMapDataStore syncMap = this.contentHandler.getSyncMap();
      TransactionLog changeLog = this.contentHandler.getChangeLog();
      Result result = Result.OK;
      boolean canSendAll = true;
      // One-element array so findNextChange can advance the scan position across iterations;
      // removeChange and setChangeState get the same position.
      int[] position = new int[]{0};

      while(canSendAll) {
         try {
            result = Result.OK;
            ChangeItem change;
            // A null change ends the scan; if the log still reports state-1 changes at that point,
            // the mismatch is logged as an error.
            if ((change = changeLog.findNextChange((short)0, 1, position)) == null) {
               if (changeLog.hasChangeState((short)0, 1)) {
                  Log.error("ERROR: getFirstChange returned null for the first item in a SYNC_STATE_PENDING yet we had items in a pending state.  This is a critical issue and needs immediate attention");
               }
               break;
            }

            int changeType;
            PendingChange pending;
            // An add or update whose sync map entry is gone or has bit four set is dropped from
            // the log and its map entry released, then the scan continues.
            if (((changeType = change.getChangeType()) == 1 || changeType == 2) && ((pending = syncMap.getItem(change.getItemId())) == null || pending.hasBitFour())) {
               Log.verbose("Item that was reported as changed / new has already been deleted. Ignoring.");
               changeLog.removeChange((short)0, change, position[0]);
               syncMap.releaseItem(change.getItemId(), change.getLocalChangeCount(), change.getRemoteChangeCount());
               continue;
            }

            Record data = change.getData();
            // Adds and updates without loaded data have to be read from the local data store first
            if (changeType == 1 && (data == null || !data.isLoaded()) || changeType == 2 && data == null) {
               // getItemData fills values[0] with the local id used to fetch the data; a failed
               // lookup drops the change and moves on.
               Value[] values = new Value[1];
               if (Result.isError(syncMap.getItemData(change.getItemId(), values))) {
                  Log.error("Missing local id map for item add, removing from change log");
                  changeLog.removeChange((short)0, change, position[0]);
                  result = Result.OK;
                  continue;
               }

               Value value;
               // Type code 1 takes the folder branch; any other code first resolves the parent
               // folder from getParentRef and then fetches the record from the data store.
               if ((value = values[0]).getTypeCode() == 1) {
                  CharUtils[] folders = new CharUtils[1];
                  result = this.contentHandler.getDataStore().loadFolder();
                  data = folders[0];
               } else {
                  FixedTypeMessage[] parentFolders = new FixedTypeMessage[1];
                  Record[] records = new Record[1];
                  if (!Result.isError(result = syncMap.getItemFolder(change.getParentRef(), parentFolders))) {
                     result = this.contentHandler.getDataStore().getItem(parentFolders[0], value, records);
                     data = records[0];
                  }
               }

               // NOT_PRESENT, or an OK result with a null record, drops the change and continues.
               // Any other error ends the whole call with that result, leaving the items added so
               // far in itemList.
               if (Result.isError(result) || data == null) {
                  if (!result.equals(Result.NOT_PRESENT) && !result.equals(Result.OK)) {
                     Log.warn("Failed to retrieve item data: " + result);
                     return result;
                  }

                  if (!result.equals(Result.OK)) {
                     if (Log.isInfoEnabled()) {
                        Log.info("Item that was reported as changed / new was no longer present. Ignoring.");
                     }
                  } else {
                     Log.error("Missing data for item add, removing from change log");
                  }

                  changeLog.removeChange((short)0, change, position[0]);
                  syncMap.releaseItem(change.getItemId(), change.getLocalChangeCount(), change.getRemoteChangeCount());
                  result = Result.OK;
                  continue;
               }

               (change = new ChangeItem((IntObjectMap)change.toMap())).setData(data);
            }

            // The package header size is counted once before the first item
            if (this.serializedSize == 0) {
               // Measuring with serialize gives the byte size of the encoded header fields, read
               // from the stream's count.
               CountingOutputStream headerStream = new CountingOutputStream();
               this.serialize(headerStream);
               this.serializedSize = headerStream.count;
            }

            // Each change is encoded on its own to learn its size before it is accepted.
            CountingOutputStream itemStream = new CountingOutputStream();

            try {
               ObjectWriter.write(change, itemStream);
            } catch (IOException e) {
               return Result.WRITE_FAILED;
            }

            // 131072 bytes is 128 KiB. A larger item is removed from the log and canSendAll turns
            // false, which ends the loop and forces outMoreToSend true; the call returns
            // ITEM_TOO_LARGE.
            if (itemStream.count > 131072) {
               result = Result.ITEM_TOO_LARGE;
               Log.error("Error: Single serialized sync item in package would be " + itemStream.count + " bytes which is larger than destination limit of: " + 128 * 1024 + " bytes");
               changeLog.removeChange((short)0, change, position[0]);
               canSendAll = false;
            } else {
               // An accepted item gets change state 2 in the log, its bytes are added to the
               // running size, and one transaction is released on the handler.
               this.itemList.add(change);
               changeLog.setChangeState((short)0, change, 2, position[0]);
               this.serializedSize += itemStream.count;
               this.contentHandler.releaseTransactions(1);
               // For example, a 200-byte header plus items totalling 65,400 bytes gives 65,600,
               // which is at least 65,536, so the package closes even with fewer than 40 items.
               if (this.serializedSize >= 64 * 1024) {
                  this.limitReached = true;
                  break;
               }
            }

            // Below 40 items the loop runs again; the 40th accepted item sets limitReached and
            // reaches the break after the finally block.
            if (this.itemList.size() < 40) {
               continue;
            }

            this.limitReached = true;
         } finally {
            // Runs on every iteration, including the continue and return paths, so other threads
            // get a turn during a long scan.
            Thread.yield();
         }
         break;
      }

      // There is more to send if an item was rejected for size or state-1 changes are still in the
      // log.
      boolean hasChanges = changeLog.hasChangeState((short)0, 1);
      outMoreToSend[0] = !canSendAll || hasChanges;
      if (Log.isInfoEnabled()) {
         Log.info("addPendingChanges, bOutMoreToSend[0]=" + outMoreToSend[0] + " canSendAll=" + canSendAll + " txLog.hasChanges=" + hasChanges);
      }

      // remainingCount is the larger of the log's pending count and the handler's count, with a
      // floor of 1, so the header never reports zero while more is expected; for example, 0
      // pending and a count of 0 gives 1.
      if (outMoreToSend[0] || this.contentHandler.hasPendingTransactions()) {
         int remaining;
         if ((remaining = changeLog.countChangeState((short)0, 1)) < this.contentHandler.getCount()) {
            remaining = this.contentHandler.getCount();
         }

         if (remaining == 0) {
            remaining = 1;
         }

         this.remainingCount = remaining;
      } else {
         // Flag value 2 is added only when nothing remains to send and the handler has no pending
         // transactions.
         this.addFlags((short)2);
         this.remainingCount = 0;
      }

      return result;
   }

   /**
    * Appends with no size or count check, unlike addPendingChanges, and always returns OK.
    */
   final Result addItem(ChangeItem change) {
      this.itemList.add(change);
      return Result.OK;
   }

   /**
    * Sets version to 1 and clears outMoreToSend[0]. Only type 2 gathers content; types 1 and 3 to
    * 11 succeed with nothing added, and any other type returns WRITE_FAILED.
    */
   public final Result produce(boolean[] outMoreToSend) {
      this.version = 1;
      outMoreToSend[0] = false;
      switch(this.packageType) {
      case 1:
         return Result.OK;
      case 2:
         return this.addPendingChanges(outMoreToSend);
      case 3:
         return Result.OK;
      case 4:
         return Result.OK;
      case 5:
         return Result.OK;
      case 6:
         return Result.OK;
      case 7:
         return Result.OK;
      case 8:
         return Result.OK;
      case 9:
         return Result.OK;
      case 10:
         return Result.OK;
      case 11:
         return Result.OK;
      default:
         Log.error("Package type " + this.packageType + " unknown.");
         return Result.WRITE_FAILED;
      }
   }

   /**
    * Writes each header field as a map entry under its key and adds itemList only for types 2, 4
    * to 7 and 9 to 11; types 1, 3 and 8 carry the header alone. An unknown type is logged but
    * still written, and an IOException gives WRITE_FAILED.
    */
   public final Result serialize(OutputStream stream) {
      IntObjectMap map;
      (map = new IntObjectMap()).put(1051676, new Short(this.version));
      map.put(1051657, new Short(this.packageType));
      map.put(1051658, new Short(this.flags));
      map.put(1051659, new Short(this.sessionId));
      map.put(1051660, new Integer(this.transactionId));
      map.put(1051681, new Integer(this.dataStoreChangeCount));
      map.put(1051680, new Integer(this.remainingCount));
      if (Log.isDebugEnabled()) {
         Log.debug("Z7SyncPackage::serialize type=" + this.packageType);
      }

      switch(this.packageType) {
      case 1:
         break;
      case 2:
      case 4:
      case 5:
      case 6:
      case 7:
      case 9:
      case 10:
      case 11:
         map.put(1051661, this.itemList);
         break;
      case 3:
         break;
      case 8:
         break;
      default:
         Log.error("Package type " + this.packageType + " unknown.");
      }

      try {
         ObjectWriter.write(map, stream);
         return Result.OK;
      } catch (IOException e) {
         return Result.WRITE_FAILED;
      }
   }

   /**
    * Only decoding happens here, and any IOException gives READ_FAILED; validation and header
    * extraction wait for processReceivedData.
    */
   public final Result deserialize(InputStream stream) {
      Result result = Result.OK;

      try {
         this.packageData = (IntObjectMap)ObjectWriter.read(stream);
         return result;
      } catch (IOException e) {
         return Result.READ_FAILED;
      }
   }

   /**
    * The caller repeats this while it returns true, which means items of this package remain.
    * outResult[0] carries the status for the package type, and outProcessedItems[0] is filled only
    * after the last item of an item-carrying package. A handler passed here is adopted only when
    * none was set; a different one is warned about and ignored.
    */
   public final boolean processReceivedData(ContentSyncHandler handler, Result[] outResult, ObjectList2[] outProcessedItems) {
      if (Log.isDebugEnabled()) {
         Log.debug("Z7SyncPackage::processReceivedData");
      }

      if (this.contentHandler == null) {
         if (handler == null) {
            Log.error("Error, trying to process received sync data with a null content handler");
            return false;
         }

         this.contentHandler = handler;
         this.bindHandler();
      } else if (this.contentHandler != handler) {
         Log.warn("Warning, trying to change sync content handler during the processing of a single sync package");
      }

      outResult[0] = Result.OK;
      // A package whose data is missing, or whose validation failed, returns false with an OK
      // result.
      if (this.packageData == null) {
         return false;
      } else {
         if (!this.received) {
            boolean valid;
            // The labelled block lets the item loops stop at the first bad entry, with valid
            // false.
            validation: {
               Object data = this.packageData;
               IntObjectMap map;
               ObjectList2 entries;
               if (!(data instanceof IntObjectMap)) {
                  Log.error("Sync package type is incorrect");
                  valid = false;
               } else if (!((map = (IntObjectMap)data).get2(1051676) instanceof Short)) {
                  Log.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_VERSION) type is incorrect");
                  valid = false;
               } else if (!(map.get2(1051657) instanceof Short)) {
                  Log.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_PACKAGE_TYPE) type is incorrect");
                  valid = false;
               } else if (!(map.get2(1051658) instanceof Short)) {
                  Log.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_PACKAGE_FLAGS) type is incorrect");
                  valid = false;
               } else if (!(map.get2(1051659) instanceof Short)) {
                  Log.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_SESSION_ID) type is incorrect");
                  valid = false;
               } else if (!(map.get2(1051660) instanceof Integer)) {
                  Log.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_TRANSACTION_ID) type is incorrect");
                  valid = false;
               } else if (!(map.get2(1051681) instanceof Integer)) {
                  Log.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_DATA_STORE_CHANGE_COUNT) type is incorrect");
                  valid = false;
               } else if (!(map.get2(1051680) instanceof Integer)) {
                  Log.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_REMAINING_ITEM_COUNT) type is incorrect");
                  valid = false;
               } else if (map.getShort(1051657, (short)0) != 5) {
                  // Change packages may omit the item list; entries are change items
                  if (map.get2(1051661) != null && !(map.get2(1051661) instanceof ObjectList2)) {
                     Log.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_ITEM_LIST) type is incorrect");
                     valid = false;
                  } else {
                     if ((entries = (ObjectList2)map.get2(1051661)) != null) {
                        int size = entries.size();

                        for(int i = 0; i < size; ++i) {
                           if (!(entries.get(i) instanceof IntObjectMap)) {
                              Log.error("syncPackage itemList entry type is incorrect");
                              valid = false;
                              break validation;
                           }

                           IntObjectMap entry;
                           if ((entry = (IntObjectMap)entries.get(i)) == null) {
                              valid = false;
                              break validation;
                           }

                           ChangeItem change;
                           if (!(change = new ChangeItem(entry)).validate(this.contentHandler.getConnection().getState())) {
                              valid = false;
                              break validation;
                           }
                        }

                        valid = true;
                     } else {
                        valid = true;
                     }
                  }
               } else if (!(map.get2(1051661) instanceof ObjectList2)) {
                  // Result packages require an item list of item responses
                  Log.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_ITEM_LIST) type is incorrect");
                  valid = false;
               } else {
                  // Here each entry is checked as an ItemResponse instead of a ChangeItem; an
                  // empty list is accepted.
                  if ((entries = (ObjectList2)map.get2(1051661)) != null) {
                     int size = entries.size();

                     for(int i = 0; i < size; ++i) {
                        if (!(entries.get(i) instanceof IntObjectMap)) {
                           Log.error("syncPackage itemList entry type is incorrect");
                           valid = false;
                           break validation;
                        }

                        IntObjectMap entry;
                        if ((entry = (IntObjectMap)entries.get(i)) == null) {
                           valid = false;
                           break validation;
                        }

                        if (!(new ItemResponse(entry)).validate(this.contentHandler.getConnection().getState())) {
                           valid = false;
                           break validation;
                        }
                     }

                     valid = true;
                  } else {
                     valid = true;
                  }
               }
            }

            if (!valid) {
               Log.error("The received sync package contains invalid entries.");
               if (Log.isDebugEnabled()) {
                  Log.debug("Sync package data: " + this.packageData);
               }

               // Clearing packageData makes every later call return false at the null check.
               this.packageData = null;
               return false;
            }

            // Validation required every one of these keys, so the default values are not used
            // here.
            this.version = this.packageData.getShort(1051676, (short)0);
            this.packageType = this.packageData.getShort(1051657, (short)0);
            this.flags = this.packageData.getShort(1051658, (short)0);
            this.sessionId = this.packageData.getShort(1051659, (short)0);
            this.transactionId = this.packageData.getInt(1051660, 0);
            this.dataStoreChangeCount = this.packageData.getInt(1051681, 0);
            this.remainingCount = this.packageData.getInt(1051680, 0);
            // Both lists are cleared so the dispatch below reloads them from packageData.
            this.itemList = null;
            this.processedItems = null;
            if (Log.isVerboseEnabled()) {
               Log.verbose("<=== Received sync package of type " + this.packageType + ", content id " + MessageConnection2.contentIdToString(this.contentHandler.getConnection().getState().value));
            }

            this.logPackage(this.contentHandler.getConnection());
            // For sync type 0, a mismatch between the local sync count and the server's change
            // count either marks the package outdated (local count at or above a nonzero server
            // count, e.g. local 7, server 5) or, when the server count is higher or zero (e.g.
            // local 5, server 9), resets the sync map and the local data store before new data is
            // applied.
            int syncCount = this.contentHandler.getSyncMap().getSyncCount();
            if (this.contentHandler.getSyncType() == 0 && syncCount != this.dataStoreChangeCount) {
               if (syncCount >= this.dataStoreChangeCount && this.dataStoreChangeCount != 0) {
                  this.outdated = true;
               } else {
                  Log.verbose("Server data store version changed from: " + syncCount + " to " + this.dataStoreChangeCount + "  need to reset client data stores and maps in preparation for new server data");
                  this.contentHandler.getSyncMap().getItemState(this.dataStoreChangeCount);
                  this.contentHandler.getSyncMap().sync();
                  this.contentHandler.getDataStore().resetData();
               }
            }

            // Listeners are not notified of outdated packages.
            if (!this.outdated) {
               this.contentHandler.notifyListeners(this);
            }

            this.received = true;
         }

         // Only the item-carrying types 2, 4, 6 and 7 can set this to true.
         boolean moreToProcess = false;
         switch(this.packageType) {
         case 1:
         case 3:
            outResult[0] = this.contentHandler.reset();
            break;
         case 2:
         case 4:
         case 6:
         case 7:
            // On the first dispatch call the list is loaded, a transaction is opened and
            // processedItems is sized to the list.
            if (this.itemList == null) {
               this.itemList = (ObjectList2)this.packageData.get2(1051661);
               if (this.itemList != null) {
                  this.itemIndex = 0;
                  this.contentHandler.beginTransaction(-1);
                  this.processedItems = new ObjectList(this.itemList.size());
               }
            }

            // One item is processed per call
            if (this.itemList != null) {
               // Handles the item at itemIndex and records its ItemResponse with the change
               // attached. CONFLICT_RESOLVED and OLD_UPDATE count as error results but are logged
               // only at info level; a null response is warned about and nothing is recorded.
               if (this.itemIndex < this.itemList.size()) {
                  ChangeItem change = new ChangeItem((IntObjectMap)this.itemList.get(this.itemIndex));
                  ItemResponse response = new ItemResponse(Result.OK);
                  if (!this.outdated) {
                     response = this.contentHandler.processReceivedItem(this.context, change);
                  } else {
                     Log.warn("Received outdated package, ignoring changes for item " + change.getItemId());
                  }

                  if (response != null) {
                     response.setChange(change);
                     this.processedItems.add(response);
                     if (Result.isError(response.getResult())) {
                        if (response.getResult().equals(Result.CONFLICT_RESOLVED)) {
                           if (Log.isInfoEnabled()) {
                              Log.info("processReceivedItem call resolved a sync conflict");
                           }
                        } else if (response.getResult().equals(Result.OLD_UPDATE)) {
                           if (Log.isInfoEnabled()) {
                              Log.info("processReceivedItem call processed an old update");
                           }
                        } else {
                           Log.warn("processReceivedItem call failed for '" + change.getItemId() + "', result: " + response.getResult());
                        }
                     }
                  } else {
                     Log.warn("processReceivedItem did not return result for item" + change.getItemId());
                  }
               }

               // With 3 items, the first two calls end at index 1 and 2 and return true; the third
               // reaches 3, hands out processedItems, clears it and ends the transaction. An empty
               // list takes the same final branch on its first call.
               ++this.itemIndex;
               if (this.itemIndex < this.itemList.size()) {
                  moreToProcess = true;
               } else if (this.itemIndex != this.itemList.size() && this.itemList.size() != 0) {
                  Log.error("Error, m_curItemIndex=" + this.itemIndex + " and m_itemList.size()=" + this.itemList.size());
               } else {
                  outProcessedItems[0] = this.processedItems;
                  this.processedItems = null;
                  this.contentHandler.endTransaction();
               }
            }
            break;
         case 5:
            // Result packages keep the received response table in processedItems and leave the
            // work to onResultReceived, which runs on every call; this case always returns false.
            if (this.processedItems == null) {
               this.processedItems = this.packageData.getTable(1051661);
               if (this.processedItems != null) {
                  this.itemIndex = 0;
               }
            }

            this.contentHandler.onResultReceived(this.context, this);
            break;
         case 8:
            // The handler's status becomes the result for type 8.
            outResult[0] = this.contentHandler.getStatus();
            break;
         case 9:
         case 10:
            break;
         case 11:
            // The purge list is placed in itemList, where getItemList can read it; mode 2 treats
            // the package as a request and any other mode as a response.
            this.itemList = this.packageData.getTable(1051661);
            if (this.mode == 2) {
               outResult[0] = this.contentHandler.processPurgeRequest(this.context, this);
            } else {
               this.contentHandler.processPurgeResponse(this.context, this);
               outResult[0] = Result.OK;
            }
            break;
         default:
            // Any other type yields UNKNOWN_TYPE and returns false.
            outResult[0] = Result.UNKNOWN_TYPE;
            Log.error("Package type " + this.packageType + " unknown.");
         }

         return moreToProcess;
      }
   }

   public final short getPackageType() {
      return this.packageType;
   }

   /**
    * ORs bits in; no method clears them.
    */
   public final void addFlags(short flags) {
      this.flags = (short)(this.flags | flags);
   }

   /**
    * Tests only bit 1, not the value 2 that addPendingChanges adds.
    */
   public final boolean hasFlagSet() {
      return (this.flags & 1) != 0;
   }

   public final ObjectList2 getItemList() {
      return this.itemList;
   }

   public final ObjectList2 getProcessedItems() {
      return this.processedItems;
   }

   public final int getSerializedSize() {
      return this.serializedSize;
   }

   public final boolean isLimitReached() {
      return this.limitReached;
   }

   public final int getMode() {
      return this.mode;
   }

   public final void setContext(Object context) {
      this.context = context;
   }

   public final Object getContext() {
      return this.context;
   }

   /**
    * Logs the header at info level and one line per item at verbose level. When itemList is null
    * or empty, the list stored in packageData is used, so a received package can be logged before
    * its items are loaded.
    */
   public final void logPackage(BaseRequest connection) {
      ObjectList2 items;
      Object listValue;
      if ((items = this.itemList) == null || items.size() == 0) {
         listValue = this.packageData.get2(1051661);
         if (listValue instanceof ObjectList2) {
            items = (ObjectList2)listValue;
         }
      }

      if (Log.isInfoEnabled()) {
         String typeName;
         switch(this.packageType) {
         case 1:
            typeName = "get updates";
            break;
         case 2:
            typeName = "updates";
            break;
         case 3:
            typeName = "start full item refresh";
            break;
         case 4:
            typeName = "full item refresh";
            break;
         case 5:
            typeName = "results";
            break;
         case 6:
            typeName = "get item data";
            break;
         case 7:
            typeName = "item data";
            break;
         case 8:
            typeName = "check for updates";
            break;
         case 9:
            typeName = "get inconsistent items";
            break;
         case 10:
            typeName = "inconsistent items";
            break;
         case 11:
            typeName = "purge folder";
            break;
         default:
            typeName = "unknown (" + this.packageType + ")";
         }

         Log.info("    version " + this.version + ", type '" + typeName + "', flags " + this.flags + ", session id " + this.sessionId + ", transaction id " + this.transactionId + ", data store change count " + this.dataStoreChangeCount + ", " + (items == null ? 0 : items.size()) + " items in package");
      }

      if (Log.isVerboseEnabled()) {
         int count = items != null ? items.size() : 0;

         for(int i = 0; i < count; ++i) {
            ChangeItem change = new ChangeItem((IntObjectMap)items.get(i));
            String changeName;
            switch(change.getChangeType()) {
            case 1:
               changeName = "add";
               break;
            case 2:
               changeName = "update";
               break;
            case 3:
               changeName = "delete";
               break;
            case 4:
               changeName = "item request";
               break;
            case 5:
               changeName = "item response";
               break;
            case 6:
               changeName = "prune";
               break;
            case 7:
               changeName = "status";
               break;
            default:
               changeName = "unknown";
            }

            String description;
            Record data;
            if ((data = change.getData()) == null) {
               description = "<null>";
            } else {
               // Data type 1 is described by its folder name; other data is wrapped by content
               // type, chosen by the connection state value.
               ShortHolder state = connection.getState();
               short dataType = change.getDataType();
               if (dataType == 1) {
                  description = (new CharUtils(data)).getName();
               } else {
                  switch(state.value) {
                  case 256:
                     MailMessage message = new MailMessage(data);
                     String subject;
                     // Mail without a subject is described by its read state instead.
                     if ((subject = message.getSubject()) == null) {
                        subject = message.isUnread() ? "(unread)" : "(read)";
                     }

                     description = subject;
                     break;
                  case 257:
                     IntObjectMap event = new CalendarEvent(data);
                     description = event.getString(1055745, (String)null);
                     break;
                  case 258:
                     Contact2 contact = new Contact2(data);
                     ChangeItem contactChange = new ChangeItem(contact);
                     description = Contact2.formatItem(contactChange);
                     break;
                  case 281:
                     IntObjectMap task = new TaskEntry();
                     description = task.getString(1074179, (String)null);
                     break;
                  default:
                     description = "Wrong datatype " + dataType;
                  }
               }
            }

            short itemDataType = change.getDataType();
            String dataTypeName;
            switch(itemDataType) {
            case 1:
               dataTypeName = "Folder";
               break;
            case 101:
               dataTypeName = "PIM Item";
               break;
            default:
               dataTypeName = "unknown (" + itemDataType + ")";
            }

            Log.verbose("    item id " + change.getItemId() + ", data type " + dataTypeName + ", lc " + change.getLocalChangeCount() + ", rc " + change.getRemoteChangeCount() + ", type '" + changeName + "': " + description);
            // Yields between items so a long verbose dump does not hold the thread.
            Thread.yield();
         }
      }
   }
}
