package unnamed;

final class ProfileSaveTask implements Runnable {

	private final String text;
	private final ItemList list;

	ProfileSaveTask(ItemList list, String text) {
		this.list = list;
		this.text = text;
	}

	public final void run() {
		SdccApplication.sendSms(list.title2, text);
	}
}
