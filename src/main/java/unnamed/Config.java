package unnamed;

/**
 * The device and build configuration: build flags (off unless a build turns them on), the
 * defaults the client starts with, and the device queries, answered from the phone's system
 * properties. The texts of the client are in {@link Strings}.
 */
public final class Config {

	// ---- build flags ----

	/**
	 * Feature flags of the build, 30 bits per comma separated number; applied to {@link Flags}.
	 * This build sets flag 6, the screens are full-screen canvases that draw and handle their own soft keys,
	 * and flag 15, file access (JSR-75 FileConnection) for attachments.
	 */
	public static String flags = "32832";
	public static boolean debugBuild = false;
	public static boolean emulator = false;
	/** Bit 2 of the item settings sent to the server. */
	public static boolean debugFlag = false;
	/** About/info commands hand over to the application (auto-start exit) and show the extra info. */
	public static boolean enabled = false;
	public static boolean extendedQuietTime = false;
	public static boolean richCompose = true;
	public static boolean onlyOthers = false;
	public static boolean searchByUid = false;
	public static boolean timezoneAware = false;
	public static boolean useAltCandidates = false;
	public static boolean useFilePath = true;
	public static boolean useAltCommand = false;
	public static boolean useDoneCommand = false;
	public static boolean useDeviceLights = false;
	public static boolean restrictJarFiles = false;
	public static boolean supportsRaiseBottom = false;
	public static boolean notificationsEnabled = true;
	public static boolean notifyEnabled = true;
	/** "true" when the wizard has to ask for the permissions first. */
	public static String provisioningFlag = "false";
	public static int sessionFlags = 0;
	/** Transport of the relay connection: "http", "sms" or empty for the socket. */
	public static String transportType = "";
	/** Directory of the log file; empty for the default one. */
	public static String logDirectory = "";
	public static String supportedLocaleList = "en_US,es_ES";

	// ---- defaults ----

	/** Relay host and port: none is built in, the wizard asks for them. */
	public static String defaultHost = null;
	public static String defaultPort = null;

	/** Client version sent with the locale in the upgrade check. */
	public static String VERSION = "21.38.9413[2]";
	/** "true" when the MSISDN validation sends the number. */
	public static String sendMsisdn = "false";

	/** Defaults of the mail settings: truncate size (KB), days to keep, use signature. */
	public static int SIZE_LIMIT = 10;
	public static int SIZE_WARNING = 7;
	public static int SHOW_FLAG = 1;

	/** Limits of the mail settings, in the order the settings page passes them (lower, upper). */
	public static int SPAN_MAX = 1;
	public static int SPAN_MIN = 999;
	public static int RETRY_MAX = 1;
	public static int RETRY_MIN = 100;
	/** Upper limit of the signature length. */
	public static int DEFAULT_RETRY = 256;

	// ---- icons of the mail list (ids of the icon_<name>.png entries) ----

	public static int ICON_HEADER_UNREAD_OFF = 12;
	public static int ICON_HEADER_NONE = 13;
	public static int ICON_ATTACHMENT = 23;
	public static int ICON_PRIORITY_HIGH = 30;
	public static int ICON_PRIORITY_LOW = 31;
	public static int ICON_CHECKED = 33;
	public static int ICON_HEADER_THREE = 34;
	public static int ICON_HEADER_SIX_FOUR = 35;
	public static int ICON_HEADER_OTHER = 36;
	public static int ICON_HEADER_FIVE = 37;
	public static int ICON_CURRENT_ACCOUNT = 48;
	public static int ICON_REPLIED = 51;
	public static int ICON_REPLIED_ATTACHED = 52;
	/** No flag icon in the table: flagged mail is not marked. */
	public static int ICON_FLAGGED = -1;

	// ---- device: soft keys and screen ----

	public static boolean s60 = false;
	public static boolean swapSoftKeys = false;
	public static boolean mirrorLayout = false;
	public static boolean fullKeyboard = false;
	public static boolean highResolution = false;
	public static boolean qvgaScreen = false;
	public static boolean narrowScreen = false;
	public static boolean tinyScreen = false;
	public static boolean wideScreen = false;

	// ---- device: read from the system properties ----

	/** JSR-75 FileConnection is there. */
	public static boolean fileAccess;
	/** The phone tells its IMSI. */
	public static boolean imsiSupported;
	/** "Nokia", "Sony Ericsson", "Motorola", "Samsung", "LG" or empty. */
	public static String vendor;
	/** Vendor and model of the phone, as put into the help address. */
	public static String vendorName;
	public static String versionName;

	private static boolean virtualKeypad;

	static {
		load();
	}

	/** Reads the device part of the configuration from the system properties. */
	public static void load() {
		fileAccess = System.getProperty("microedition.io.file.FileConnection.version") != null;
		imsiSupported = getImsi() != null;

		String platform = System.getProperty("microedition.platform");
		if (platform == null) {
			platform = "";
		}
		if (platform.startsWith("Nokia")) {
			vendor = "Nokia";
		} else if (platform.startsWith("SonyEricsson")) {
			vendor = "Sony Ericsson";
		} else if (platform.startsWith("Motorola") || platform.startsWith("moto")) {
			vendor = "Motorola";
		} else if (platform.startsWith("Samsung") || platform.startsWith("SAMSUNG")) {
			vendor = "Samsung";
		} else if (platform.startsWith("LG")) {
			vendor = "LG";
		} else {
			vendor = "";
		}
		vendorName = vendor;
		versionName = platform;

		virtualKeypad = false;
		if ("LG".equals(vendor)) {
			try {
				Class.forName("com.lge.virtualkeypad.VirtualKeypad");
				virtualKeypad = true;
			} catch (Throwable t) {
				Log.debug("No virtual keypad");
			}
		}
		Log.debug("Config platform:" + platform + " files:" + fileAccess + " imsi:" + imsiSupported);
	}

	/** The IMSI of the SIM card, or null where the phone does not tell it. */
	public static String getImsi() {
		String imsi = System.getProperty("com.nokia.mid.imsi");
		if (imsi == null) {
			imsi = System.getProperty("IMSI");
		}
		if (imsi == null) {
			imsi = System.getProperty("com.sonyericsson.imsi");
		}
		return imsi;
	}

	/** Whether the phone's network status says it is roaming. */
	public static boolean isRoaming() {
		String status = System.getProperty("com.nokia.mid.networkstatus");
		return status != null && status.toLowerCase().indexOf("roaming") >= 0;
	}

	/** Whether the client may connect on its own: the "connection enabled" setting (0/0/1). */
	public static boolean isAutoConnectEnabled() {
		Boolean value = (Boolean) SettingsMediator.getSetting((short) 0, 0, 1);
		return value == null || value.booleanValue();
	}

	public static boolean hasVirtualKeypad() {
		return virtualKeypad;
	}

	public static boolean useVirtualKeypad() {
		return virtualKeypad;
	}

	public static boolean usesVirtualKeypad() {
		return virtualKeypad;
	}
}
