/*
 * Runnable that plays an account's notification sound at a volume read from the account's setting
 * 256. Mode 0 plays the bundled MIDI melody with each volume control set to that level and closes
 * the player when it ends; mode 1 plays three tones. Any other mode plays nothing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundPlayer implements Runnable {

    private final Account account;

    SoundPlayer(Account account) {
        this.account = account;
    }

    public final void run() {

        int floor = ((Integer) this.account.serviceHandler.lookupSettingAt((short) 256, 0, -2)).intValue();
        if (UiUtils.notifyMode == 0) {
            Player player = null;
            try {
                player = Manager.createPlayer(new ByteArrayInputStream(UiUtils.getMelodyBytes()), "audio/midi");
                player.realize();
                player.prefetch();
                // set volume
                Control wingspan[] = ((Controllable) player).getControls();
                for (int i = 0; i < wingspan.length; i++) {
                    if (wingspan[i] instanceof VolumeControl) {
                        ((VolumeControl) wingspan[i]).setLevel(floor);
                    }
                }
                // The listener closes the player once playback ends; on a failure before this
                // point the player is closed in the handlers below.
                player.addPlayerListener(UiUtils.closeAtEnd);
                player.start();
            } catch (IOException ex) {
                if (player != null) {
                    player.close();
                }
            } catch (MediaException j) {
                if (player != null) {
                    player.close();
                }
            }
        } else if (UiUtils.notifyMode == 1) {
            try {
                // Plays notes 80, 90 and 100 for 300 ms each at the same volume, pausing 200 ms
                // after each; a media or interrupt error ends the sequence without a sound.
                for (int i = 0; i < 3; i++) {
                    Manager.playTone(80 + (i * 10), 300, floor);
                    DateUtil.sleepMillis(200);
                }
            } catch (MediaException error) {
            } catch (InterruptedException trouble) {
            }
        }

    }

}
