package unnamed;

import java.util.TimerTask;

/**
 * Ends the wait for the first sync of a mailbox: two minutes after the
 * mailbox view began to show "loading", an account that has still not
 * synced counts as synced now, so the view shows the folder as it is.
 */
final class SyncWaitTask extends TimerTask {

	private final EmailFolderView view;

	SyncWaitTask(EmailFolderView view) {
		this.view = view;
	}

	public void run() {
		Account account = CoreClient.getStore().getCurrentAccount();

		if (account != null && account.lastSyncTime == 0L) {
			Log.info("EFV no first sync after 120 s for " + account.accountName);
			account.lastSyncTime = System.currentTimeMillis();
		}
		this.view.repaint();
	}
}
