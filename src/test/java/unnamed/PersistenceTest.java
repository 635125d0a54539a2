package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Items written through Persistence into PooledRecordStore over the emulator's RMS come back equal, with
 * their exact field types; a deleted record is gone once the store is opened again.
 */
public class PersistenceTest {

	/** The emulator's RecordStore asks MIDletBridge for the record store manager of the running emulator */
	@BeforeClass
	public static void installRms() {
		final RecordStoreManager rms = new MemoryRecordStoreManager();
		MIDletBridge.setMicroEmulator(new MicroEmulator() {
			public RecordStoreManager getRecordStoreManager() {
				return rms;
			}

			public Launcher getLauncher() {
				return null;
			}

			public String getAppProperty(String key) {
				return null;
			}

			public InputStream getResourceAsStream(String name) {
				return null;
			}

			public void notifyDestroyed(MIDletContext context) {
			}

			public void destroyMIDletContext(MIDletContext context) {
			}

			public int checkPermission(String permission) {
				return 1;
			}

			public boolean platformRequest(String url) {
				return false;
			}
		});
	}

	@Test
	public void mailHeaderComesBackEqual() throws Exception {
		new PooledRecordStore(2, 201);
		MailHeader h = new MailHeader((short) 5, 17, 23, true, 4711, (short) 6, true, (short) 7, "Lunch on Friday",
				"ann@example.com", new Date(1234567890000L), true, (byte) 3, true, 9);
		h.deleted = true;
		h.hasAttachments = true;

		int id = Persistence.save(2, 201, -1, h);
		MailHeader r = (MailHeader) Persistence.load(2, 201, id);

		assertEquals(h.folderId, r.folderId);
		assertEquals(h.localId, r.localId);
		assertEquals(h.mailId, r.mailId);
		assertEquals(h.messageId, r.messageId);
		assertEquals(h.state, r.state);
		assertEquals(h.importance, r.importance);
		assertEquals(h.replyType, r.replyType);
		assertEquals(h.replyId, r.replyId);
		assertEquals(h.subject, r.subject);
		assertEquals(h.sender, r.sender);
		assertEquals(h.date, r.date);
		assertTrue(r.unread && r.replied && r.forwarded && r.signed && r.deleted && r.hasAttachments);
	}

	@Test
	public void folderComesBackEqual() throws Exception {
		new PooledRecordStore(1, 202);
		Folder f = new Folder(-1, (short) 12, (short) 3);
		f.localId = Persistence.nextId(1, 202);
		f.setName("Projects");
		f.put(7, new Short((short) 3));
		f.subscribed = true;
		f.rank = 4;
		f.addMessage(1000L, 31, false);
		f.addMessage(3000L, 33, true);
		f.addMessage(2000L, 32, false);
		f.incrementUnread();

		Persistence.addRecord(1, 202, f.localId, f);
		Folder r = (Folder) Persistence.load(1, 202, f.localId);

		assertEquals(12, r.folderId);
		assertEquals(3, r.parentId);
		assertEquals(f.localId, r.localId);
		assertEquals("Projects", r.getName());
		assertSameMap(f, r);
		assertTrue(r.subscribed);
		assertFalse(r.hidden);
		assertEquals(4, r.rank);
		assertEquals(1, r.count);
		assertEquals(33, r.getMailId(0));
		assertEquals(31, r.oldestId());
		assertEquals(f.messageIds, r.messageIds);
		assertEquals(f.timestamps, r.timestamps);
		assertEquals(f.pending, r.pending);
	}

