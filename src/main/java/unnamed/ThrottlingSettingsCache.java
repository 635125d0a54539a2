package unnamed;

/**
 * The throttling level last chosen on the settings screen (1-based index of
 * the choice), kept while the setting is on its way to the server.
 */
final class ThrottlingSettingsCache {

	static final ThrottlingSettingsCache instance = new ThrottlingSettingsCache();

	private byte selection;

	private ThrottlingSettingsCache() {
	}

	void setSelection(byte selection) {
		this.selection = selection;
	}
}
