package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.lang.reflect.Field;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.sms.SmsRegistry;

/**
 * The calendar views (month grid, day view, go to), the event editor and details, the quiet hours
 * time picker reached from the calendar's settings, and the contact search of the contacts tab,
 * from the main tabs of a signed-in account, driven by their keys and commands.
 */
public class CalendarScreensTest {

	private static final long DAY = 24 * 3600000L, HOUR = 3600000L;
	private static Account account;

	@BeforeClass
	public static void signIn() throws Exception {
		Phone.start();
		if (Phone.waitFor(new Phone.Condition() {
			public boolean holds(Displayable d) {
				return d != null && !(d instanceof EmptyPanel);
			}
		}) instanceof ListSelectDisplay) {
			Phone.pressSerially(Canvas.FIRE); // the language
		}
		Phone.silentRelay();
		account = Phone.addAccount(1, "ana@example.com");
		Phone.waitFor(TabCanvas.class);
	}

	@AfterClass
	public static void stop() throws Exception {
		Phone.stop();
	}

	/** Each test starts on the main tabs at the mail tab (the calendar not shown), without dialogs */
	@Before
	public void showTabs() throws Exception {
		Phone.showFirstTab();
	}

	/** Selects a tab as a tap on the tab bar does */
	private static CommandCanvas openTab(final int id) throws Exception {
		final TabCanvas tabs = (TabCanvas) Phone.current();
		Phone.onEventThread(new Runnable() {
			public void run() {
				tabs.selectTabById(id);
			}
		});
		return tabs.getCurrentTab();
	}

	private static String title(Date day) {
		return DateFormatter.getInstance().formatDate(day);
	}

	private static Object field(Class type, Object of, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(of);
	}

	/** Presses DOWN until the element of that id has the focus, then FIRE */
	private static void fire(ElementScreen form, int id) throws Exception {
		for (int i = 0; i < 12 && form.elements.valueAt(form.selectedIndex) != form.dispatchKey(id); i++) {
			Phone.pressSerially(Canvas.DOWN);
		}
		assertTrue("element " + id + " has the focus", form.elements.valueAt(form.selectedIndex) == form.dispatchKey(id));
		Phone.pressSerially(Canvas.FIRE);
	}

	private static void type(String text) throws Exception {
		((TextBox) Phone.current()).setString(text);
		Phone.screenCommand(Commands.ok);
	}

	private static void pickDate(Date date) throws Exception {
		((DateField) ((Form) Phone.current()).get(0)).setDate(date);
		Phone.screenCommand(Commands.ok);
	}

	@Test
	public void monthGridAndDayViewMoveThroughDaysAndGoToADate() throws Exception {
		assertTrue("the confirmed calendar service enables the calendar", account.isCalendarEnabled());
		CalendarView grid = (CalendarView) field(CalendarManager.class, openTab(257), "agendaView");
		Date today = DateUtil.truncateToDay(null);
		Date tomorrow = DateUtil.truncateToDay(new Date(today.getTime() + DAY + HOUR));
		assertEquals(today, grid.getSelectedDate());
		if (((Integer) field(CalendarView.class, grid, "focusState")).intValue() != 0) {
			Phone.pressSerially(Canvas.DOWN); // from the month header into the days
		}
		Phone.pressSerially(Canvas.RIGHT);
		assertEquals(tomorrow, grid.getSelectedDate());
		Phone.commandSerially(Commands.next);
		assertEquals("Next: the next month", (tomorrow.getMonth() + 1) % 12, grid.getSelectedDate().getMonth());
		Phone.commandSerially(Commands.previous);
		assertEquals(tomorrow, grid.getSelectedDate());

		Phone.pressSerially(Canvas.FIRE);
		assertTrue("FIRE opens the day view", Phone.current() instanceof CalAgendaDisplay);
		assertEquals(title(tomorrow), Phone.current().getTitle());
		Phone.pressSerially(Canvas.RIGHT); // next day
		assertEquals(title(new Date(tomorrow.getTime() + DAY + HOUR)), Phone.current().getTitle());
		Phone.commandSerially(Commands.previousDay);
		Phone.commandSerially(Commands.previousDay);
		assertEquals(title(today), Phone.current().getTitle());
		Phone.commandSerially(Commands.goToDate);
		Date chosen = new Date(today.getTime() + 9 * DAY + HOUR);
		pickDate(chosen);
		assertEquals(title(chosen), Phone.current().getTitle());
		Phone.commandSerially(Commands.goTo); // Today, Next day, Previous day, Date
		assertEquals(Strings.goToTitle, Phone.current().getTitle());
		Phone.pressSerially(Canvas.FIRE);
		assertEquals("Go to: Today", title(today), Phone.current().getTitle());
	}

