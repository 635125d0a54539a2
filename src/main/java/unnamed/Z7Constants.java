package unnamed;

/**
 * Keys of the sync item maps. The file name key shows in the code (ComposeScreen, MessageViewer); the
 * other numbers are the client's own choice, next to the local path key 1051705.
 */
public final class Z7Constants {
	public static final int Z7_KEY_SYNC_FILENAME = 1051665;
	public static final int Z7_KEY_SYNC_CONTENT_TYPE = 1051706;
	public static final int Z7_KEY_SYNC_ATTACHMENT_DATA_INFO = 1051707;
	public static final int Z7_KEY_SYNC_ATTACHMENT_DATA = 1051708;
}
