package unnamed;

import java.util.Vector;

/**
 * This facility is intended to manage locales.
 */

public final class Locales {
            
    // Locales listed in the configuration
    private String[] SUPPORTED_LOCALES;

    // The locale currently in use, "NLD_7" while none is set
    private String CURRENT_LOCALE = "NLD_7";

    private static Locales instance = null;
    public static Locales getInstance() {
        if (instance == null) {
            instance = new Locales();
        }
        return instance;
    }

    private String DEFAULT_LOCALE = "NLD_7";
    /**
     * Returns the current locale, initializing the locales if none is set yet.
     * @return current locale
     */
    public static String getNativeLocale() {
        // CURRENT_LOCALE stays at the "NLD_7" marker when initialize only applies the default, so
        // such calls initialize again each time.
        if (instance == null || instance.CURRENT_LOCALE == null ||
            instance.CURRENT_LOCALE.equals("NLD_7")) {
            getInstance().initialize();
        }
        return instance.CURRENT_LOCALE;
    }

    /**
     * Initialize the Locale subsytem
     *
     */
    public final void initialize() {
        //----- Parse micro edition locale setting -----

        String locale = getMicroeditionLocale();
        String languages = Config.supportedLocaleList;
        Vector result = new Vector();
        // The list is comma-separated and each entry is trimmed. "en_US, es_ES," gives {"en_US",
        // "es_ES"}. An empty or null list gives no supported locales.
        while (languages != null && languages.length() != 0) {
            int index;
            if ((index = languages.indexOf(",")) == -1) {
                result.addElement(languages.trim());
                break;
            } else {
                result.addElement(languages.substring(0, index).trim());
            }
            languages = languages.substring(index + 1);
        }
        String[] locales = new String[result.size()];
        result.copyInto(locales);
        SUPPORTED_LOCALES = locales;
        // Must follow the assignment above, since getDefaultLocale reads SUPPORTED_LOCALES.
        DEFAULT_LOCALE    = getDefaultLocale();

        //----- Parse locale setting to reuse the latest locale -----

        // compare native locale with what we have stored
        String nativeStoredLocale = 
            (String) CoreClient.getInstance().getGenericInfo(19);
        // The user's last choice (info 20) is reused only while the platform locale equals the one
        // stored with it (info 19).
        if ((nativeStoredLocale == null) || !locale.equals(nativeStoredLocale)) {
            nativeStoredLocale = null;
        }
        String latestUserLocale = null;
        if (nativeStoredLocale != null) {
            // seems to be the latest, find what user set last time
            latestUserLocale = (String) 
                CoreClient.getInstance().getGenericInfo(20);
            Log.debug("Locale: reuse latest locale native:" + nativeStoredLocale
                                                      + " latest:" + latestUserLocale);
            if (latestUserLocale == null || latestUserLocale.equals("NLD_7")) {
                latestUserLocale = null;
            }
        }
  	    if (latestUserLocale != null) {
            CURRENT_LOCALE = latestUserLocale;
            applyLocale(CURRENT_LOCALE);
            return;
        }

        //----- Still no suitable existing locale found -----

        //- Get the mobile locale and compare it with the
        // possible values.

        Log.debug("Locales initialize get nativelocale: " + locale);
        // If the NATIVE locale is correct
        if (!locale.equals("NLD_7") && matchLocale(SUPPORTED_LOCALES, locale)) {
            // matchLocale has already set CURRENT_LOCALE to the match.
            applyLocale(CURRENT_LOCALE);
            // Set the sate to the generic info storage
            CoreClient.getInstance().setGenericInfo(19, locale);
            CoreClient.getInstance().setGenericInfo(20, CURRENT_LOCALE);
        } else {
            // CURRENT_LOCALE is left unchanged here, so hasLocale stays false when it was never
            // set.
            applyLocale(DEFAULT_LOCALE);
        }
    }

    public final boolean hasLocale() {
        if (CURRENT_LOCALE != null && !CURRENT_LOCALE.equals("NLD_7")) {
            return true;
        }
        return false;
    }

    public final boolean isLocaleChanged() {
        if (DEFAULT_LOCALE != null && DEFAULT_LOCALE.equals(CURRENT_LOCALE)) {
            return false;
        }
        return true;
    }

