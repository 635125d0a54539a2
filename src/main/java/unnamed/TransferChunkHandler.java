package unnamed;

import java.util.Vector;

/**
 * The client side of the data transfer of one content (content 254): chunk requests for
 * downloads and uploads and their cancellation. Every message is an IntObjectMap:
 * 1 content id (Short), 2 the transfer's request map, 3 offset (Integer), 4 length
 * (Integer), 5 data (byte[]), 6 last chunk (Boolean), 0 error (ServiceException) in an
 * answer. Commands: 1 download chunk (answered by 2), 3 cancel download, 5 upload chunk
 * (answered by 6), 7 cancel upload.
 */
public abstract class TransferChunkHandler implements Transport, EventSource, ItemListener {

    static final short DOWNLOAD_CHUNK = 1;
    static final short DOWNLOAD_CHUNK_ANSWER = 2;
    static final short DOWNLOAD_CANCEL = 3;
    static final short UPLOAD_CHUNK = 5;
    static final short UPLOAD_CHUNK_ANSWER = 6;
    static final short UPLOAD_CANCEL = 7;

    private short contentId;
    private MessageConnection2 connection;
    private byte instance;

    /** Downloads waiting for chunks. */
    private Vector observers = new Vector();

    /** Uploads waiting for the answers to their chunks. */
    private Vector filters = new Vector();

    protected TransferChunkHandler(short contentId, MessageConnection2 connection, byte instance) {
        this.contentId = contentId;
        this.connection = connection;
        this.instance = instance;
    }

    public abstract Result sendDownloadChunkRequest(Object token, int offset, int size);

    public abstract Result sendDownloadCancelRequest(Object token);

    public abstract Result sendUploadChunkRequest(Object token, int offset, byte[] data, int length, boolean last);

    public abstract Result sendUploadCancelRequest(Object token);

    private IntObjectMap message(Object token, int offset, int length) {
        IntObjectMap params = new IntObjectMap();
        params.put(2, token);
        params.put(3, new Integer(offset));
        params.put(4, new Integer(length));
        return params;
    }

    public Result sendDownloadChunkRequest(Object token, NodeId node, int offset, int size) {
        return send(node, instance, token, DOWNLOAD_CHUNK, message(token, offset, size));
    }

    public Result sendDownloadCancelRequest(Object token, NodeId node) {
        IntObjectMap params = new IntObjectMap();
        params.put(2, token);
        return sendData(node, DOWNLOAD_CANCEL, params);
    }

    public Result sendUploadChunkRequest(Object token, NodeId node, int offset, byte[] data, int length, boolean last) {
        byte[] chunk = data;
        if (data.length != length) {
            chunk = new byte[length];
            System.arraycopy(data, 0, chunk, 0, length);
        }
        IntObjectMap params = message(token, offset, length);
        params.put(5, chunk);
        params.put(6, new Boolean(last));
        return send(node, instance, token, UPLOAD_CHUNK, params);
    }

    public Result sendUploadCancelRequest(Object token, NodeId node) {
        IntObjectMap params = new IntObjectMap();
        params.put(2, token);
        return sendData(node, UPLOAD_CANCEL, params);
    }

    private Result sendData(NodeId node, short command, IntObjectMap params) {
        params.put(1, new Short(contentId));
        return connection.sendData(instance, node, (short) 254, command, params, null, null, false, false, (byte) 1, false);
    }

    /**
     * Send a request of this content to a node; the answer comes back through handle.
     *
     * @param destination the node
     * @param appId       the local instance
     * @param data        the token of the transfer
     * @param flags       the command
     * @param params      the message
     */
    public Result send(NodeId destination, byte appId, Object data, short flags, IntObjectMap params) {
        params.put(1, new Short(contentId));
        return connection.sendRequest(appId, destination, (short) 254, flags, params, this, data);
    }

    /**
     * Answer a request that a node sent.
     *
     * @param data   the request's handle (as passed to handle)
     * @param flags  the command
     * @param params the message
     */
    public Result send(Object data, short flags, IntObjectMap params) {
        if (!(data instanceof ActionEntry)) {
            return Result.INVALID_ARGUMENT;
        }
        ActionEntry request = (ActionEntry) data;
        params.put(1, new Short(contentId));
        return connection.sendResponse(request.priority, request.target, (short) 254, flags, params, data);
    }

    /**
     * A node asks this client for data: the client doesn't serve transfers.
     */
    public Result handle(NodeId source, byte localInstance, Object handle, short command, IntObjectMap params) {
        Log.warn("data transfer request " + command + " from " + source + " not served");
        return Result.UNSUPPORTED;
    }

    /**
     * The answer to one of this handler's requests.
     */
    public Result handle(Object token, short command, IntObjectMap params) {
        publish(new Event2(command, token, params, params.getHandle(0)));
        return Result.HANDLED;
    }

