package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Listener of an InfoDialog (InfoDialog.setListener, CommandCanvas.showDialog): told which
 * command closed the dialog.
 */
public interface Attachable {
	void onDialogCommand(Command command, InfoDialog dialog);
}
