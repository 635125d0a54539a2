package unnamed;

final class MailSyncTask implements Runnable {

	private final ComposeScreen screen;

	private final FormItem item;

	private final int keyCode;

	MailSyncTask(ComposeScreen screen, FormItem item, int keyCode) {
		this.screen = screen;
		this.item = item;
		this.keyCode = keyCode;
	}

	public final void run() {
		if ((item instanceof EditableElement)
				&& (item.getContentHeight() == -1) && (keyCode == 8)) {
			if (screen.observer == null)
				screen.observer = new FileBrowser(screen.headers);
			screen.observer.reload();
		}
	}
}
