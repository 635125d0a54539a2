/*
 * TimerTask that dispatches on the type code fixed at construction. Code 1 resumes and code 4
 * pauses the core client. Code 5 checks for upgrades and reconnects a disconnected session that is
 * not inactive. Code 6 force-sends pending actions. Any other code does nothing.
 */
package unnamed;

import java.util.TimerTask;

public final class ActionTimerTask extends TimerTask {

	private int type = -1;

	public ActionTimerTask(final int type) {
		this.type = type;
	}

	public final void run() {
		switch (this.type) {
		case 1:
			CoreClient.getInstance().onResume();
			break;
		case 4:
			CoreClient.getInstance().onPause();
			break;
		case 5:
			final CoreClient core = CoreClient.getInstance();

			core.checkForUpgrades(false);

			final ConnectionManager sessionManager = CoreClient.getSessionManager();
			boolean inactive = sessionManager.checkInactivity();
			if (!inactive
					&& sessionManager.isDisconnected()) {

				sessionManager.reconnectIfNeeded();
			}
			break;
		case 6:
			final long curTime = System.currentTimeMillis();

			// Runs only in the foreground, and a timestamp of 0 disables its own check. Example:
			// with ACTIVITY_TIMEOUT_SEC at 30 and lastActivity 31000 ms ago, 31000 > 30000
			// triggers the send.
			if (!CoreClient.inBackground
					&& ((SyncDataStore.lastActivity > 0L
							&& curTime - SyncDataStore.lastActivity > Strings.ACTIVITY_TIMEOUT_SEC
									* 1000)
					|| (SyncDataStore.inactivityStart > 0L
							&& curTime - SyncDataStore.inactivityStart > Strings.INACTIVITY_TIMEOUT_SEC * 1000))) {
				if (Log.isEnabled()) {
					Log.verbose("try to call forceSendAllPendingAction in timerTask");
				}

				SyncHandler.forceSendAll(null, false);
			}
			break;
		default:
			break;
		}
	}
}
