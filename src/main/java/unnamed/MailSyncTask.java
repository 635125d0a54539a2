package unnamed;

final class MailSyncTask implements Runnable {

	private final ComposeScreen screen;

	private final ListItem2 item;

	private final int keyCode;

	MailSyncTask(ComposeScreen screen, ListItem2 item, int keyCode) {
		this.screen = screen;
		this.item = item;
		this.keyCode = keyCode;
	}

	public final void run() {
		if ((item instanceof ContainerScreen)
				&& (item.getContentHeight() == -1) && (keyCode == 8)) {
			if (screen.observer == null)
				screen.observer = new FileBrowser(screen.headers);
			screen.observer.reload();
		}
	}
}