	@Test
	public void recurringEventComesBackEqual() throws Exception {
		new PooledRecordStore(13, 203);
		CalendarEvent e = new CalendarEvent();
		e.setNativeId(8);
		e.put(1055745, "Standup");
		e.setStart(new Date(1700000000000L));
		e.setEnd(new Date(1700000900000L));
		e.put(1055757, Boolean.FALSE);
		e.put(1055756, new Integer(10));
		e.put(1055763, new byte[] { 1, 2, 3 });
		e.put(1055772, Boolean.TRUE);
		RecurrenceRule rule = new RecurrenceRule();
		rule.put(1055844, new Integer(2));
		rule.put(1055845, new Short((short) 0x3E));
		rule.put(1055849, new Integer(1));
		rule.put(1055852, new Date(1710000000000L));
		e.put(1055769, rule);
		e.put(1055771, new TimeZoneInfo((short) -60, (short) 0, (short) -60, (short) 10, (short) 5, (short) 1,
				(short) 3, (short) 3, (short) 5, (short) 1, (short) 2, (short) 0));
		CalendarEvent moved = new CalendarEvent();
		moved.put(1055766, new Date(1700604800000L));
		moved.setStart(new Date(1700608400000L));
		ObjectList exceptions = new ObjectList();
		exceptions.add(moved);
		e.put(1055770, exceptions);
		ObjectList excluded = new ObjectList();
		excluded.add(new Date(1701209600000L));
		e.put(1055768, excluded);

		int id = Persistence.write(13, 203, -1, e);
		CalendarEvent r = (CalendarEvent) Persistence.read(13, 203, id);

		assertSameMap(e, r);
		assertTrue(r.getRecurrence().matches(rule));
		assertEquals(new Date(1710000000000L), r.getRecurrence().getDate(1055852));
		assertTrue(r.getTimeZoneInfo().sameAs((TimeZoneInfo) e.get(1055771)));
		assertNotNull(r.getException(1700604800000L));
		assertTrue(r.isExcluded(new Date(1701209600000L)));
	}

	@Test
	public void contactComesBackEqual() throws Exception {
		new PooledRecordStore(7, 204);
		Contact2 c = new Contact2();
		ObjectList names = new ObjectList();
		names.add(new IntObjectMap());
		names.add("Ann Smith");
		c.put(0, names);
		c.put(4098, "pim-uid-42");
		c.put(3, new Byte((byte) 2));
		c.put(4, new Long(5551234L));
		c.put(5, new Short((short) 1));
		c.put(6, new Integer(1));

		int id = Persistence.save(7, 204, -1, c);
		Object r = Persistence.load(7, 204, id);

		assertTrue(r instanceof Contact2);
		assertSameMap(c, (Contact2) r);
	}

	@Test
	public void deletedRecordIsGoneAfterReopen() throws Exception {
		PooledRecordStore store = new PooledRecordStore(5, 205);
		int kept = Persistence.save(5, 205, -1, "kept");
		int dropped = Persistence.save(5, 205, -1, "dropped");
		int last = Persistence.save(5, 205, -1, new Integer(3));
		assertEquals("dropped", Persistence.load(5, 205, dropped));

		assertTrue(Persistence.delete(5, 205, dropped));
		store.close();

		new PooledRecordStore(5, 205);
		assertNull(Persistence.load(5, 205, dropped));
		assertEquals("kept", Persistence.load(5, 205, kept));
		assertEquals(new Integer(3), Persistence.load(5, 205, last));
		int[] ids = Persistence.getStore(5, 205).getRecordIDs();
		assertEquals(2, ids.length);
		for (int i = 0; i < ids.length; i++) {
			assertTrue(ids[i] != dropped);
		}
	}

	/** Same keys, and values of the same classes with equal contents, lists and maps compared deeply */
	private static void assertSameMap(IntObjectMap expected, IntObjectMap actual) {
		assertEquals(expected.size(), actual.size());
		for (int i = 0; i < expected.size(); i++) {
			int key = expected.keyAt(i);
			assertTrue("key " + key, actual.containsKey(key));
			assertSameValue("key " + key, expected.get(key), actual.get(key));
		}
	}

	private static void assertSameValue(String what, Object expected, Object actual) {
		if (expected instanceof IntObjectMap) {
			assertTrue(what, actual instanceof IntObjectMap);
			assertSameMap((IntObjectMap) expected, (IntObjectMap) actual);
		} else if (expected instanceof ObjectList) {
			assertEquals(what, ObjectList.class, actual.getClass());
			ObjectList e = (ObjectList) expected;
			ObjectList a = (ObjectList) actual;
			assertEquals(what, e.size(), a.size());
			for (int i = 0; i < e.size(); i++) {
				assertSameValue(what + "[" + i + "]", e.get(i), a.get(i));
			}
		} else if (expected instanceof TimeZoneInfo) {
			assertTrue(what, ((TimeZoneInfo) expected).sameAs((TimeZoneInfo) actual));
		} else if (expected instanceof byte[]) {
			assertArrayEquals(what, (byte[]) expected, (byte[]) actual);
		} else {
			assertEquals(what, expected.getClass(), actual.getClass());
			assertEquals(what, expected, actual);
		}
	}
}