	@Test
	public void newEventWithTitleStartReminderAndRepeatIsSavedInTheStore() throws Exception {
		openTab(257);
		Phone.pressSerially(Canvas.FIRE);
		Phone.commandSerially(Commands.nextDay); // tomorrow: not past, inside the sync range
		Date day = DateUtil.truncateToDay(new Date(System.currentTimeMillis() + DAY));
		Phone.commandSerially(Commands.newEvent);
		ElementScreen form = (ElementScreen) Phone.current();
		assertEquals(Strings.titleNewEvent, form.getTitle());
		fire(form, 1001);
		type("Dentist");
		fire(form, 1002);
		Date start = new Date(day.getTime() + 10 * HOUR);
		pickDate(start);
		assertEquals("the end keeps the half hour", new Date(start.getTime() + HOUR / 2),
				((EditableElement) form.dispatchKey(1003)).getDateValue());
		fire(form, 1006);
		assertTrue("FIRE switches the reminder on", ((CheckBoxItem) form.dispatchKey(1006)).checked);
		ChoiceList repeat = (ChoiceList) form.dispatchKey(1008);
		fire(form, 1008);
		for (int i = 0; i < 4 && !Strings.repeatWeekly.equals(repeat.getFocusedItem()); i++) {
			Phone.pressSerially(Canvas.DOWN);
		}
		Phone.pressSerially(Canvas.FIRE);

		Phone.commandSerially(Commands.save);
		assertTrue("Save goes back to the day", Phone.current() instanceof CalAgendaDisplay);
		ObjectList saved = ((CalendarStore) account.getDataStore().getEntry(257)).getApptsForDay(day, DateUtil.defaultZone());
		assertEquals(1, saved.size());
		CalendarEvent event = (CalendarEvent) saved.elementAt(0);
		assertEquals("Dentist", event.getString(1055745, null));
		assertEquals(start, event.getDate(1055749));
		assertTrue("reminder", event.getBoolean(1055755, false));
		assertEquals("weekly", 1, event.getInt(1055754, -1));
	}

	@Test
	public void eventFromTheServerOpensIsEditedAndDeleted() throws Exception {
		Date start = new Date(DateUtil.truncateToDay(new Date(System.currentTimeMillis() + 2 * DAY)).getTime() + 9 * HOUR);
		IntObjectMap meeting = new IntObjectMap();
		meeting.put(1055745, "Budget review");
		meeting.put(1055749, start);
		meeting.put(1055773, new Date(start.getTime() + HOUR));
		meeting.put(1055753, Integer.valueOf(0)); // repeat type: a single event
		ContentSyncHandler sync = account.getEntry(257); // as the relay's sync package brings it
		sync.beginTransaction(-1);
		ChangeItem change = new ChangeItem(1, 2001, (short) 0, (short) 0, (short) 101);
		change.setChangeType(1);
		change.setItemData(new Record(meeting));
		assertTrue(Result.isSuccess(sync.processReceivedItem(null, change).getResult()));
		sync.endTransaction();

		openTab(257);
		Phone.pressSerially(Canvas.FIRE);
		Phone.commandSerially(Commands.goToDate);
		pickDate(start);
		Phone.pressSerially(Canvas.FIRE); // the day view's Open
		assertTrue("FIRE opens the details", Phone.current() instanceof MessageScreen);
		assertEquals("Budget review", ((MessageScreen) Phone.current()).session.getString(1055745, null));
		Phone.commandSerially(Commands.edit);
		ElementScreen form = (ElementScreen) Phone.current();
		assertEquals(Strings.titleEditEvent, form.getTitle());
		assertEquals("Budget review", ((EditableElement) form.dispatchKey(1001)).label);
		fire(form, 1005);
		type("Room 7");
		Phone.commandSerially(Commands.save);
		assertTrue("Save goes back to the day", Phone.current() instanceof CalAgendaDisplay);
		CalendarStore store = (CalendarStore) account.getDataStore().getEntry(257);
		CalendarEvent edited = (CalendarEvent) store.getApptsForDay(start, DateUtil.defaultZone()).elementAt(0);
		assertEquals("Room 7", edited.getString(1055748, null));
		assertEquals(start, edited.getDate(1055749));

		int deletes = queuedDeletes();
		Phone.commandSerially(Commands.delete); // on the selected event
		assertTrue("Delete asks first", CommandCanvas.getTopDialog() != null);
		Phone.keySerially(-7); // the dialog's No
		assertTrue("No closes the question", CommandCanvas.getTopDialog() == null);
		assertEquals("and deletes nothing", deletes, queuedDeletes());
		Phone.commandSerially(Commands.delete);
		Phone.keySerially(-6); // the dialog's Yes
		assertTrue("back to the day", Phone.current() instanceof CalAgendaDisplay);
		// offline, the deletion waits in the pending transactions until the relay takes it
		assertEquals(deletes + 1, queuedDeletes());
	}

