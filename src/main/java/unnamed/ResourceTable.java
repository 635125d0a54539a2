package unnamed;

import java.util.Hashtable;

public final class ResourceTable {
    public static Hashtable entries = new Hashtable();

    public static void loadEnglishStrings() {
        entries.put("loc_en_US", "English");
        entries.put("loc_zh", "\u4e2d\u6587");
        entries.put("loc_fi", "Suomen");
        entries.put("loc_fr", "Fran\u00e7ais");
        entries.put("loc_es_ES", "Espa\u00f1ol");
        entries.put("loc_pl", "Polska");
        entries.put("loc_nl", "Nederlandse");
        entries.put("loc_it", "Italiano");
        entries.put("loc_ar", "\u0627\u0644\u0639\u0631\u0628\u064a\u0629");
        entries.put("loc_da", "Dansk");
        entries.put("loc_gl", "Galego");
        entries.put("loc_hu", "Magyar");
        entries.put("loc_kk", "\u049a\u0430\u0437\u0430\u049b \u0442\u0456\u043b\u0456");
        entries.put("loc_ko_KR",
                "\ud55c\uad6d\uc5b4");
        entries.put("loc_nb", "Norsk");
        entries.put("loc_pt", "Portugu\u00eas");

        entries.put("loc_ru", "\u0420\u0443\u0441\u0441\u043a\u0438\u0439");
        entries.put("loc_sl", "Slovenski");
        entries.put("loc_sv", "Svenska");
        entries.put("loc_zh_TW",
                "\u7e41\u9ad4\u4e2d\u6587");
    }

    public static int getIconId(String imageName) {
        int id = -1;
        if (imageName == null) return -1;
        if (!imageName.startsWith("icon_")) {
            imageName = (new StringBuffer()).append("icon_").append(imageName).toString();
        }

        if (!imageName.endsWith(".png")) {
                imageName = (new StringBuffer()).append(imageName).append(".png").toString();
         }

        try {
            id = Integer.parseInt(getLocalized(imageName, ""));
        } catch (NumberFormatException e) {
            Log.error((new StringBuffer()).append("Couldn't find image id for ").append(imageName).toString());
        }

        if (id == -1 && !imageName.equals("icon_generic_isp.png"))
            id = getIconId("generic_isp.png");
        return id;
    }

    private static String lookupRaw(String s) {
        String s1 = (String)entries.get(s);
        if (s1 ==  null) {
            return (new StringBuffer()).append("???")
                    .append(s).append("???").toString();
        } else {
            return s1;
        }
    }

    private static boolean isMissing(String s) {
        if (s.startsWith("???") && s.endsWith("???")) {
            return true;
        } else {
            return false;
        }
    }

    public static String getString(String s) {
        String String1 = (String)entries.get(s);
        if (String1 == null || isMissing(String1)) {
            Log.info((new StringBuffer()).append("[Strings] Not found:").
                    append(s).toString());
        }
        return String1;
    }

    public static String getLocalized(String s, String s1) {
        String s2 = s;
        String s3 = s1;
        String s4;
        if (s3 == null) {
            s4 = lookupRaw(s2);
        } else {
            StringBuffer stringbuffer = (new StringBuffer(s3)).append('.');
            int i = stringbuffer.length();
            String s5 = lookupRaw(stringbuffer.append(s2).toString());
            if (isMissing(s5)) {
                String s7 = lookupRaw(s2);
                if (!isMissing(s7)) {
                    s5 = s7;
                }
            }
            s4 = s5;
            // an "isp." qualified entry overrides the plain one when present
            s5 = lookupRaw(stringbuffer.insert(i, "isp.").toString());
            if (!isMissing(s5)) {
                s4 = s5;
            }
        }
        String s6 = s4;
        if (isMissing(s6)) {
            Log.info((new StringBuffer()).append("[Strings] Not found: (").
                    append(s1).append(".)").append(s).toString());
        }
        return s6;
    }

    public static String getLocalizedOr(String s, String s1, String s2) {
        String s3 = getLocalized(s, s1);
        if (isMissing(s3)) {
            s3 = s2;
        }
        return s3;
    }

    public static String getText(String s) {
        return getString((new StringBuffer()).append(s).append("_text").toString());
    }

    public static String getTitle(String s) {
        return getString((new StringBuffer()).append(s).append("_title").toString());
    }

    public synchronized static void clearStrings() {
        entries.clear();
    }

    public static boolean hasLocales() {
        return (Strings.tncKeys != null &&  Strings.tncKeys.length() != 0 &&
                !Strings.tncKeys.toLowerCase().equals("x"));
    }

    private static String findTncLocale(String s) {
        String as[] =  StringUtils.split(Strings.tncKeys, ',');
        for (int i = 0; i < as.length; i++) {
            String s1 = getString(as[i]);
            if (s1 != null && s1.indexOf(s) != -1) {
                return as[i];
            }
        }
        return null;
    }

    public static boolean hasTnc(String s) {
        return findTncLocale(s) != null;
    }

    public static String getTncText(String s) {
        return getString((new StringBuffer()).
                append(findTncLocale(s)).append("_tnc_text").toString());
    }

    public static String getTncTitle(String s) {
        return getString((new StringBuffer()).
                append(findTncLocale(s)).append("_tnc_title").toString());
    }

    public static String getTncAgreeLabel(String s) {
        String s1 = getString((new StringBuffer()).
                append(findTncLocale(s)).append("_tnc_agree_label").toString());
        if (s1 == null || s1.length() == 0) {
            s1 = Strings.agreeLabel;
        }
        return s1;
    }

    public static String getTncExitLabel(String s) {
        String s1 = getString((new StringBuffer()).
                append(findTncLocale(s)).append("_tnc_exit_label").toString());
        if (s1 == null || s1.length() == 0) {
            s1 = Strings.exitLabel;
        }
        return s1;
    }
}
