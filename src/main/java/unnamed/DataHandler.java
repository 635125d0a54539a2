package unnamed;

import java.util.Vector;

/**
 * The connection of one account's content (mail, calendar, contacts) to the relay: the address and
 * content id the sync packages are sent with, and the requests to send pending changes.
 */
public final class DataHandler extends BaseRequest implements ResponseHandler {
	/** Send requests queued in the scheduler and not answered yet */
	final Vector queue = new Vector();
	private final short syncMode;

	public DataHandler(MessageConnection2 conn, NodeId address, byte accountId, short contentId, ItemListener codec, SyncMapStore input, SyncMapStore output, short syncMode) {
		super(conn, address, accountId, new ShortHolder(contentId), codec, input, output);
		this.syncMode = syncMode;
	}

	public final void setAddress(NodeId address) {
		header = address;
	}

	public final ShortHolder getContentId() {
		return getState();
	}

	public final SyncMapDataStore buildPayload() {
		return new SyncMapDataStore(syncMode, this, true, true);
	}

	/**
	 * Queues a task that sends this content's pending changes; online asks for a connection if there is none.
	 */
	public final Result execute(boolean online) {
		Account account = CoreClient.getDatabase().getAccountById(type);
		if (account == null) {
			Log.warn("[DataHandler.execute] no account " + type);
			return Result.NOT_FOUND;
		}
		Task task = new Task(6);
		task.setParam(1, account);
		task.setParam(2, this);
		task.setCheckpoint(online ? 2 : 1);
		synchronized (queue) {
			if (queue.size() > 1) {
				// the request queued behind the first one sends these changes too
				return Result.OK;
			}
			queue.addElement(task.getTaskId());
		}
		TaskScheduler.getInstance().enqueue(task);
		return Result.OK;
	}

	public final Result onResult(Result result) {
		Log.info("[DataHandler.onResult] resending content " + getState().getValue() + " after " + result);
		return execute(false);
	}

	public final void handleSuccess(int accountId) {
		Log.debug("[DataHandler] pending changes sent for account " + accountId + " content " + getState().getValue());
		dequeue();
	}

	public final void handleFailure() {
		Log.warn("[DataHandler] sending pending changes failed for content " + getState().getValue());
		dequeue();
	}

	private void dequeue() {
		synchronized (queue) {
			if (!queue.isEmpty()) {
				queue.removeElementAt(0);
			}
		}
	}
}
