/*
 * Moves a message body or an upload in chunks over an EventSource, one chunk per run of a
 * TaskScheduler task. startDownload builds a transfer from the task's parameters and requests one
 * chunk. The callbacks then write or advance the offset in task parameter 4 and requeue the task,
 * or finish it. The failure callbacks either requeue the task, schedule a retry, report the error,
 * or cancel. The transfer and its task are tied only by taskToken, and every transport call is
 * keyed by the shared listener map. Registration is paired: downloads add an observer that each
 * download callback removes, and uploads add a filter that the upload callbacks remove.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ChunkTransfer {

    /**
     * Id used by every callback to fetch the owning task again. It stays 0 until startDownload or
     * a caller sets it.
     */
    public int taskToken = 0x0;

    /**
     * Key map handed to each transport call. onChunkUploadFailed acts only when the failing source
     * equals this map.
     */
    IntObjectMap listener = null;

    /**
     * Its contentType is read only by onChunkUploadFailed to decide on a retry.
     */
    public ItemIdentifier upload = null;

    EventSource transport = null;

    public ChunkTransfer(EventSource transport, IntObjectMap listener) {

        this.transport = transport;
        this.listener = listener;
    }

    /**
     * Reads account, header and message from task parameters 1 to 3, and offset and length from
     * parameters 4 and 5 (default 0). It fills the listener map with the header's index and the
     * body's full and estimated sizes, then requests that chunk. A failed request is logged and
     * its result returned unchanged.
     */
    public static Result startDownload(Task download) {
        Account account = (Account)download.getParam(1);
        MailHeader header = (MailHeader)download.getParam(2);
        MailMessage message = (MailMessage)download.getParam(3);
        int offset = download.getIntParam(4, 0);
        int length = download.getIntParam(5, 0);
        EventSource transport = account.getNotifier().createTransport((short)256, (byte)account.accountId, account.address);
        PartialSyncState bodyInfo = message.getBodyInfo();
        int[] outStore = new int[1];

        // outStore starts at 0, and that is the value put into the map if the lookup leaves it
        // unwritten.
        account.getEntry(256).getServiceHandler().lookupIndex(header.toItemId(), outStore);
        
        IntObjectMap listener = new IntObjectMap();
        Integer tmpInteger1 = new Integer(outStore[0]);
        listener.put(1051649, tmpInteger1);
        Integer tmpInteger2 = new Integer(bodyInfo.getFullSize());
        listener.put(1051698, tmpInteger2);
        Integer tmpInteger3 = new Integer(bodyInfo.getEstSize());
        listener.put(1051704, tmpInteger3);
        ChunkTransfer instance = new ChunkTransfer(transport, listener);
        // Set before the request so that callbacks arriving for it can find the task.
        instance.taskToken = download.getTaskIdInt();
        Result result = instance.downloadChunk(offset, length);
        if (Result.isError(result)) {
            Log.error((new StringBuffer()).append("Download request failed: ").append(result).toString());
        }

        return result;
    }

    /**
     * Sends at most the bytes left before totalSize. For example, totalSize 100000, offset 98304
     * and length 32768 give remaining 1696, so only 1696 bytes are read. If all of them arrive,
     * remaining becomes 0 and the chunk is flagged last.
     */
    public final Result uploadChunk(int offset, int length, InputStream source, int totalSize) {
        boolean last = false;
        Result result = Result.NONE;
        Log.debug((new StringBuffer()).append("Uploading chunk, Offset:").append(offset).append(" length:").append(length).toString());
        try {
            int remaining = totalSize - offset;
            if (remaining < length) { length = remaining; };
            byte[] data = new byte[length];
            int bytesRead = 0;
            int n;
            // Keeps reading until the buffer is full or read returns 0 or -1. A short stream
            // leaves fewer bytes, and the next line trims the array to them.
            while (bytesRead < length && (n = source.read(data, bytesRead, length - bytesRead)) > 0) { bytesRead += n; }
            if (bytesRead < length) { byte[] tmp = new byte[bytesRead]; System.arraycopy(data, 0, tmp, 0, bytesRead); data = tmp; }
            remaining = remaining - bytesRead;
            if (remaining == 0) { last = true; };
            // Removing before adding keeps this transfer registered once when chunks follow each
            // other.
            transport.removeFilter(this);
            transport.addFilter(this);
            Log.info((new StringBuffer()).append("UPLOADING: read: ").
                    append(bytesRead).append(" data_len:").append(data.length).
                    append(" offset:").append(offset).append(" remaining:").
                    append(remaining).toString());
            result = transport.sendPayload(listener, offset, data, totalSize, last);
        } catch (IOException e) {
            // On a read error, nothing is sent and Result.NONE is returned.
            Log.error("Upload request failed", e);
        }
        return result;
    }

    public final Result downloadChunk(int offset, int length) {
        Log.info((new StringBuffer()).append("Requesting data chunk, offset:").append(offset).append(" size:").append(length).toString());
        // The observer added here is removed by releaseTransport in each download callback.
        transport.addObserver(this);
        Result result = transport.request(listener, offset, length);
        return result;
    }

    public final void cancelTransfer() {
        transport.send(listener);
    }

    public final void pauseTransfer() {
        transport.cancel(listener);
    }

    public final void onDownloadCancelFailed(ServiceException ex) {
        Log.info(new StringBuffer().append("downloadCancelFailed, error=").append(ex).toString());
        releaseTransport();
    }

    public final void onInfoDownloadFailed(ServiceException ex) {
        Log.info(new StringBuffer().append("infoDownloadFailed, error=").append(ex).toString());
        releaseTransport();
    }

    final void releaseTransport() {
        if (transport != null) {
            transport.removeObserver(this);
        }
    }

    /**
     * Retries on code 19, otherwise ends the task with the failure result. It cancels the transfer
     * when the task is gone or already in status 3.
     */
    public final void onChunkDownloadFailed(int offset, int length, ServiceException ex) {
        releaseTransport();
        Result result = ex.result;
        Task t = null;
        Log.warn((new StringBuffer()).append("Chunk download failed at offset:").append(offset).append(" size:").append(length).append(" with error ").append(ex).toString());
        t = TaskScheduler.getTaskById(taskToken);
        if ((t != null) && (t.getStatus() != 3)) {
            int code = Result.getCode(result);
            
            // Parameter 4 is left as it was, so the requeued task asks for the same chunk again.
            if (code == 19) {
                Log.info("Connection lost, trying to reconnect");
                TaskScheduler.setTaskStatus(t, 0);
                TaskScheduler.getInstance().enqueue(t);
                return;
            } else {
                Account account = (Account)t.getParam(1);
                Log.error((new StringBuffer()).append("chunkDownloadFailed: ").append(ex).toString());
                // With account status 4, the task is kept as the account's syncRequest instead of
                // showing an error. The task is finished either way.
                if (account.accountStatus == 4) {
                    account.syncRequest = t;
                } else {
                    UiBridge.showError(4096, StringUtils.describeError(ex, null));
                }
                
                TaskScheduler.finishTask(t, result);
                return;
            }
        }
        cancelTransfer();
        return;
    }

    /** A chunk came in: its bytes go to the task's stream, then the next chunk is asked for or the task ends */
    public final void onChunkDownloaded(int offset, byte[] data, boolean last) {
        // The observer is dropped first, so every early return below still leaves the transport
        // without it.
        releaseTransport();
        Task t = TaskScheduler.getTaskById(taskToken);
        if ((t == null) || (t.getStatus() == 3)) {
            return;
        }
        try {
            ((OutputStream) t.getParam(6)).write(data);
        } catch (IOException e) {
            Log.error("chunkDownloaded: ", e);
            // A failed write ends the task as FAILED and no further chunk is requested.
            TaskScheduler.finishTask(t, Result.FAILED);
            return;
        }
        // a mail body is fetched a chunk at a time, as the viewer asks for more
        if (last || t.getType() == 29) {
            TaskScheduler.finishTask(t, Result.SUCCESS);
        } else {
            // The next run starts right after the bytes just written; for example, offset 0 and
            // 32768 bytes give offset 32768.
            t.setParam(4, new Integer(offset + data.length));
            TaskScheduler.setTaskStatus(t, 0);
            TaskScheduler.getInstance().enqueue(t);
        }
    }

    /** A chunk is with the relay: the next one is sent, or after the last the task ends */
    public final void onChunkUploaded() {
        transport.removeFilter(this);
        Task t = TaskScheduler.getTaskById(taskToken);
        if ((t == null) || (t.getStatus() == 3)) {
            return;
        }
        // Next offset is parameter 4 plus the chunk length in parameter 5 (default 32768),
        // compared with the total in parameter 11. For example, offset 65536 with total 90000
        // gives 98304, so the upload ends. With total 200000, the task is requeued at 98304.
        int next = t.getInt(4, 0) + t.getInt(5, 32768);
        if (next < t.getInt(11, 0)) {
            t.setParam(4, new Integer(next));
            TaskScheduler.setTaskStatus(t, 0);
            TaskScheduler.getInstance().enqueue(t);
            return;
        }
        // A failed close is only logged, and the task still ends as SUCCESS.
        try {
            ((InputStream) t.getParam(6)).close();
        } catch (IOException e) {
            Log.warn("chunkUploaded: ", e);
        }
        TaskScheduler.finishTask(t, Result.SUCCESS);
    }

    /**
     * Failures reported for another transfer's listener map are only logged and ignored.
     */
    public final void onChunkUploadFailed(Object source, int offset, int length, ServiceException ex) {
        Task t = null;
        int retries = -1;
        Log.debug((new StringBuffer()).append("chunkUploadFailed, tasktoken:").append(taskToken).toString());
        if (source.equals(listener)) {
            Log.debug(" ...matching listener!");
            Log.error(new StringBuffer().append("chunkUploadFailed, offset=").append(offset).append(" size=").append(length).append(" error=").append(ex).toString());
            transport.removeFilter(this);
            t = TaskScheduler.getTaskById(taskToken);
            if (t == null) { return; }
            // Parameter 9 holds the retry count, or -1 when absent, and is passed to RetryPolicy.
            retries = t.getIntParam(9, -1);
            Account account = (Account) t.getParam(1);
            // On the retry path, the task is left unfinished after pauseTransfer and a policy
            // reset. CODE_105 hands the task to scheduleRetry, and any other error is shown and
            // ends the task.
            if (RetryPolicy.shouldRetry(account.accountId, upload.contentType, retries)) {
                pauseTransfer();
                RetryPolicy.reset();
                return;
            } else if (ex.code.equals(ResultCode.CODE_105)) {
                TaskScheduler.scheduleRetry(t);
                return;
            } else {
                UiBridge.showError(4096, StringUtils.describeError(ex, null));
                TaskScheduler.finishTaskWithError(t, ex);
                return;
            }
        } else {
            Log.debug(" ...Listener MISMATCH");
            return;
        }
    }

    /**
     * Only drops the filter and leaves the task's state untouched.
     */
    public final void onInfoUploadFailed(ServiceException ex) {
        Log.fatal((new StringBuffer()).append("infoUploadFailed, error=").append(ex).toString());
        transport.removeFilter(this);
    }

    // The same operations as TaskScheduler names them
    public final Result download(int offset, int length) { return downloadChunk(offset, length); }
    public final Result upload(int offset, int length, InputStream source, int totalSize) { return uploadChunk(offset, length, source, totalSize); }
    public static Result downloadBody(Task download) { return startDownload(download); }
}
