package unnamed;

/**
 * Transfer handler bound to one node. Each public send method fills in the stored delegate, so
 * callers pass only the token and chunk details.
 */
public final class BoundStore
        extends TransferChunkHandler
        implements Transport, EventSource {
    /**
     * Set only by the constructor, so every request from this instance targets the same node.
     */
    private NodeId delegate = null;

    public BoundStore(short id, MessageConnection2 connection, byte settings, NodeId delegate) {
        super(id, connection, settings);
        this.delegate = delegate;
    }

    /**
     * Sends a download chunk request for the bound node.
     *
     * @param token      request token
     * @param chunkIndex the index of the chunk to download
     */
    public final Result sendDownloadChunkRequest(Object token, int chunkIndex, int size) {
        return super.sendDownloadChunkRequest(token, delegate, chunkIndex, size);
    }

    /**
     * Cancels the download for the bound node.
     */
    public final Result sendDownloadCancelRequest(Object token) {
        return super.sendDownloadCancelRequest(token, delegate);
    }

    /**
     * Uploads a chunk for the bound node.
     *
     * @param token       request token
     * @param chunkIndex  the index of the chunk within the upload
     * @param chunkData   the chunk data.
     * @param chunkLength the chunk length.
     */
    public final Result sendUploadChunkRequest(Object token, int chunkIndex, byte[] chunkData, int chunkLength, boolean finalUpload) {
        return super.sendUploadChunkRequest(token, delegate, chunkIndex, chunkData, chunkLength, finalUpload);
    }

    /**
     * Cancels the current upload for the bound node.
     */
    public final Result sendUploadCancelRequest(Object token) {
        return super.sendUploadCancelRequest(token, delegate);
    }
}