    public Result request(Object token, int offset, int length) {
        return sendDownloadChunkRequest(token, offset, length);
    }

    public Result send(Object token) {
        return sendDownloadCancelRequest(token);
    }

    public Result sendPayload(Object token, int offset, byte[] data, int total, boolean last) {
        return sendUploadChunkRequest(token, offset, data, data.length, last);
    }

    public Result cancel(Object token) {
        return sendUploadCancelRequest(token);
    }

    public void addObserver(ChunkTransfer observer) {
        if (!observers.contains(observer)) {
            observers.addElement(observer);
        }
    }

    public void removeObserver(ChunkTransfer observer) {
        observers.removeElement(observer);
    }

    public void addFilter(ChunkTransfer filter) {
        if (!filters.contains(filter)) {
            filters.addElement(filter);
        }
    }

    public void removeFilter(ChunkTransfer filter) {
        filters.removeElement(filter);
    }

    /**
     * Hand an event to the transfers it belongs to: a download chunk to the downloads of its
     * token, a failed upload chunk to the uploads.
     */
    public void publish(Event2 event) {
        Log.debug("data transfer event " + event);
        if (event.error == null) {
            // a download chunk's answer: its bytes go to the download of its token
            if (event.type == DOWNLOAD_CHUNK_ANSWER) {
                Vector targets = copy(observers);
                for (int i = 0; i < targets.size(); i++) {
                    ChunkTransfer t = (ChunkTransfer) targets.elementAt(i);
                    if (t.listener == event.token) {
                        t.onChunkDownloaded(event.params.getInt(3, 0), (byte[]) event.params.get(5),
                                event.params.getBoolean(6, false));
                    }
                }
            }
            // an upload chunk's answer: the upload of its token goes on
            if (event.type == UPLOAD_CHUNK_ANSWER) {
                Vector targets = copy(filters);
                for (int i = 0; i < targets.size(); i++) {
                    ChunkTransfer t = (ChunkTransfer) targets.elementAt(i);
                    if (t.listener == event.token) {
                        t.onChunkUploaded();
                    }
                }
            }
            return;
        }
        int offset = event.params == null ? 0 : event.params.getInt(3, 0);
        int length = event.params == null ? 0 : event.params.getInt(4, 0);
        if (event.type == DOWNLOAD_CHUNK || event.type == DOWNLOAD_CHUNK_ANSWER) {
            Vector targets = copy(observers);
            for (int i = 0; i < targets.size(); i++) {
                ChunkTransfer t = (ChunkTransfer) targets.elementAt(i);
                if (t.listener == event.token) {
                    t.onChunkDownloadFailed(offset, length, event.error);
                }
            }
        } else if (event.type == UPLOAD_CHUNK || event.type == UPLOAD_CHUNK_ANSWER) {
            Vector targets = copy(filters);
            for (int i = 0; i < targets.size(); i++) {
                ((ChunkTransfer) targets.elementAt(i)).onChunkUploadFailed(event.token, offset, length, event.error);
            }
        }
    }

    /** The core's name for publish. */
    public void register(Event2 event) {
        publish(event);
    }

    /**
     * Fail every transfer that waits on this handler.
     *
     * @param reason the NACK reason
     */
    final void failAll(byte reason) {
        ServiceException error = new ServiceException(ResultCode.CODE_100, Result.fromByte(reason));
        Vector targets = copy(observers);
        for (int i = 0; i < targets.size(); i++) {
            ((ChunkTransfer) targets.elementAt(i)).onChunkDownloadFailed(0, 0, error);
        }
        targets = copy(filters);
        for (int i = 0; i < targets.size(); i++) {
            ChunkTransfer t = (ChunkTransfer) targets.elementAt(i);
            t.onChunkUploadFailed(t.listener, 0, 0, error);
        }
    }

    private static Vector copy(Vector v) {
        Vector c = new Vector(v.size());
        for (int i = 0; i < v.size(); i++) {
            c.addElement(v.elementAt(i));
        }
        return c;
    }

    /** A request was delivered; its answer follows. */
    public void onAction(NodeId nodeId, Object token) {
    }

    /** A request was cancelled by the connection. */
    public void onCancel(NodeId nodeId, Object token) {
        onActionCode(nodeId, token, (byte) 19);
    }

    /** A request was refused (NACK) or could not be sent. */
    public void onActionCode(NodeId nodeId, Object token, byte reason) {
        ServiceException error = new ServiceException(ResultCode.CODE_100, Result.fromByte(reason));
        short type = DOWNLOAD_CHUNK;
        for (int i = 0; i < filters.size(); i++) {
            if (((ChunkTransfer) filters.elementAt(i)).listener == token) {
                type = UPLOAD_CHUNK;
            }
        }
        publish(new Event2(type, token, null, error));
    }
}
