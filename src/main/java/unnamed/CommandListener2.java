/*
 * Handles a dialog command. The exit-after-sync command forces everything out, shows a wait dialog
 * without commands, and starts a ShutdownWaiter thread. Any other command shuts the client down at
 * once.
 */
package unnamed;

import javax.microedition.lcdui.Command;

final class CommandListener2 implements Attachable {

    CommandListener2(SdccApplication _sdccApp)
    {
    }

    public final void onDialogCommand(Command cmd, InfoDialog dlg) {

        if (cmd == Commands.exitAfterSync) {
            SyncHandler.forceSendAll(SdccApplication.getAppContext(), true);

            InfoDialog shutdownWaitDlg = new InfoDialog(Strings.waitText, 256, null);
            shutdownWaitDlg.setCommands((Command) null, (Command) null);
            CommandCanvas.pushDialog(shutdownWaitDlg);

            DateUtil.startThread(new ShutdownWaiter(this));
            
        } else {
            CoreClient.shutDown(true, SdccApplication.loadGenericInfo());
        }
    }
}
