/*
 * A TimerTask that calls the owner's showUI with false and, when a boolean setting is true, also
 * shows the busy indicator and sets the inactivity timer.
 */
package unnamed;

import java.util.TimerTask;

final class CancellableTask extends TimerTask {
	private final SdccApplication owner;

	CancellableTask(SdccApplication owner) {
		this.owner = owner;
		this.cancelled = false;
	}

	public final void run() {
		synchronized (this) {
			if (!cancelled) {
				owner.showUI(false);
				if (((Boolean) SettingsMediator.getSettingValue(new Z7Setting((short) 0, 0,
						9)))
						.booleanValue()) {
					CommandCanvas.showBusy();
					CoreClient.setInactivityTimer();
				}
			}
		}
	}

	private boolean cancelled;

	/**
	 * The flag is set under the same lock run takes, so a run already past the check finishes, but
	 * no later run does anything.
	 */
	public final boolean cancel() {
		synchronized (this) {
			cancelled = true;
		}
		return super.cancel();
	}
}
