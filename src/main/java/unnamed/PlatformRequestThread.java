package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

final class PlatformRequestThread extends Thread {
    private final String url;

    PlatformRequestThread(SdccApplication sdccApplication, String url) {
        super();
        this.url = url;
    }

    public final void run() {
        try {
            ((MIDlet) SdccApplication.getMidlet()).platformRequest(this.url);

            CoreClient.shutDown(false, false);
        } catch (ConnectionNotFoundException e) {
            Log.info(new StringBuffer().append("SDCC ").append("No connection!").toString(), e);
        }
    }
}
