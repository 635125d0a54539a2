package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.junit.After;
import org.junit.Test;

public class StringsTest {

    private static final String[] TEST_KEYS = {
        "folder.junk", "test.folder.junk", "test.isp.folder.junk"
    };

    /** Runs Locales.applyLocale(locale) on a table emptied first, so nothing is left from another locale. */
    private static void applyLocale(String locale) throws Exception {
        for (Field f : Strings.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class) {
                f.set(null, null);
            }
        }
        ResourceTable.clearStrings();
        Method m = Locales.class.getDeclaredMethod("applyLocale", String.class);
        m.setAccessible(true);
        m.invoke(null, locale);
    }

    private static void assertNoTextMissing(String locale) throws Exception {
        for (Field f : Strings.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class) {
                assertNotNull(locale + ": Strings." + f.getName(), f.get(null));
            }
        }
        assertNotNull(locale + ": 316_text", ResourceTable.getText("316"));
        assertNotNull(locale + ": 316_title", ResourceTable.getTitle("316"));
        assertEquals(25, ResourceTable.getIconId("generic_isp.png"));
        assertEquals(54, ResourceTable.getIconId("settings"));
    }

    @Test
    public void englishFillsEveryText() throws Exception {
        applyLocale("en_US");
        assertNoTextMissing("en_US");
        assertEquals("Inbox", Strings.FOLDER_INBOX);
        assertEquals("Back", Strings.backLabel);
        assertEquals("Please wait...", Strings.PLEASE_WAIT);
        assertTrue(Strings.DEFAULT_SIGNATURE.startsWith("--- Sent with"));
        assertEquals(14, Strings.defaultDaysAhead);
        assertEquals("Español", ResourceTable.getString("loc_es_ES"));
    }

    @Test
    public void spanishFillsEveryText() throws Exception {
        applyLocale("es_ES");
        assertNoTextMissing("es_ES");
        assertEquals("B.Entrada", Strings.FOLDER_INBOX);
        assertEquals("Atrás", Strings.backLabel);
        assertEquals("Espere...", Strings.PLEASE_WAIT);
        assertTrue(Strings.DEFAULT_SIGNATURE.startsWith("--- Enviado con"));
        assertEquals("Nunca", Strings.repeatNever);
        assertEquals(14, Strings.defaultDaysAhead);
    }

    @Test
    public void ispOverrideComesBeforePlainKey() throws Exception {
        applyLocale("en_US");
        // aol overrides menu.mark_unread, gmail does not
        assertEquals("Keep as new",
                ResourceTable.getLocalizedOr("menu.mark_unread", "aol", Strings.menuMarkUnread));
        assertEquals(Strings.menuMarkUnread,
                ResourceTable.getLocalizedOr("menu.mark_unread", "gmail", Strings.menuMarkUnread));

        ResourceTable.entries.put("folder.junk", "plain");
        assertEquals("plain", ResourceTable.getLocalizedOr("folder.junk", "test", "fallback"));
        ResourceTable.entries.put("test.folder.junk", "tagged");
        assertEquals("tagged", ResourceTable.getLocalizedOr("folder.junk", "test", "fallback"));
        ResourceTable.entries.put("test.isp.folder.junk", "isp");
        assertEquals("isp", ResourceTable.getLocalizedOr("folder.junk", "test", "fallback"));
        assertEquals("plain", ResourceTable.getLocalizedOr("folder.junk", "other", "fallback"));
    }

    @After
    public void removeTestKeys() {
        for (int i = 0; i < TEST_KEYS.length; i++) {
            ResourceTable.entries.remove(TEST_KEYS[i]);
        }
    }
}
