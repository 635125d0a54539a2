/*
 * Runs as a background worker that drains the calendar manager's queue of pending item changes and
 * reacts to each one on the calendar screen that is showing. It blocks on the queue's monitor
 * while the queue is empty, and blocks on the shared visible-state array while the screen cannot
 * be drawn. Each entry is matched against the current account and view. The result is a
 * low-storage response, a delayed refresh, or a dialog saying the open event changed. The loop
 * ends, and the queue is cleared, once the manager no longer has a refresh pending.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

final class CacheUpdateTask implements Runnable {
	private final CalendarManager owner;

	private CacheUpdateTask(CalendarManager calendarmanager, byte unused) {
		owner = calendarmanager;
	}

	public final void run() {
		Log.debug("CM CacheUpdateHandlerTask run start");
		// The pending flag is read again after every wake-up in the inner finally block, so
		// clearing it and notifying the queue stops the worker even while it waits.
		while (CalendarManager.isRefreshPending(owner)) {
			synchronized (CalendarManager.getPendingItems(owner)) {
				while (CalendarManager.getPendingItems(owner).isEmpty()) {
					Log.debug("CM CacheUpdateHandlerTask run: wait() when queue is empty");
					try {
						CalendarManager.getPendingItems(owner).wait();
					} catch (InterruptedException e) {
						// the running state is checked in the finally block
					} finally {
						if (!CalendarManager.isRefreshPending(owner)) {
							Log.debug("CM CacheUpdateHandlerTask run: return when exception found");
							return;
						}
					}
				}
			}
			Log.debug("CM CacheUpdateHandlerTask run: get one entry");
			// Parks the worker on the visible-state array until another thread notifies it, while
			// the current display has zero width and the first state slot is 0.
			if (Config.supportsRaiseBottom
					&& CalendarManager.getVisibleState()[0] == 0
					&& Z7Socrates.getCurrentDisplayable().getWidth() == 0) {
				synchronized (CalendarManager.getVisibleState()) {
					try {
						Log.debug("CM CacheUpdateHandlerTask run: wait() on LG");
						CalendarManager.getVisibleState().wait();
					} catch (InterruptedException e) {
					}
				}
			}
			// Each queued entry is a three-element array: the PendingChange, the event code and
			// the account id.
			Object entry[] = (Object[]) ((Object[]) CalendarManager.getPendingItems(owner).firstElement());
			CalendarManager.getPendingItems(owner).removeElementAt(0);
			// A null entry ends the task at once, and the queue is not cleared on this path.
			if (entry == null) {
				return;
			}
			Log.debug("CM CacheUpdateHandlerTask run: wait() notify sync changed");
			PendingChange changedSyncItem = (PendingChange) entry[0];
			int event = ((Integer) entry[1]).intValue();
			int accountId = ((Integer) entry[2]).intValue();
			synchronized (owner) {
				int currView;
				// Changes for an account other than the current one, or that arrive while the
				// manager is not ready, are dropped without any action.
				if (!owner.isReady(true)
						|| CalendarManager.getCurrentAccount(owner).accountId != accountId) {
					Log.debug("CM CacheUpdateHandlerTask run: continue when calendar unusable");
					continue;
				}
				currView = CalendarManager.getCurrentView(owner);
				// Event 5 is the low-storage case. A calendar that has been shown switches to view
				// 8 unless it is already there. Otherwise the calendar is disabled on the account
				// and a warning dialog appears.
				if (event == 5) {
					Log.debug("CM CacheUpdateHandlerTask run: LOW_STORAGE event");
					if (CalendarManager.wasShownOf(owner)) {
						if (currView != 8) {
							CalendarManager.showViewAsync(owner, 8, CalendarManager.getRepeatLabels());
						}
					} else {
						Account.disableCalendar(CalendarManager.getCurrentAccount(owner), false);
						CommandCanvas.showDialog(Strings.lowStorageWarning, 512, null);
					}
					continue;
				}
				if (changedSyncItem == null
						|| !CalendarManager.wasShownOf(owner)) {
					continue;
				}
				String s = null;
				switch (currView) {
					case 1:
					case 2:
						// Views 1 and 2 only schedule one CacheUpdateTask2 to run after 5000 ms.
						// While the stored pending task is non-null, further changes do not
						// schedule another.
						if (CalendarManager.getPendingTask(owner) == null) {
							CalendarManager.setPendingTask(owner, new CacheUpdateTask2(owner));
							CoreClient.scheduleTask(CalendarManager.getPendingTask(owner), 5000L);
						}
						continue;

					case 3:
						switch (event) {
							case 1:
							case 2:
								MessageScreen detailsScreen = (MessageScreen) Z7Socrates.getCurrentDisplayable();
								Integer nativeId = CalendarManager.getNativeId(changedSyncItem);
								if (nativeId != null && nativeId.equals(detailsScreen.session.getCurrentNativeId())) {
									// The dialog text depends only on the event code: event 2
									// gives the "updated" text and event 1 gives the "removed"
									// text.
									s = event == 2 ? Strings.eventUpdatedText : Strings.eventRemovedText;
								}
								break;
						}
						break;

					case 4:
						switch (event) {
							case 1:
							case 2:
								if (CalendarManager.hasSameNativeId(owner, changedSyncItem)) {
									s = event == 2 ? Strings.eventUpdatedText : Strings.eventRemovedText;
								}
								break;
						}
						break;

					case 6:
						switch (event) {
							case 1:
							case 2:
								if (CalendarManager.hasSameNativeId(owner, changedSyncItem)) {
									s = Strings.eventCancelledText;
								}
								break;
						}
						break;

					case 7:
						// View 7 reacts only to event 2, while view 6 reacts to events 1 and 2.
						if (event == 2 && CalendarManager.hasSameNativeId(owner, changedSyncItem)) {
							s = Strings.eventCancelledText;
						}
						break;
				}
				if (s != null) {
					CommandCanvas.showDialog(s, 512, owner);
				}
			}
		}
		CalendarManager.getPendingItems(owner).removeAllElements();
	}

	CacheUpdateTask(CalendarManager calendarmanager) {
		this(calendarmanager, (byte) 0);
	}
}
