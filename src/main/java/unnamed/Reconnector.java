package unnamed;

import java.util.TimerTask;

/**
 * The delayed reconnect to the relay: a task on the core's timer that asks the connection manager
 * to connect again.
 */
public final class Reconnector {

	/** the reconnect waiting on the timer, or null */
	private static TimerTask pending;

	private Reconnector() {
	}

	/** Schedules a reconnect after the delay, replacing one that is waiting */
	public static synchronized void schedule(long delayMillis) {
		cancel();
		pending = new TimerTask() {
			public void run() {
				synchronized (Reconnector.class) {
					if (pending == this) {
						pending = null;
					}
				}
				Log.info("Reconnecting to the relay");
				CoreClient.getSessionManager().reconnectIfNeeded();
			}
		};
		CoreClient.scheduleTask(pending, delayMillis);
	}

	public static synchronized boolean isScheduled() {
		return pending != null;
	}

	/** Drops the waiting reconnect */
	public static synchronized void cancel() {
		if (pending != null) {
			pending.cancel();
			pending = null;
		}
	}
}
