/*
 * Converts a fixed set of value and domain object types to and from a tagged binary form over
 * DataOutputStream and DataInputStream. Every value passed to writeObject is preceded by an int
 * type tag, and readObject switches on that tag to rebuild the object. Both directions recurse for
 * containers such as lists, maps, hashtables and int-keyed maps, whose elements each carry their
 * own tag. Readers must consume fields in exactly the order the matching writer emits them, since
 * only the tag marks where a record starts. Strings are stored either length-prefixed or in
 * fixed-width space-padded fields that are trimmed on read, and serialize and fromBytes wrap the
 * two directions around in-memory buffers.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Has no fields; every method is static and works only on the streams and objects passed in.
 */
final public class DataSerializer {

    /**
     * Reads one tag-prefixed value and returns the object it describes, recursing for nested
     * values. Tag 26 and any unknown tag yield null, so a null or an unsupported object written by
     * writeObject reads back as null. A ClassCastException raised while casting a nested value,
     * for example an Account address that is not a NodeId, is logged and turns the whole result
     * into null. IOExceptions, including EOFException on short input, propagate to the caller.
     */
    public static Object readObject(DataInputStream dataIn) throws IOException {
        final int type = dataIn.readInt();

        try {
            switch (type) {
                case 0:
                case 2:
                case 3:
                case 4:
                case 5:
                case 9:
                case 18:
                case 23:
                case 31:
                    // All int-keyed map types share one layout, a count followed by key and value
                    // pairs; the tag only decides which IntObjectMap subclass readTypedIntArrayMap
                    // creates.
                    return readTypedIntArrayMap(dataIn, type);
                case 8:
                    return readObjectMap(dataIn);
                case 10:
                    return readByteArray(dataIn);
                case 11:
                    return Byte.valueOf(dataIn.readByte());
                case 12:
                    return Long.valueOf(dataIn.readLong());
                case 13:
                    return readString(dataIn);
                case 14:
                    // Returns the BoolValues constants instead of allocating, so equal flags yield
                    // the same instances.
                    return dataIn.readBoolean() ? BoolValues.TRUE : BoolValues.FALSE;
                case 15:
                    return Integer.valueOf(dataIn.readInt());
                case 16:
                    return Short.valueOf(dataIn.readShort());
                case 17:
                    return readDate(dataIn);
                case 19:
                    return readMailHeader(dataIn);
                case 20: {
                    // Three shorts precede the folder's map, in the positions writeObject's tag 20
                    // case writes them; they are applied with setIds only after the map is read,
                    // because readTypedIntArrayMap creates the Folder instance.
                    short folderType = dataIn.readShort();
                    short ownerId = dataIn.readShort();
                    short parentId = dataIn.readShort();
                    // The cast holds because tag 20 makes readTypedIntArrayMap construct a Folder.
                    Folder folder = (Folder) readTypedIntArrayMap(dataIn, 20);
                    folder.setIds(folderType, ownerId, parentId);
                    // Flags, rank and the folder's extra data follow the map in the order
                    // writeObject writes them; readExtra must consume exactly what writeExtra
                    // produced.
                    folder.subscribed = dataIn.readBoolean();
                    folder.hidden = dataIn.readBoolean();
                    folder.rank = dataIn.readShort();
                    folder.readExtra(dataIn);
                    return folder;
                }
                case 21:
                    return readObjectList(dataIn);
                case 22: {
                    // Fixed-width fields use the same byte widths as writeObject (255, 113, 50 and
                    // so on); changing any width on one side shifts every later field.
                    String accountName = readFixedString(dataIn, 255);
                    Account account = new Account(accountName);
                    account.accountName = accountName;
                    account.accountId = dataIn.readInt();
                    // Discards the byte that writeObject always writes as 0 ahead of the status.
                    dataIn.readByte();
                    account.accountStatus = dataIn.readByte();
                    // Any positive byte counts as dirty; writeObject writes 1 or 0.
                    account.dirty = dataIn.readByte() > 0;
                    account.defaultFolderId = dataIn.readByte();
                    // The address is a nested tagged value, normally tag 27; any other type makes
                    // this cast fail and readObject returns null for the whole account.
                    account.address = (NodeId) readObject(dataIn);
                    account.displayName = readFixedString(dataIn, 113);
                    account.serverUrl = readFixedString(dataIn, 50);
                    // isDefault has no field of its own: writeObject stores the server URL only
                    // for a default account and a blank field otherwise, so a non-blank URL after
                    // trimming restores the flag. A non-default account with a URL therefore reads
                    // back with an empty URL and isDefault false.
                    account.isDefault = account.serverUrl.length() > 0;
                    account.userName = readFixedString(dataIn, 255);
                    account.password = readFixedString(dataIn, 255);
                    account.localeTag = readFixedString(dataIn, 255);
                    account.emailAddress = readFixedString(dataIn, 255);
                    // This int slot is held aside and, when positive, copied into intSettings once
                    // that map has been read.
                    int folderId = dataIn.readInt();
                    account.lastSyncTime = dataIn.readLong();
                    account.deliveryIndex = dataIn.readInt();
                    account.maxRetries = dataIn.readInt();
                    account.autoSync = dataIn.readBoolean();
                    account.hasCredentials = dataIn.readBoolean();
                    // The service flag, the three settings maps and the tag form an optional tail;
                    // when the input reports no remaining bytes the account keeps whatever its
                    // constructor set for them.
                    if (dataIn.available() > 0) {
                        boolean serviceEnabled = dataIn.readBoolean();
                        account.applyExclusiveMode(serviceEnabled, serviceEnabled);
                        account.intSettings = readTypedIntArrayMap(dataIn, 9);
                        // Must run after intSettings is assigned, because that assignment replaces
                        // the whole map and would drop a setting stored earlier.
                        if (folderId > 0) {
                            account.putIntSetting(256, folderId);
                        }
                        account.serviceStates = readTypedIntArrayMap(dataIn, 9);
                        account.settings = readTypedIntArrayMap(dataIn, 9);
                        account.tag = readFixedString(dataIn, 255);
                    }
                    return account;
                }
                case 25: {
                    Value content = null;
                    Persistable attributes = null;
                    int accountId = -1;
                    short priority = -1;
                    int idx;
                    int requestId = 0;
                    boolean hasStub;

                    // Chooses the record layout from the exact number of bytes still available:
                    // 16, 18 or 26 means the short stub form, anything else the full
                    // ItemIdentifier form. For a stub, requestId (4) plus index (4) plus priority
                    // (2) plus sequence, revision and mask (6) gives 16; with priority 256 the
                    // accountId (4), subType (4) and parent folder (2) add 10, giving 26.
                    int available = dataIn.available();
                    if (available != 26 && available != 18 && available != 16) {
                        hasStub = false;
                        ItemIdentifier id = new ItemIdentifier();
                        id.readFrom(dataIn);
                        content = id;
                        idx = dataIn.readInt();
                        Log.log("Deserializing CONTENT:" + ((ItemIdentifier) content).contentType);
                        boolean hasAttributes = dataIn.readBoolean();
                        if (hasAttributes) {
                            // The attributes class is picked from the identifier's content type
                            // before reading, since the stream carries only the attribute fields
                            // and not their type.
                            switch (((ItemIdentifier) content).contentType) {
                                case 281: {
                                    attributes = new BoolSetting(-1);
                                    break;
                                }
                                case 256: {
                                    attributes = new FlagUpdate();
                                    break;
                                }
                                case 257: {
                                    attributes = new CalendarId(-1L);
                                    break;
                                }
                                case 258: {
                                    attributes = new ContactIdentity(-1L);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            attributes.readFrom(dataIn);
                        }
                    } else {
                        // In the stub form a request id stands in for the full identifier, and the
                        // priority decides whether an account id and sub-type follow.
                        requestId = dataIn.readInt();
                        idx = dataIn.readInt();
                        priority = dataIn.readShort();
                        hasStub = true;
                        if (priority == 256) {
                            accountId = dataIn.readInt();
                            int subType = dataIn.readInt();
                            if (subType != 26) {
                                // The FlagUpdate is created empty; no fields are read into it.
                                FlagUpdate pc = new FlagUpdate();
                                attributes = pc;
                            }
                        }
                    }
                    // Sequence, revision and state-flag mask end both layouts, matching the last
                    // three shorts writeObject writes for tag 25.
                    short sequence = dataIn.readShort();
                    short revision = dataIn.readShort();
                    short mask = dataIn.readShort();
                    PendingChange pendingChange;
                    if (hasStub) {
                        // Priority 256 stubs rebuild an ItemIdentifier from the request id, parent
                        // folder and account id; other stubs wrap the request id in an IntWrapper
                        // with parent -1.
                        if (priority == 256) {
                            short parentFolder = dataIn.readShort();
                            ItemIdentifier stubId = new ItemIdentifier(
                                    new Integer(requestId),
                                    parentFolder,
                                    accountId,
                                    (short) 256
                            );
                            pendingChange = new PendingChange(parentFolder, idx, stubId, attributes, priority);
                        } else {
                            pendingChange = new PendingChange(-1,
                                    idx, new IntWrapper(requestId),
                                    attributes,
                                    priority);
                        }
                    } else {
                        // The full form takes its parent folder from the identifier and always
                        // gets priority 101, since that layout stores no priority.
                        pendingChange = new PendingChange(((ItemIdentifier) content).parentFolder,
                                idx, content, attributes, (short) 101);
                    }
                    pendingChange.setSequence(sequence);
                    pendingChange.setRevision(revision);
                    pendingChange.addStateFlags(mask);

                    return pendingChange;
                }
                case 26: {
                    return null;
                }
                case 28: {
                    // writeObject stores a ProfileRecord as the untagged map from toMessage(), so
                    // it comes back as a plain IntObjectMap handed to the constructor.
                    return new ProfileRecord(readTypedIntArrayMap(dataIn, 9));
                }
                case 27:
                    // Wraps the raw bytes written from NodeId.toBytes, passing 0 as the second
                    // constructor argument.
                    return new NodeId(readByteArray(dataIn), 0);
                case 29:
                    return readHashtable(dataIn);
                case 30: {
                    Resource resource = new Resource();
                    resource.resourceUid = readString(dataIn);
                    resource.contentType = readString(dataIn);
                    resource.provisioningId = readString(dataIn);
                    resource.locale = readString(dataIn);
                    // Field order matches writeMessagePart: four length-prefixed strings, the
                    // modification time in milliseconds, then a length-prefixed byte block read
                    // with readFully.
                    resource.lastModified = new Date(dataIn.readLong());
                    resource.data = new byte[dataIn.readInt()];
                    dataIn.readFully(resource.data);
                    return resource;
                }
                case 32:
                    return readLongArray(dataIn);
                case 33: {
                    // Tag 33 is read through ObjectWriter.readRoot while writing goes through
                    // writeShortRecord, so the two must agree on layout.
                    ObjectWriter objectWriter = new ObjectWriter(dataIn);
                    return objectWriter.readRoot();
                }
                case 34:
                    return ObjectWriter.readError(dataIn);
                case 35: {
                    Z7Setting protocolSetting = new Z7Setting();
                    Result overallStatus = protocolSetting.readFrom(dataIn);
                    // A failed status from readFrom gives null rather than a partly filled object;
                    // tags 36 and 37 follow the same rule.
                    return Result.isSuccess(overallStatus) ? protocolSetting : null;
                }
                case 36: {
                    SettingValue settingValue = new SettingValue();
                    Result overallStatus = settingValue.readFrom(dataIn);
                    return Result.isSuccess(overallStatus) ? settingValue : null;
                }
                case 37: {
                    RangeSetting rangeSetting = new RangeSetting();
                    Result overallStatus = rangeSetting.readFrom(dataIn);
                    return Result.isSuccess(overallStatus) ? rangeSetting : null;
                }
                case 38: {
                    // The type code and version come first, as writeTypedObject emits them, and
                    // select the concrete page. Codes 258 and 281 are accepted but return null
                    // without reading a body, and any other unknown code also returns null.
                    short typeCode = dataIn.readShort();
                    int version = dataIn.readInt();
                    PropertyPage propertyPage = null;
                    switch (typeCode) {
                        case 0: {
                            propertyPage = new AppSettings();
                            break;
                        }
                        case 256: {
                            propertyPage = new MailOptionsPage(version);
                            break;
                        }
                        case 257: {
                            propertyPage = new SyncIntervalSetting(version);
                            break;
                        }
                        case 258:
                        case 281:
                            break;
                        default: {
                            return null;
                        }
                    }
                    if (null != propertyPage) {
                        propertyPage.readFrom(dataIn);
                    }
                    return propertyPage;
                }
                case 39: {
                    short datFormatVersion = dataIn.readShort();
                    // Only format version 1 is understood; anything else raises
                    // ValidationException carrying the expected and found versions rather than
                    // misreading the counts that follow.
                    if (datFormatVersion != 1) {
                        throw new ValidationException("Expected calendar data version: 1, but got: " + datFormatVersion,
                                new Short((short) 1), new Short(datFormatVersion));
                    }
                    // The three ints line up with writeObject's output: the total entry count, the
                    // number of single-event records that follow, and the number of day groups
                    // after them.
                    int totalEvents = dataIn.readInt();
                    int numEvents = dataIn.readInt();
                    int numDays = dataIn.readInt();
                    CalendarData calendarData = new CalendarData(totalEvents, numEvents, numDays);
                    // Counting down from numEvents runs exactly numEvents times and not at all for
                    // zero, while records are still consumed in stream order. Each event is stored
                    // under its nativeId in a one-element list and also registered through
                    // addEvent.
                    for (int i = numEvents; --i >= 0;) {
                        EventDigest ed = new EventDigest(dataIn.readLong(), dataIn.readLong(),
                                readString(dataIn), dataIn.readInt());
                        ObjectList eventDigests = new ObjectList(1);
                        eventDigests.add(ed);
                        calendarData.eventsByDay.append2(ed.nativeId, eventDigests);
                        calendarData.addEvent(ed);
                    }
                    // Each day group is a day key, a count, and that many recurring digests, each
                    // a normal digest followed by a long recurrence id.
                    for (int i = numDays; --i >= 0;) {
                        int day = dataIn.readInt();
                        int size = dataIn.readInt();
                        ObjectList placeholders = new ObjectList(size);
                        for (int j = size; --j >= 0;) {
                            RecurringEventDigest p = new RecurringEventDigest(dataIn.readLong(), dataIn.readLong(),
                                    readString(dataIn), dataIn.readInt(), dataIn.readLong());
                            placeholders.add(p);
                            calendarData.addPlaceholder(p);
                        }
                        calendarData.placeholdersByDay.append2(day, placeholders);
                    }
                    return calendarData;
                }
                case 40:
                    return readIntArray(dataIn);
                default:
                    return null;
            }
        } catch (ClassCastException e) {
            // Logs the tag so the record type whose nested cast failed can be identified.
            Log.log("ClassCastException [DeSerializing] Type:" + type, e);
            return null;
        }
    }

    /**
     * Decodes a single tag-prefixed value from a byte array; any bytes after that value are
     * ignored.
     */
    public static Object fromBytes(byte[] bytes) throws IOException {
        DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(bytes));
        final Object instance = readObject(dataIn);
        dataIn.close();
        return instance;
    }

    /**
     * Writes the type tag and then the object's body; readObject must see the same tag to read it
     * back.
     */
    public static void writeObject(DataOutputStream dataOut, Object obj) throws IOException {
        // Test order matters: IntObjectMap subclasses are checked first, each specific subclass
        // before the plain map's 9, so a MailMessage gets 0 rather than 9. null maps to 26, and
        // any unlisted type gets -1, which writes only the tag and reads back as null.
        int type = obj == null ? 26
                : obj instanceof IntObjectMap ?
                ((obj instanceof MailMessage)
                        ? 0
                        : (obj instanceof Contact2)
                        ? 23
                        : (obj instanceof CalendarEvent)
                        ? 31
                        : (obj instanceof Folder)
                        ? 20
                        : (obj instanceof CharUtils)
                        ? 18
                        : (obj instanceof AttachmentSyncRecord)
                        ? 2
                        : (obj instanceof ChangeItem)
                        ? 3
                        : (obj instanceof Record)
                        ? 4
                        : (obj instanceof MailAddressProps)
                        ? 5
                        : 9
                )
                : obj instanceof CalendarData
                ? 39
                : obj instanceof RangeSetting
                ? 37
                : obj instanceof SettingValue
                ? 36
                : obj instanceof Z7Setting
                ? 35
                : obj instanceof ObjectList
                ? 21
                : obj instanceof byte[]
                ? 10
                : obj instanceof Byte
                ? 11
                : obj instanceof Long
                ? 12
                : obj instanceof long[]
                ? 32
                : obj instanceof int[]
                ? 40
                : obj instanceof String
                ? 13
                : obj instanceof Boolean
                ? 14
                : obj instanceof Integer
                ? 15
                : obj instanceof Short
                ? 16
                : obj instanceof Date
                ? 17
                : obj instanceof MailHeader
                ? 19
                : obj instanceof ObjectMap2
                ? 8
                : obj instanceof Account
                ? 22
                : obj instanceof PendingChange
                ? 25
                : obj instanceof NodeId
                ? 27
                : obj instanceof ProfileRecord
                ? 28
                : obj instanceof Hashtable
                ? 29
                : obj instanceof Resource
                ? 30
                : obj instanceof TimeZoneInfo
                ? 33
                : obj instanceof PropertyPage
                ? 38
                : obj instanceof ServiceException
                ? 34
                : -1;

        // The tag goes out before the switch, so even tags with no body, such as 26 and -1, still
        // emit four bytes.
        dataOut.writeInt(type);
        switch (type) {
            case 0: {
                MailMessage msg = (MailMessage) obj;
                // Int-keyed subclasses store only their entries; the subclass identity travels in
                // the tag.
                writeIntArrayMap(dataOut, msg);
                break;
            }
            case 2: {
                AttachmentSyncRecord sr = (AttachmentSyncRecord) obj;
                writeIntArrayMap(dataOut, sr);
                break;
            }
            case 3: {
                ChangeItem changeItem = (ChangeItem) obj;
                writeIntArrayMap(dataOut, changeItem);
                break;
            }
            case 4: {
                Record record = (Record) obj;
                writeIntArrayMap(dataOut, record);
                break;
            }
            case 5: {
                MailAddressProps mailAddressProps = (MailAddressProps) obj;
                writeIntArrayMap(dataOut, mailAddressProps);
                break;
            }
            case 6: {
                break;
            }
            case 7: {
                break;
            }
            case 8: {
                ObjectMap2 objectMap = (ObjectMap2) obj;
                // Keys and values are written as full tagged values, so readObjectMap can rebuild
                // keys of any supported type.
                int numObj = objectMap == null ? 0 : objectMap.size();
                dataOut.writeInt(numObj);

                for (int i = 0; i < numObj; i++) {
                    writeObject(dataOut, objectMap.keyAt(i));
                    writeObject(dataOut, objectMap.valueAt(i));
                }
                break;
            }
            case 9: {
                IntObjectMap objectMap = (IntObjectMap) obj;
                writeIntArrayMap(dataOut, objectMap);
                break;
            }
            case 10: {
                writeByteArray(dataOut, (byte[]) obj);
                break;
            }
            case 11: {
                Byte bo = (Byte) obj;
                dataOut.writeByte((bo).byteValue());
                break;
            }
            case 12: {
                Long lo = (Long) obj;
                dataOut.writeLong(lo);
                break;
            }
            case 13: {
                writeString(dataOut, (String) obj);
                break;
            }
            case 14: {
                Boolean bl = (Boolean) obj;
                dataOut.writeBoolean(bl);
                break;
            }
            case 15: {
                Integer io = (Integer) obj;
                dataOut.writeInt(io);
                break;
            }
            case 16: {
                Short so = (Short) obj;
                dataOut.writeShort(so.shortValue());
                break;
            }
            case 17: {
                writeDate(dataOut, (Date) obj);
                break;
            }
            case 18: {
                CharUtils charUtils = (CharUtils) obj;
                writeIntArrayMap(dataOut, charUtils);
                break;
            }
            case 19: {
                MailHeader header = (MailHeader) obj;
                try {
                    writeDate(dataOut, header.date);
                    dataOut.writeBoolean(header.unread);
                    dataOut.writeShort(header.importance);
                    dataOut.writeBoolean(header.hasAttachments);
                    dataOut.writeBoolean(header.deleted);
                    dataOut.writeBoolean(header.replied);
                    dataOut.writeBoolean(header.forwarded);
                    dataOut.writeShort(header.folderId);
                    dataOut.writeInt(header.localId);
                    dataOut.writeInt(header.mailId);
                    dataOut.writeInt(header.messageId);
                    dataOut.writeShort(header.state);
                    dataOut.writeByte(header.replyType);
                    dataOut.writeBoolean(false); // no address lists follow
                    writeString(dataOut, header.sender);
                    // The subject takes a fixed 320-byte field, cut at a character boundary and
                    // space-padded, which readMailHeader trims.
                    writeFixedString(dataOut, header.subject, 320);
                    dataOut.writeBoolean(header.signed);
                    dataOut.writeInt(header.replyId);
                    dataOut.writeShort(header.priority);
                } catch (NullPointerException e) {
                    Log.warn("[DataSerializer] MailHeader not containing needed data for serialization");
                    break;
                }
                break;
            }
            case 20: {
                final Folder folder = (Folder) obj;
                // These three shorts precede the map; readObject reads them back in the same
                // positions and passes them to setIds.
                dataOut.writeShort(folder.folderId);
                dataOut.writeShort(folder.parentId);
                dataOut.writeShort(folder.localId);
                writeIntArrayMap(dataOut, folder);
                dataOut.writeBoolean(folder.subscribed);
                dataOut.writeBoolean(folder.hidden);
                dataOut.writeShort(folder.rank);
                // writeExtra appends folder-specific data last, where readExtra expects it.
                folder.writeExtra(dataOut);
                break;
            }
            case 21: {
                ObjectList objectList = (ObjectList) obj;
                // Size first, then each element tagged, so elements may be of mixed types,
                // including null.
                int size = objectList.size();
                dataOut.writeInt(size);
                for (int i = 0; i < size; i++) {
                    writeObject(dataOut, objectList.get(i));
                }
                break;
            }
            case 22: {
                Account account = (Account) obj;

                writeFixedString(dataOut, account.accountName, 255);
                dataOut.writeInt(account.accountId);
                final byte dirty = (byte) (account.dirty ? 1 : 0);
                // A constant zero byte fills the slot the reader reads and discards before the
                // status.
                dataOut.writeByte(0);
                dataOut.writeByte(account.accountStatus);
                dataOut.writeByte(dirty);
                dataOut.writeByte(account.defaultFolderId);
                writeObject(dataOut, account.address);
                writeFixedString(dataOut, account.displayName, 113);
                // Only a default account's server URL is stored; for others the field is blank,
                // which is how readObject recovers isDefault.
                writeFixedString(dataOut, account.isDefault ? account.serverUrl : "", 50);
                writeFixedString(dataOut, account.userName, 255);
                writeFixedString(dataOut, account.password, 255);
                writeFixedString(dataOut, account.localeTag, 255);
                writeFixedString(dataOut, account.emailAddress, 255);
                // Writes 0 into the int slot that readObject copies into intSettings key 256 only
                // when positive, so this writer never triggers that copy.
                dataOut.writeInt(0);
                dataOut.writeLong(account.lastSyncTime);
                dataOut.writeInt(account.deliveryIndex);
                dataOut.writeInt(account.maxRetries);
                dataOut.writeBoolean(account.autoSync);
                dataOut.writeBoolean(account.hasCredentials);
                // From here on is the tail readObject reads only when bytes remain; the three maps
                // are written untagged and come back as plain IntObjectMap instances whatever
                // their class here.
                dataOut.writeBoolean(account.isServiceEnabled());
                writeIntArrayMap(dataOut, account.intSettings);
                writeIntArrayMap(dataOut, account.serviceStates);
                writeIntArrayMap(dataOut, account.settings);
                writeFixedString(dataOut, account.tag, 255);
                break;
            }
            case 23: {
                Contact2 contact2 = (Contact2) obj;
                writeIntArrayMap(dataOut, contact2);
                break;
            }
            case 25: {
                PendingChange pc = (PendingChange) obj;
                Value content = pc.getContent();
                // Full items write the whole identifier plus an attributes flag; anything else
                // uses the short stub layout, starting with the content's hashCode in the slot
                // readObject reads as the request id.
                if (content instanceof ItemIdentifier) {
                    ((ItemIdentifier) content).writeTo(dataOut);
                    dataOut.writeInt(pc.getIndex());
                    dataOut.writeBoolean(pc.getAttributes() != null);
                    if (pc.getAttributes() != null) {
                        pc.getAttributes().writeTo(dataOut);
                    }
                } else {
                    dataOut.writeInt(pc.getContent().hashCode());
                    dataOut.writeInt(pc.getIndex());
                    dataOut.writeShort(pc.getPriority());
                }
                // These three shorts close both layouts, as readObject expects.
                dataOut.writeShort(pc.getSequence());
                dataOut.writeShort(pc.getRevision());
                dataOut.writeShort(pc.getStateFlags());
                break;
            }
            case 26: {
                break;
            }
            case 28: {
                final ProfileRecord profileRecord = (ProfileRecord) obj;
                writeIntArrayMap(dataOut, profileRecord.toMessage());
                break;
            }
            case 27:
                writeByteArray(dataOut, ((NodeId) obj).toBytes());
                break;
            case 29: {
                Hashtable table = (Hashtable) obj;
                // The count comes first, then each key and its value as tagged pairs in the
                // table's enumeration order; readHashtable reads key before value.
                dataOut.writeInt(table.size());

                Enumeration keys = table.keys();
                while (keys.hasMoreElements()) {
                    Object key = keys.nextElement();
                    writeObject(dataOut, key);
                    writeObject(dataOut, table.get(key));
                }
                break;
            }
            case 30: {
                writeMessagePart(dataOut, (Resource) obj);
                break;
            }
            case 31: {
                CalendarEvent calendarEvent = (CalendarEvent) obj;
                writeIntArrayMap(dataOut, calendarEvent);
                break;
            }
            case 32:
                // Length prefix then each long; readLongArray allocates the array from that
                // prefix.
                long[] data = (long[]) obj;
                dataOut.writeInt(data.length);
                for (int i = 0; i < data.length; ) {
                    dataOut.writeLong(data[i++]);
                }
                break;
            case 33: {
                writeShortRecord(dataOut, (TimeZoneInfo) obj);
                break;
            }
            case 34: {
                ObjectWriter.writeError(dataOut, (ServiceException) obj);
                break;
            }
            case 35: {
                writeProtocolSetting(dataOut, (Z7Setting) obj);
                break;
            }
            case 36: {
                writeSettingValue(dataOut, (SettingValue) obj);
                break;
            }
            case 37: {
                writeRangeSetting(dataOut, (RangeSetting) obj);
                break;
            }
            case 38: {
                writeTypedObject(dataOut, (PropertyPage) obj);
                break;
            }
            case 39: {
                CalendarData calendarData = (CalendarData) obj;
                // Holds the calendar store's lock while counting and writing, so the counts match
                // the entries written as long as other code changing these maps takes the same
                // lock.
                synchronized (CalendarStore.getLock()) {
                    // Format version 1, the only one readObject accepts.
                    dataOut.writeShort(1);
                    int numEvents = calendarData.entries.size();
                    int numDays = calendarData.eventsByDay.size();
                    int numPlaceholders = calendarData.placeholdersByDay.size();
                    dataOut.writeInt(numEvents);
                    dataOut.writeInt(numDays);
                    dataOut.writeInt(numPlaceholders);
                    // Only the first digest of each eventsByDay list is written; readObject
                    // rebuilds one-element lists keyed by each digest's nativeId.
                    for (int i = 0; i < numDays; i++) {
                        EventDigest ed = (EventDigest) ((ObjectList) calendarData.eventsByDay.valueAt(i)).get(0);
                        EventDigest.write(dataOut, ed);
                    }
                    for (int i = 0; i < numPlaceholders; i++) {
                        int day = calendarData.placeholdersByDay.keyAt(i);
                        dataOut.writeInt(day);
                        ObjectList placeholders =
                                (ObjectList) calendarData.placeholdersByDay.valueAt(i);
                        int size = placeholders.size();
                        dataOut.writeInt(size);
                        for (int j = 0; j < size; j++) {
                            RecurringEventDigest p = (RecurringEventDigest) placeholders.get(j);
                            EventDigest.write(dataOut, p);
                            // The recurrence id follows each placeholder's digest, matching the
                            // extra long readObject reads for each RecurringEventDigest.
                            dataOut.writeLong(p.recurId);
                        }
                    }
                }
                break;
            }
            case 40:
                int[] intData = (int[]) obj;
                // Length prefix then each int, as readIntArray expects.
                dataOut.writeInt(intData.length);
                for (int i = 0; i < intData.length; ) {
                    dataOut.writeInt(intData[i++]);
                }
                break;
            // Reached for tag -1; only the tag has been written.
            default: {
                break;
            }
        }
    }

    /**
     * Serializes obj into a new in-memory stream and returns that stream. Any exception, checked
     * or not, is rethrown unchanged through rethrowUnchecked, so callers need no throws clause but
     * may still receive an IOException.
     */
    public static ByteArrayStream serialize(Object obj) {
        try {
            ByteArrayStream dataOut = new ByteArrayStream();
            DataOutputStream objDataOutputStream = new DataOutputStream(dataOut);
            writeObject(objDataOutputStream, obj);
            // Closing the DataOutputStream flushes it into dataOut before that stream is returned.
            objDataOutputStream.close();
            dataOut.close();

            return dataOut;
        } catch (Throwable thrown) {
            // The throw keyword only satisfies the compiler; rethrowUnchecked itself always
            // throws.
            throw rethrowUnchecked(thrown);
        }
    }

    public static void writeString(DataOutputStream dataOutputStream,
                                    String string) throws IOException {
        // null is written as an empty string, so it reads back as an empty string rather than
        // null.
        if (string == null)
            string = "";

        // The prefix is the encoded byte count, not the character count; readString reads that
        // many bytes and decodes them as UTF-8.
        byte[] encoded = KeyUtil.encode(string);
        dataOutputStream.writeInt(encoded.length);
        dataOutputStream.write(encoded);
    }

    public static String readString(DataInputStream dataInputStream) throws IOException {
        int length = dataInputStream.readInt();
        // The array is sized from the prefix before any data is read: a negative length throws
        // NegativeArraySizeException, and readFully throws EOFException when fewer bytes remain.
        byte[] buff = new byte[length];

        dataInputStream.readFully(buff, 0, buff.length);
        String utf = new String(buff, "UTF-8");

        return utf;
    }

    private static void writeDate(DataOutputStream dataOutputStream, Date date) throws IOException {
        // Stores milliseconds since the epoch; a null date throws NullPointerException.
        dataOutputStream.writeLong(date.getTime());
    }

    private static Date readDate(DataInputStream dataInputStream) throws IOException {
        long lng = dataInputStream.readLong();
        return new Date(lng);
    }

    private static long[] readLongArray(DataInputStream dataIn) throws IOException {
        int length = dataIn.readInt();
        // A negative length throws NegativeArraySizeException; zero yields an empty array.
        long[] data = new long[length];
        for (int i = 0; i < data.length; ) {
            data[i++] = dataIn.readLong();
        }

        return data;
    }

    private static int[] readIntArray(DataInputStream dataIn) throws IOException {
        int length = dataIn.readInt();
        int[] data = new int[length];
        for (int i = 0; i < data.length; ) {
            data[i++] = dataIn.readInt();
        }

        return data;
    }

    private static void writeByteArray(DataOutputStream dataOutputStream,
                                       byte[] byteArray) throws IOException {
        // The length prefix lets readByteArray allocate the exact buffer before readFully.
        dataOutputStream.writeInt(byteArray.length);
        dataOutputStream.write(byteArray);
    }

    private static byte[] readByteArray(DataInputStream dataInputStream) throws IOException {
        final int length = dataInputStream.readInt();
        byte[] buffer = new byte[length];
        dataInputStream.readFully(buffer, 0, buffer.length);

        return buffer;
    }

    private static void writeIntArrayMap(DataOutputStream dataOut,
                                         IntObjectMap objectMap) throws IOException {
        // Writes the count, then each raw int key and tagged value by index; the map itself gets
        // no tag, so the caller either writes one or the reader must already know the type.
        int numObj = objectMap.size();
        dataOut.writeInt(numObj);

        for (int i = 0; i < numObj; i++) {
            dataOut.writeInt(objectMap.keyAt(i));
            writeObject(dataOut, objectMap.valueAt(i));
        }
    }

    private static IntObjectMap readTypedIntArrayMap(DataInputStream dataIn,
                                                     int type) throws IOException {
        // The count is read before the type switch, so it is consumed even when an unsupported
        // type throws IllegalArgumentException; it is also passed to the new map's constructor.
        int size = dataIn.readInt();
        IntObjectMap list;
        switch (type) {
            case 0: {
                list = new MailMessage(size);
                break;
            }
            case 2: {
                list = new AttachmentSyncRecord(size);
                break;
            }
            case 3: {
                list = new ChangeItem(size);
                break;
            }
            case 4: {
                list = new Record(size);
                break;
            }
            case 5: {
                list = new MailAddressProps(size);
                break;
            }
            case 9: {
                list = new IntObjectMap(size);
                break;
            }
            case 18: {
                list = new CharUtils(size);
                break;
            }
            case 20: {
                list = new Folder(size);
                break;
            }
            case 23: {
                list = new Contact2(size);
                break;
            }
            case 31: {
                list = new CalendarEvent(size);
                break;
            }
            default: {
                throw new IllegalArgumentException("deSerializeIntArrayMap() does not support type: " + type);
            }
        }

        // Runs size times, passing each key and tagged value to append2 in stream order, the order
        // writeIntArrayMap wrote them.
        for (int i = size; --i >= 0; ) {
            final int key = dataIn.readInt();
            list.append2(key, readObject(dataIn));
        }

        return list;
    }

    private static void writeShortRecord(DataOutputStream dataOut,
                                         TimeZoneInfo timeZoneInfo) throws IOException {
        // Twelve shorts, 24 bytes, in field order with no length or count.
        dataOut.writeShort(timeZoneInfo.first);
        dataOut.writeShort(timeZoneInfo.second);
        dataOut.writeShort(timeZoneInfo.third);
        dataOut.writeShort(timeZoneInfo.fourth);
        dataOut.writeShort(timeZoneInfo.fifth);
        dataOut.writeShort(timeZoneInfo.sixth);
        dataOut.writeShort(timeZoneInfo.seventh);
        dataOut.writeShort(timeZoneInfo.eighth);
        dataOut.writeShort(timeZoneInfo.ninth);
        dataOut.writeShort(timeZoneInfo.tenth);
        dataOut.writeShort(timeZoneInfo.eleventh);
        dataOut.writeShort(timeZoneInfo.twelfth);
    }

    private static MailHeader readMailHeader(DataInputStream dataIn) throws IOException {
        // Fields are read in the order writeObject's tag 19 case writes them.
        Date date = readDate(dataIn);
        boolean unread = dataIn.readBoolean();
        final short importance = dataIn.readShort();
        boolean hasAttachment = dataIn.readBoolean();
        boolean deleted = dataIn.readBoolean();
        boolean replied = dataIn.readBoolean();
        boolean forwarded = dataIn.readBoolean();
        short folderId = dataIn.readShort();
        int localId = dataIn.readInt();
        int mailId = dataIn.readInt();
        int messageId = dataIn.readInt();
        short state = dataIn.readShort();
        byte replyType = dataIn.readByte();
        // When set, two tagged object lists follow; they are read only to move past them and are
        // discarded. writeObject always writes false here.
        boolean includeLists = dataIn.readBoolean();
        if (includeLists) {
            readObjectList(dataIn);
            readObjectList(dataIn);
        }
        String sender = readString(dataIn);
        // Trimmed to drop the space padding of the 320-byte field.
        String subject = readFixedString(dataIn, 320).trim();
        boolean signed = false;
        // A missing signed flag, any IOException such as end of input, leaves it false instead of
        // failing the header.
        try {
            signed = dataIn.readBoolean();
        } catch (IOException e) {
        }
        // Unlike the flag before it and the priority after it, replyId has no fallback, so its
        // absence ends the read with an IOException.
        int replyId = dataIn.readInt();
        short priority = 5; // the mail's priority follows in headers written with it
        try {
            priority = dataIn.readShort();
        } catch (IOException e) {
        }
        // deleted, hasAttachments and priority are not constructor arguments and are set
        // afterwards.
        final MailHeader mailHeader = new MailHeader(folderId, localId, mailId,
                replied, messageId, state, unread, importance, subject,
                sender, date, forwarded, replyType, signed, replyId);
        mailHeader.priority = priority;
        mailHeader.deleted = deleted;
        mailHeader.hasAttachments = hasAttachment;

        return mailHeader;
    }

    private static ObjectMap2 readObjectMap(DataInputStream dataInputStream) throws IOException {
        int numObj = dataInputStream.readInt();
        // numObj is passed to the constructor; each entry is a tagged key followed by a tagged
        // value.
        ObjectMap2 objectList = new ObjectMap2(numObj);

        for (int i = 0; i < numObj; i++) {
            objectList.put(readObject(dataInputStream),// key
                    readObject(dataInputStream // value
                    )
            );
        }
        return objectList;
    }

    private static void writeFixedString(DataOutputStream dataOut, String string,
                                         int numBytes) throws IOException {

        if (string == null)
            string = "";

        // numBytes is the field width in bytes, and the output is always exactly that many bytes.
        byte[] utf8 = KeyUtil.encode(string);
        byte[] data = new byte[numBytes];
        int charCount = 0;

        // Three cases: the encoding fits and is padded; the byte at the cut has its high bit
        // clear, so cutting after it splits no multi-byte character; or the cut must back up to
        // the last complete character.
        if (utf8.length <= numBytes) {
            charCount = utf8.length;
        } else if ((utf8[numBytes - 1] & 0x80) == 0) { // last byte in the field is plain ASCII
            charCount = numBytes;
        } else { // find last complete character, and terminate there

            // Walks lead bytes, jumping by the sequence length their high bits announce, and
            // records in charCount where the last sequence starting inside the field begins. For
            // numBytes 4 and bytes 61 62 63 E2 82 AC, index reaches 3, E2 announces three bytes,
            // index jumps to 6, so charCount stays 3 and the field becomes the first three bytes
            // plus one space.
            int index = 0;
            while (index < numBytes) {
                charCount = index;
                int lead = utf8[index] & 0xFF;
                if (lead >> 2 == 63) {
                    index += 6;
                } else if (lead >> 3 == 31) {
                    index += 5;
                } else if (lead >> 4 == 15) {
                    index += 4;
                } else if (lead >> 5 == 7) {
                    index += 3;
                } else if (lead >> 6 == 3) {
                    index += 2;
                } else {
                    index++;
                }
            }

            // If the last sequence ends exactly at the field boundary it fits whole and is kept.
            if (index == numBytes) {
                charCount = numBytes;
            }
        }

        System.arraycopy(utf8, 0, data, 0, charCount);

        // pad the rest of the field with spaces
        for (int i = charCount; i < numBytes; i++) {
            // 32 is the ASCII space, which readFixedString's trim removes; trailing spaces in the
            // original string are removed the same way.
            data[i] = 32;
        }

        dataOut.write(data, 0, numBytes);
    }

    public static String readFixedString(DataInputStream dataIn,
                                         int numBytes) throws IOException {
        // Always consumes exactly numBytes bytes whatever their content, then trims padding and
        // surrounding whitespace.
        byte[] buffer = new byte[numBytes];
        dataIn.readFully(buffer, 0, buffer.length);

        return new String(buffer, "UTF-8").trim();
    }

    private static ObjectList readObjectList(DataInputStream dataIn) throws IOException {
        final int size = dataIn.readInt();
        // Each element is read as a tagged value, so nested nulls and mixed types come back as
        // written.
        ObjectList list = new ObjectList(size);
        for (int i = size; --i >= 0; ) {
            list.add(readObject(dataIn));
        }

        return list;
    }

    private static Hashtable readHashtable(DataInputStream dataIn) throws IOException {
        Hashtable h = new Hashtable();
        final int size = dataIn.readInt();
        for (int i = size; --i >= 0; ) {
            // Key is read before value, matching writeObject's order for tag 29.
            h.put(readObject(dataIn), readObject(dataIn));
        }
        return h;
    }

    private static void writeMessagePart(DataOutputStream dataOut, Resource resource) throws IOException {
        writeString(dataOut, resource.resourceUid);
        writeString(dataOut, resource.contentType);
        writeString(dataOut, resource.provisioningId);
        writeString(dataOut, resource.locale);
        // lastModified and data must be non-null; a null throws NullPointerException after the
        // strings have already been written.
        dataOut.writeLong(resource.lastModified.getTime());
        dataOut.writeInt(resource.data.length);
        dataOut.write(resource.data);
    }

    private static void writeProtocolSetting(DataOutputStream dataOut, Z7Setting protocolSetting) {
        // Delegates to the setting's own writeTo; readObject reads it back through readFrom and
        // checks its Result.
        protocolSetting.writeTo(dataOut);
    }

    private static void writeSettingValue(DataOutputStream dataOut, SettingValue settingValue) {
        settingValue.writeTo(dataOut);
    }

    private static void writeRangeSetting(DataOutputStream dataOut, RangeSetting rangeSetting) {
        rangeSetting.writeTo(dataOut);
    }

    private static void writeTypedObject(DataOutputStream dataOut, PropertyPage object) throws IOException {
        // Type code and version precede the body because readObject needs them to choose and
        // construct the page before calling readFrom.
        dataOut.writeShort(object.getTypeCode());
        dataOut.writeInt(object.getVersion());
        object.writeTo(dataOut);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so no cast happens at run time and the original
        // throwable propagates as is; at the call site T is inferred as RuntimeException.
        throw (T) thrown;
    }
}
