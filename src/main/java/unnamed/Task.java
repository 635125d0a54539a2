/*
 * A task is an IntObjectMap whose entries are its parameters, plus fields for type, status,
 * priority, checkpoint, outcome and a per-task listener. Its identity is an id taken from
 * CoreClient.nextId() when it is built, and equals compares only that id. Package-level setters
 * record the status, result and exception. getOutcome prefers the result over the exception. The
 * listener hears nothing until notifyListener is called.
 */
package unnamed;

/**
 * Holds all the relevant information about a scheduled task, thread priority
 * and stores results of execution.
 */
public final class Task extends IntObjectMap {
	/** Display names of the task statuses, indexed by status */
	private static String[] statusNames = { "", "Running", "Waiting",
			"Cancelled", "Done", "Confirmed", "None" };

	/** Task type */
	private final int type;

	/** Status of the task */
	private int status;

	/** Result of the request */
	private Result result;

	/** Exception outcome of the request */
	private ServiceException target;

	/** Task ID */
	private final Integer taskId;

	/** Thread priority for this task */
	private int priority;

	/** Last known data checkpoint for this task */
	private int checkpoint;

	/** Callback for this task only */
	private ChangeListener listener;

	public Task(int type) {
		this(type, 100);
	}

	/**
	 * The id comes from CoreClient.nextId() and priority starts at 100. Status 0 maps to the empty
	 * name in statusNames, and a checkpoint of 0 means none.
	 */
	private Task(int type, int idHint) {
		this.type = type;
		status = 0;
		this.taskId = CoreClient.nextId();
		priority = 100;
		checkpoint = 0;
	}

	/**
	 * Tasks are equal when their ids have the same int value, whatever their type, status or map
	 * entries.
	 */
	public final boolean equals(Object other) {
		boolean equals = false;
		if (other instanceof Task) {
			Task task = (Task) other;
			equals = (task.taskId.intValue() == this.taskId.intValue());
		}
		return equals;
	}

	public final String toString() {
		final StringBuffer sb = new StringBuffer();
		// The type indexes TaskScheduler.taskTypeNames and the status indexes statusNames, so a
		// status outside 0 to 6 throws ArrayIndexOutOfBoundsException.
		sb.append("[TASK (type:").append(TaskScheduler.taskTypeNames[type]);
		if (type == 33) {
			sb.append("[").append(getString(2, null)).append("]");
		}
		sb.append(") T#").append(taskId).append(" STATUS:").append(
				statusNames[status]).append(" CP:").append(checkpoint).append(
				"]");
		return sb.toString();
	}

	public final int getType() {
		return type;
	}

	/**
	 * Returns the result if one is set, otherwise the stored exception, or null when neither is
	 * set.
	 */
	public final Object getOutcome() {
		Object candidate = result;
		if (candidate == null) {
			candidate = target;
		}
		return candidate;
	}

	public final Result getResult() {
		return result;
	}

	/* package */final void setResult(Result result) {
		this.result = result;
	}

	public final ServiceException getTarget() {
		return target;
	}

	/* package */final void setTarget(ServiceException target) {
		this.target = target;
	}

	public final int getStatus() {
		return status;
	}

	/* package */final void setStatus(int status) {
		this.status = status;
	}

	public final Object getTaskId() {
		return taskId;
	}

	public final int getTaskIdInt() {
		return taskId.intValue();
	}

	public final int getPriority() {
		return priority;
	}

	public final void setPriority(int priority) {
		this.priority = priority;
	}

	public final void setListener(ChangeListener listener) {
		this.listener = listener;
	}

	public final void notifyListener(Result result) {
		// The field is read once, so the null check and the call use the same listener even if it
		// is replaced meanwhile.
		ChangeListener listener = this.listener;
		if (listener != null) {
			Log
					.debug("Notifying listener: " + listener + " with result: "
							+ result);
			listener.onChange(this, result);
		}
	}

	public final int getCheckpoint() {
		return checkpoint;
	}

	public final void setCheckpoint(int checkpoint) {
		this.checkpoint = checkpoint;
	}

	/**
	 * Any checkpoint other than 0, negative ones included, counts as set.
	 */
	public final boolean hasCheckpoint() {
		boolean hasCP = false;
		if (checkpoint != 0) {
			hasCP = true;
		}
		return hasCP;
	}


	// Task parameters are the map entries; callers read and write them under these names
	public final Object getParam(int key) { return get(key); }
	public final Object getArg(int key) { return get(key); }
	public final Object getExtra(int key) { return get(key); }
	public final void setParam(int key, Object value) { put(key, value); }
	public final void setArg(int key, Object value) { put(key, value); }
	public final String getParamString(int key) { return getText(key); }
	public final String getValue(int key, String defaultValue) { return getString(key, defaultValue); }
	public final IntObjectMap getParamTable(int key) { return getMap(key); }
	public final IntObjectMap getParams(int key) { return getMap(key); }
	public final int getIntParam(int key, int defaultValue) { return getInt(key, defaultValue); }
	public final int getParamOr(int key, int defaultValue) { return getInt(key, defaultValue); }
	public final int[] getMatchFields() { return getKeys(); }
	/**
	 * getError and setError share the exception field with getTarget and
	 * setTarget(ServiceException). setTarget(ChangeListener) replaces the listener that
	 * notifyListener calls.
	 */
	public final ServiceException getError() { return target; }
	final void setError(ServiceException error) { target = error; }
	final void setTarget(ChangeListener listener) { this.listener = listener; }
}
