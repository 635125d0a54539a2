/*
 * When the timer fires, it tells its SettingsMediator to resume sending settings.
 */
package unnamed;

import java.util.TimerTask;

final class ResumeSettingsTask extends TimerTask {
  private final SettingsMediator settings;

  ResumeSettingsTask(SettingsMediator settingsSync) {
    settings = settingsSync;
  }

  public final void run() {
    Log.debug("Resuming settings sending NOW");
    settings.resumeSending();
  }
}
