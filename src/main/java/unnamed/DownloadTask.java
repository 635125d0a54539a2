/*
 * Finishes a download when its scheduler task reports a change. It marks the task finished and
 * passes the result to the optional callback. Unless the download was cancelled, it then closes
 * the output stream and the file, and deletes a partly written file when the download failed.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class DownloadTask implements ChangeListener {
    public String name;
    public String url;
    public Account account;
    public AttachmentSyncRecord notifier;
    private ResultCallback reporter;
    public ItemIdentifier options;
    public FileHandle connection;
    public int status = 0;
    /** Id of the scheduler task that fetches the bytes, to cancel it */
    public int taskToken;

    public DownloadTask(String url, String name, Account account, AttachmentSyncRecord descriptor, ItemIdentifier options, ResultCallback reporter) {
        this.url = url;
        this.name = name;
        this.account = account;
        this.notifier = descriptor;
        this.options = options;
        this.reporter = reporter;
    }

    /**
     * A callback that throws is only logged, so the stream and file cleanup below still runs.
     */
    public final void onChange(Task task, Result result) {
        OutputStream out = (OutputStream) task.getParam(6);
        if (task.getStatus() != 3) {
            TaskScheduler.setTaskStatus(task, 4);
        }
        boolean success = Result.isSuccess(result);
        try {
            if (reporter != null) {
                ResultCallback callback = reporter;
                callback.onEvent(result, this.account.accountId, options, task.getParamOr(4, -1), task.getParamOr(11, -1));
            }
        } catch (Exception e) {
            Log.error("Download notification failure!", e);
        }

        // A cancelled result skips all of the cleanup here.
        if (result != Result.CANCELLED) {
            try {
                if (out != null) {
                    out.close();
                }
                if (connection != null) {
                    // Only a failed result removes the file, so a successful download keeps what
                    // was written; connection is set to null after closing so a later call skips
                    // it.
                    if (!success && connection.exists()) {
                        connection.delete();
                    }
                    connection.close();
                    connection = null;
                }
            } catch (IOException e) {
                Log.warn("AD.taskF, while closing", e);
            }
        }
    }
}
