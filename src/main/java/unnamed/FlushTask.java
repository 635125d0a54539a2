/*
 * Timer task whose every run calls CommandCanvas.refreshTime; the application argument is ignored.
 */
package unnamed;

import java.util.TimerTask;

final class FlushTask extends TimerTask {
    FlushTask(SdccApplication app) {}

    public final void run() {
        CommandCanvas.refreshTime();
    }
}
