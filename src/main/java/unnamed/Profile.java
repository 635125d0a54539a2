package unnamed;

/**
 * Protocol profile of an endpoint (client or relay), exchanged sealed in key 19 of the provisioning
 * messages. Attributes 108 (region) and 109 (revision) show in the code; the other key numbers are
 * the client's own choice.
 */
public final class Profile extends IntObjectMap {
	public static final int KEY_SERVICE_TYPE = 100;
	public static final int KEY_DEVICE_ID = 101;
	public static final int KEY_APP_NAME = 102;
	public static final int KEY_CAPABILITIES = 103;
	public static final int KEY_VENDOR_ID = 104;
	public static final int KEY_OS_NAME = 105;
	public static final int KEY_OS_VERSION = 106;
	public static final int KEY_BUILD_INFO = 107;
	public static final int KEY_REGION = 108;
	public static final int KEY_PHONE_TYPE = 110;
	public static final int KEY_LOCALE = 111;
	public static final int KEY_PLATFORM = 112;
	public static final int KEY_CONFIGURATION = 113;
	public static final int KEY_SCREEN_PROFILE = 114;
	public static final int KEY_SCREEN_SIZE = 115;
	public static final int KEY_SERVICE = 116;
	public static final int KEY_PERSONAL_INFO = 117;

	public Profile() {
		super();
	}

	public Profile(IntObjectMap fields) {
		super(fields);
	}

	public static Profile create(String deviceId, String appName, ObjectList capabilities, String vendorId,
			String osName, String osVersion, String buildInfo, String phoneType, String locale, String platform,
			String configuration, String screenProfile, String screenSize, String service, int region,
			String personalInfo) {
		Profile p = new Profile();
		p.setString(KEY_DEVICE_ID, deviceId);
		p.setString(KEY_APP_NAME, appName);
		p.put(KEY_CAPABILITIES, capabilities);
		p.setString(KEY_VENDOR_ID, vendorId);
		p.setString(KEY_OS_NAME, osName);
		p.setString(KEY_OS_VERSION, osVersion);
		p.setString(KEY_BUILD_INFO, buildInfo);
		p.setString(KEY_PHONE_TYPE, phoneType);
		p.setString(KEY_LOCALE, locale);
		p.setString(KEY_PLATFORM, platform);
		p.setString(KEY_CONFIGURATION, configuration);
		p.setString(KEY_SCREEN_PROFILE, screenProfile);
		p.setString(KEY_SCREEN_SIZE, screenSize);
		p.setString(KEY_SERVICE, service);
		p.put(KEY_REGION, new Integer(region));
		p.setString(KEY_PERSONAL_INFO, personalInfo);
		return p;
	}

	private void setString(int key, String value) {
		if (value != null) {
			put(key, value);
		}
	}

	/** @return the capability codes (Short) the endpoint supports */
	public final TrackedSet getCapabilities() {
		return getTable(KEY_CAPABILITIES);
	}

	/** @return the service type (4 = pre-defined service), 0 if not set */
	public final int getServiceType() {
		return getInt(KEY_SERVICE_TYPE, 0);
	}

	public final void setAttribute(int key, Integer value) {
		put(key, value);
	}
}
