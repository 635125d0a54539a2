package unnamed;

/**
 * Applies a command to each selected item of a folder view.
 */
final class PendingRunnable implements Runnable {
    private final SyncDataStore owner;
    private final short commandId;
    private final EmailFolderView queue;

    PendingRunnable(EmailFolderView p, SyncDataStore pimAS, short i) {
        super();
        this.queue = p;
        this.owner = pimAS;
        this.commandId = i;
    }

    public final void run() {
        boolean allApplied = true;

        for (int counter = 0; counter < EmailFolderView.getSelectedIds(
                this.queue).size(); counter++) {
            final int uid = ((Integer) EmailFolderView.getSelectedIds(
                    this.queue).elementAt(counter)).intValue();
            final MailHeader t = this.owner.getItemStore().getItem(uid);

            if (!this.owner.getItemStore().applyCommand(t, this.commandId)) {
                allApplied = false;
                break;
            }

            EmailFolderView.setDirty(this.queue, true);
        }

        EmailFolderView.getSelectedIds(this.queue).removeAllElements();

        if (allApplied) {
            CommandCanvas.clearDialogs();
        }

        EmailFolderView.refreshCommands(this.queue);
    }

}
