/*
 * Holds one attachment's sync fields in an IntObjectMap keyed by Z7Constants keys: file name,
 * content type, raw data, and a PartialSyncState describing the data's size. The typed getters
 * read those keys back. isValid checks that each value present has the expected type and then
 * defers to the data info's own check.
 */
package unnamed;

/**
 * The Attachment sync record is the sync record indicating an attachment
 * 
 */
public final class AttachmentSyncRecord extends IntObjectMap {
    private static final Log LOG = Log.getLog();

    public AttachmentSyncRecord() {
    }

    public AttachmentSyncRecord(final int initialCapacity) {
        super(initialCapacity);
    }

    public AttachmentSyncRecord(final String fileName, final int length, final int totalSize,
        final String contentType) {
        this();

        put(Z7Constants.Z7_KEY_SYNC_FILENAME, fileName);

        // data info
        final PartialSyncState dataInfo = new PartialSyncState();

        // A negative length or total size leaves that part of the data info unset; for example,
        // totalSize -1 sets no estimated size.
        if (length >= 0) {
            dataInfo.ensureCapacity(length);
        }

        if (totalSize >= 0) {
            dataInfo.setEstSize(totalSize);
        }

        put(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO, dataInfo);

        put(Z7Constants.Z7_KEY_SYNC_CONTENT_TYPE, contentType);
    }

    public AttachmentSyncRecord(final IntObjectMap hashMap) {
        super(hashMap);
    }

    public final String getFileName()
    {
        return getString(Z7Constants.Z7_KEY_SYNC_FILENAME, null);
    }

    public final String getContentType()
    {
        return getString(Z7Constants.Z7_KEY_SYNC_CONTENT_TYPE, null);
    }

    public final PartialSyncState getDataInfo() {
        // A new PartialSyncState is built around the stored map on each call.
        return new PartialSyncState((IntObjectMap)get2(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO));
    }

    public final void setData(final byte[] data) {
        put(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA, data);
    }

    public final boolean isValid() {
        // Each key may be absent. A present value of the wrong type is logged and fails the
        // record; the checks run in the order file name, content type, data info, data.
        if (get2(Z7Constants.Z7_KEY_SYNC_FILENAME) != null &&
            !(get2(Z7Constants.Z7_KEY_SYNC_FILENAME) instanceof String)) {
            LOG.error("get(Z7Constants.Z7_KEY_SYNC_FILENAME) is invalid type");

            return false;
        }

        if (get2(Z7Constants.Z7_KEY_SYNC_CONTENT_TYPE) != null &&
            !(get2(Z7Constants.Z7_KEY_SYNC_CONTENT_TYPE) instanceof String)) {
            LOG.error("get(Z7Constants.Z7_KEY_SYNC_CONTENT_TYPE) is invalid type");

            return false;
        }

        if (get2(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO) != null &&
            !(get2(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO)
                instanceof IntObjectMap)) {
            LOG.error("get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO) is invalid type");

            return false;
        }

        if (get2(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA) != null &&
            !(get2(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA) instanceof byte[])) {
            LOG.error("get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA) is invalid type");

            return false;
        }

        // Reached only when all four type checks pass; a record with no data info is valid.
        if (get2(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO) != null) {
            // make sure the data info is valid.
            final PartialSyncState dataInfo = new PartialSyncState((IntObjectMap)get2(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO));

            return dataInfo.isValid();
        }
        else {
            return true;
        }
    }
}