    /**
     * index must lie within SUPPORTED_LOCALES. Storing the platform locale with the choice lets
     * initialize reuse it while that locale is unchanged.
     */
    public final void setLocale(int index) {
        CURRENT_LOCALE = SUPPORTED_LOCALES[index];
        applyLocale(CURRENT_LOCALE);
        CoreClient.getInstance().setGenericInfo(20, CURRENT_LOCALE);
        CoreClient.getInstance().setGenericInfo(19, getMicroeditionLocale());
    }
    /**
     * Returns the current Microedition locale.
     * @return current Microedition locale or "NLD_7" if none
     */
    private static String getMicroeditionLocale() {
        String locale = CoreClient.getInstance().getPlatformProperty("microedition.locale");
        if (locale == null) {
            locale = "NLD_7";
        }
        return locale;
    }
    /**
     * Returns default locale.
     * During initialize() this is called when the native locale is changed
     * and we haven't recovered the latest locale.
     */
    private String getDefaultLocale() {
        if (SUPPORTED_LOCALES == null || SUPPORTED_LOCALES.length == 0) {
            Log.logFatal("Locales getDefaultLocale: supported locales MUST be available!");
            return "NLD_7";
        }

        // If a locale was chosen before, use it.
        final String currentLocale;
        // A stored user choice is returned even when it is not in the supported list. Otherwise
        // en_US is returned if supported, else the first entry.
        currentLocale = (String) CoreClient.getInstance().getGenericInfo(20);
        if (currentLocale != null && !currentLocale.equals("NLD_7")) {
            return currentLocale;
        }
        int i;
        for (i=0; i < SUPPORTED_LOCALES.length; i++) {
            if (SUPPORTED_LOCALES[i].equals("en_US")) {
                return "en_US";
            }
        }
        return SUPPORTED_LOCALES[0];
    }

    /**
     * Requires initialize to have run. Names missing from ResourceTable show as "Unknown".
     */
    public final String[] getLocaleNames() {
        String[] localList = new String[SUPPORTED_LOCALES.length];
        for (int i = 0; i < SUPPORTED_LOCALES.length; i++) {
            localList[i] = ResourceTable.getString("loc_" + SUPPORTED_LOCALES[i]);
            if (localList[i] == null || localList[i].length() == 0) {
                localList[i] = "Unknown";
            }
        }
        return localList;
    }

    /**
     * Gets the language of a locale.
     * If locale = en_US, return en
     * @param locale "en_US"
     * @return the part before '-' or '_',
     *          "en" as en_US
     */
    private static String getLanguage(final String locale) {
        String language = locale;
        final int dashIndex = locale.indexOf("-");
        final int lineIndex = locale.indexOf("_");
        if (dashIndex != -1) {
            language = locale.substring(0, dashIndex);
        } else if (lineIndex != -1){
            language = locale.substring(0, lineIndex);
        }
        // A language that is not two letters long is only logged and is still returned.
        if (language.length() != 2) {
            Log.error("Locales.getLanOfLoc we get an illegal locale: " + locale);
        }
        return language;
    }
    /**
     * Makes the supported locale matching the given one the current locale.
     * @return true if a match was found
     */
    private boolean matchLocale(final String[] locals, final String moLocale) {
        // A single supported locale is always chosen, whatever the platform locale. Otherwise an
        // exact match wins before a language match, so "en_GB" selects "en_US" by language "en".
        if (locals.length == 1) {
            CURRENT_LOCALE = locals[0];
            return true;
        }
        int i;
        for (i = 0; i < locals.length; i++) {
            String loc = locals[i];
            if (loc.equals(moLocale)) {  // exactly match, like en_US and en_US
                CURRENT_LOCALE = loc;
                return true;
            }
        }
        final String lan = getLanguage(moLocale);
        for (i = 0; i < locals.length; i++) {
            String loc = locals[i];
            // if matches the language, like en_UK with en
            if (getLanguage(loc).equals(lan)) {
                CURRENT_LOCALE = loc;
                return true;
            }
        }
        return false;
    }

    private static void applyLocale(String locale) {
        Log.debug("Locales dolocale:" + locale);
        final long time = System.currentTimeMillis();
        String current = locale;
        // Only en_US and es_ES load extra tables. loadEnglishStrings runs for every locale.
        if (locale.equals("en_US")) {
            ResourceInitializer.populateUiConstants();
            ResourceInitializer.populateErrorAndUiStrings();
        } else if (current.equals("es_ES")) {
            ResourceInitializer2.loadUiStrings();
            ResourceInitializer2.loadErrorAndIspStrings();
        }
        ResourceTable.loadEnglishStrings();
        Log.debug("Locales dolocale finished after " +
                                               (System.currentTimeMillis() - time) + "ms");
    }

    public static void refreshSignatures() {
        // update signature, if it was just copied from locale settings
        final ObjectList store = CoreClient.getStore().accounts.getItems();
        for (int i = 0; i < store.size(); i++) {
            final Account acc = (Account) store.get(i);
            final int tag1 = 6;
            final short tagId = (short) 256;

            final SettingValue sv;

            String sig = (String) acc.serviceHandler.lookupSetting(
                    new Z7Setting(tagId, 0, tag1));
            // Only a signature still equal to acc.tag is replaced with the localized text, so a
            // signature that differs from it is kept. The tag is then updated for every account.
            if (sig != null && sig.equals(acc.tag)) {
                sv = new SettingValue(tagId, 0, tag1,
                        ResourceTable.getLocalizedOr("settings.mail.signature",
                        acc.localeTag, Strings.defaultSignature));

                acc.serviceHandler.setPending(sv, true);
                acc.serviceHandler.commit(false);
            }
            acc.tag = ResourceTable.getLocalizedOr("settings.mail.signature",
                    acc.localeTag, Strings.defaultSignature);
            CoreClient.getDatabase().updateAccount(acc);
        }
    }
}