	/** Deletions waiting in the account's pending transactions (action 0) */
	private static int queuedDeletes() {
		byte[][] pending = SyncHandler.loadSortedItems(account, new int[1][]);
		int count = 0;
		for (int i = 0; i < pending.length; i++) {
			count += pending[i] != null && (pending[i][0] & 15) == 0 ? 1 : 0;
		}
		return count;
	}

	@Test
	public void calendarSettingsQuietHoursStartIsPickedWithTheDurationPicker() throws Exception {
		openTab(257);
		Phone.commandSerially(Commands.settings);
		assertTrue("Settings opens the settings list", Phone.current() instanceof SettingsDisplay);
		Phone.commandSerially(Commands.generalSettings);
		TabCanvas pages = (TabCanvas) Phone.current();
		SettingsScreen quietTime = (SettingsScreen) pages.getCurrentTab();
		if (!((CheckBoxItem) quietTime.dispatchKey(16)).checked) {
			fire(quietTime, 16); // quiet hours on: their times can be edited
		}
		fire(quietTime, 20);
		assertTrue("FIRE on the time opens the picker", Phone.current() instanceof DurationPicker);
		pickDate(new Date((22 * 60 + 30) * 60000L));
		assertTrue("OK goes back to the page", Phone.current() == pages);
		assertEquals(22 * 60 + 30, ((EditableElement) quietTime.dispatchKey(20)).getDuration().getTime() / 60000L);
	}

	@Test
	public void contactSearchFindsThePhoneBookContactOpensItAndTextsIt() throws Exception {
		ContactList book = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
		Contact entry = book.createContact();
		entry.addString(Contact.FORMATTED_NAME, 0, "Ana Lopez");
		entry.addString(Contact.TEL, Contact.ATTR_MOBILE, "+34600111222");
		entry.addString(Contact.EMAIL, 0, "ana.lopez@example.com");
		entry.commit();

		final ItemList contacts = (ItemList) openTab(261);
		Phone.pressSerially(Canvas.FIRE); // on the search box
		type("ana");
		Phone.commandSerially(Commands.search);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds(Displayable d) {
				try { // the results listed
					return contacts.mode == 1 && field(ItemList.class, contacts, "listView") != null;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		assertEquals(1, contacts.results.size());
		assertEquals("Ana Lopez", ContactSelection.getDisplayName((Contact2) contacts.results.get(0)));
		Phone.commandSerially(Commands.open);
		assertEquals("Open shows the contact", "Ana Lopez", contacts.getTitle());
		Phone.commandSerially(Commands.back);
		assertEquals(Strings.searchTitle, contacts.getTitle());

		SmsRegistry.clearSent();
		Phone.commandSerially(Commands.textMessage);
		type("Running late");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds(Displayable d) {
				return !SmsRegistry.getSent().isEmpty();
			}
		});
		assertEquals("sms://+34600111222", SmsRegistry.getSent().get(0).address);
		assertEquals("Running late", SmsRegistry.getSent().get(0).text);
	}
}
