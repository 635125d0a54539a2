/*
 * Handles dialog commands. exitAfterSync forces all data to be sent, shows a closing message with
 * no commands and starts a ShutdownTask on its own thread. Any other command clears every dialog
 * and sends the application to the background.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Command;

final class ExitCommandListener implements Attachable {
	public final void onDialogCommand(Command command, InfoDialog dialog) {
		if (command == Commands.exitAfterSync) {
			SyncHandler.forceSendAll(SdccApplication.getInstance2(), true);

			InfoDialog confirmation = new InfoDialog(Strings.closingApplication, 256, null);
			confirmation.setCommands((Command) null, (Command) null);
			CommandCanvas.pushDialog(confirmation);

			ShutdownTask deltaTask = new ShutdownTask(this);
			DateUtil.startThread(deltaTask);
		} else {
			CommandCanvas.clearDialogs();
			Z7Socrates.sendToBackground();
		}
	}
}
