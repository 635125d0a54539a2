package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static javax.microedition.lcdui.Canvas.DOWN;
import static javax.microedition.lcdui.Canvas.FIRE;
import static javax.microedition.lcdui.Canvas.LEFT;
import static javax.microedition.lcdui.Canvas.RIGHT;
import static javax.microedition.lcdui.Canvas.UP;


import java.lang.reflect.Field;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The mail screens, from the main tabs of a signed-in account whose mail comes in through its sync
 * handler: the mailbox, the message viewer (and the calendar's message screen), compose, the text
 * viewer and the blocked senders.
 */
public class MailScreensTest {

	private static Account account;
	private static int nextItem = 1001;
	private static long nextDate = 1700000000000L;

	@BeforeClass
	public static void signIn() throws Exception {
		Phone.start();
		Phone.waitFor(new Phone.Condition() {
			public boolean holds(Displayable d) {
				return d != null && !(d instanceof EmptyPanel);
			}
		});
		CoreClient.getInstance().setGenericInfo(5, ""); // the wizard's end saves the phone number, here none
		Phone.silentRelay();
		account = Phone.addAccount(5, "ann@correo.example");
		Phone.waitFor(TabCanvas.class);
	}

	@AfterClass
	public static void stop() throws Exception { Phone.stop(); }

	/** Each test starts on the account's tab (its inbox, as the tab bar opens it), the newest mail selected */
	@Before
	public void showInbox() throws Exception {
		Phone.showFirstTab();
		Phone.onEventThread(new Runnable() {
			public void run() {
				EmailFolderView.getInstance().onTabChanged(account.accountId, true);
			}
		});
		toTitleRow();
		press(DOWN);
	}

	/** UP until no header is selected: the title row (the folder name) */
	private static void toTitleRow() throws InterruptedException {
		for (int i = 0; i < 20 && EmailFolderView.getInstance().hasSelection(); i++) press(UP);
	}

	/** Items as the relay's sync package brings them into the inbox or the calendar (ContentSyncHandler) */
	private static void deliver(int content, IntObjectMap[] items) {
		ContentSyncHandler sync = account.getEntry(content);
		sync.beginTransaction(-1);
		for (int i = 0; i < items.length; i++) {
			ChangeItem change = new ChangeItem(1, nextItem++, (short) 1, (short) 0, (short) 101);
			change.setChangeType(1);
			change.setItemData(new Record(items[i]));
			assertTrue(Result.isSuccess(sync.processReceivedItem(null, change).getResult()));
		}
		sync.endTransaction();
	}

	/** A record of key, value pairs as the sync package carries it */
	private static IntObjectMap map(Object... pairs) {
		IntObjectMap map = new IntObjectMap();
		for (int i = 0; i < pairs.length; i += 2) map.put(((Integer) pairs[i]).intValue(), pairs[i + 1]);
		return map;
	}

	/** New mails from that sender, newest last, with their whole body (full size = estimated size) */
	private static void deliver(String[] subjects, String from) {
		IntObjectMap[] mails = new IntObjectMap[subjects.length];
		for (int i = 0; i < subjects.length; i++) {
			mails[i] = map(1054721, subjects[i], 1054722, "Hello, this is " + subjects[i], 1054723, new Date(nextDate += 60000L),
					1054724, Boolean.TRUE, 1054737, map(1051698, 120, 1051704, 120), 1054725, map(1054740, from));
		}
		deliver(256, mails);
	}

	/** Keys of the current canvas by game action, on the event thread as the keypad gives them */
	private static void press(int... actions) throws InterruptedException {
		for (int i = 0; i < actions.length; i++) Phone.pressSerially(actions[i]);
	}

	/** The command of the current screen's menu with that label */
	private static Command menuCommand(String label) throws Exception {
		Field commands = CommandCanvas.class.getDeclaredField("commands");
		commands.setAccessible(true);
		Vector menu = (Vector) commands.get(Phone.current());
		for (int i = 0; i < menu.size(); i++) {
			if (((Command) menu.elementAt(i)).getLabel().equals(label)) {
				return (Command) menu.elementAt(i);
			}
		}
		throw new AssertionError(label + " is not in the menu " + menu);
	}

	/** DOWN to an element of a form and FIRE on it */
	private static void fire(ElementScreen form, int element) throws Exception {
		for (int i = 0; i < 10 && form.getSelectedElement() != form.getElementAt(element); i++) press(DOWN);
		press(FIRE);
	}

	/** FIRE on a field opens the phone's text box: the text typed there and OK */
	private static void fill(ElementScreen form, int field, String text) throws Exception {
		fire(form, field);
		((TextBox) Phone.waitFor(TextBox.class)).setString(text);
		Phone.screenCommand(Commands.ok);
		assertEquals(text, form.getElementAt(field).label);
	}

	private static Displayable await(final Class screen, final String subject) throws InterruptedException {
		return Phone.waitFor(new Phone.Condition() {
			public boolean holds(Displayable d) {
				return screen.isInstance(d) && subject.equals(((MessageViewer) d).header.subject);
			}
		});
	}

	private static MailDataStore store() { return account.getDataStore().getItemStore(); }

	private static Folder folder(int id) { return (Folder) store().folders.get2(id); }

	private static ObjectList blocked() { return (ObjectList) SettingsMediator.getSetting((short) 256, 0, 12); }

	@Test
	public void mailboxMarksReadDeletesSwitchesFolderAndMovesMarkedMail() throws Exception {
		deliver(new String[] {"Lunch", "Budget", "Trip"}, "bob@correo.example");
		EmailFolderView view = EmailFolderView.getInstance();
		int unread = folder(1).count;
		assertTrue(view.getTitle(), view.getTitle().endsWith("(" + unread + ")"));

		press(DOWN); // from the newest (Trip) to Budget
		Phone.commandSerially(Commands.markRead);
		MailHeader budget = store().getHeaderById(folder(1).getMailId(1));
		assertEquals("Budget", budget.subject);
		assertFalse(budget.unread);
		assertEquals(unread - 1, folder(1).count);

		Phone.commandSerially(Commands.delete);
		Phone.keySerially(-6); // the dialog's OK (the left soft key)
		assertEquals(-1, folder(1).containsId(budget.localId));

		// FIRE on the title row opens the folder list, DOWN and FIRE pick the outbox; then back to the inbox
		toTitleRow();
		press(FIRE);
		assertTrue(view.isFolderListOpen());
		press(DOWN, FIRE);
		assertEquals(Strings.FOLDER_OUTBOX, view.getTitle());
		press(FIRE, UP, FIRE);
		assertTrue(view.getTitle(), view.getTitle().startsWith(Strings.FOLDER_INBOX));

		// marked mails move to the folder picked (the drafts): they leave the inbox and are filed there
		press(DOWN);
		MailHeader lunch = store().getHeaderById(folder(1).getMailId(1));
		Phone.commandSerially(Commands.markMultiple); // marks the selected one (Trip)
		press(DOWN, FIRE); // marks Lunch
		press(UP, FIRE); // unmarks Trip
		Phone.commandSerially(menuCommand(Strings.moveToLabel));
		press(DOWN, DOWN, FIRE);
		Thread.sleep(500);
		assertEquals(-1, folder(1).containsId(lunch.localId));
		assertEquals("Trip", store().getHeaderById(folder(1).getMailId(0)).subject);
		boolean filed = false;
		for (int i = 0; i < folder(4).messageIds.size(); i++) {
			filed |= "Lunch".equals(store().getHeaderById(folder(4).getMailId(i)).subject);
		}
		assertTrue(filed);
	}

	@Test
	public void viewerShowsAMailWithoutBodyInfo() throws Exception {
		// as a mail written on the phone is: no full and estimated size of its body
		deliver(256, new IntObjectMap[] { map(1054721, "Own", 1054722, "Written here", 1054723, new Date(nextDate += 60000L),
				1054725, map(1054740, "ann@correo.example")) });
		press(FIRE);
		assertEquals("Own", ((MessageViewer) await(MessageViewer.class, "Own")).header.subject);
	}

	@Test
	public void viewerStaysClosedForAMailWhoseMessageIsGone() throws Exception {
		deliver(new String[] {"Gone"}, "eve@correo.example");
		MailHeader gone = store().getHeaderById(folder(1).getMailId(0));
		Persistence.deleteRecord(3, store().idBase, gone.mailId);
		press(FIRE);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds(Displayable d) {
				return CommandCanvas.getTopDialog() == null;
			}
		});
		assertEquals("the wait dialog is taken down", null, CommandCanvas.getTopDialog());
		assertTrue(Phone.current() instanceof TabCanvas);
	}

	@Test
	public void viewerAcceptsAnInvitationWithoutOrganizer() throws Exception {
		Date start = new Date(DateUtil.truncateToDay(null).getTime() + 2 * 24 * 3600000L + 9 * 3600000L);
		deliver(256, new IntObjectMap[] { map(1054721, "Standup", 1054722, "Daily", 1054723, new Date(nextDate += 60000L),
				1054725, map(1054740, "team@correo.example"), 1054745, map(1055745, "Standup", 1055749, start,
				1055773, new Date(start.getTime() + 900000L), 1055753, new Integer(0), 1055754, new Integer(2))) });
		press(FIRE);
		await(MessageViewer.class, "Standup");
		Phone.commandSerially(Commands.accept);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds(Displayable d) {
				return !((CommandCanvas) d).hasCommand(Commands.accept);
			}
		});
		assertFalse("the answered invitation has no Accept left", ((CommandCanvas) Phone.current()).hasCommand(Commands.accept));
	}

	@Test
	public void viewerAddsTheSenderToThePhonesContactsWithItsName() throws Exception {
		// another contact whose name holds the sender's is not taken for the sender
		Contact other = ((javax.microedition.pim.ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE)).createContact();
		other.addString(Contact.FORMATTED_NAME, 0, "Luis P\u00e9rez Ortega");
		other.addString(Contact.EMAIL, 0, "lpo@correo.example");
		other.commit();
		deliver(256, new IntObjectMap[] { map(1054721, "Agenda", 1054722, "Hola", 1054723, new Date(nextDate += 60000L),
				1054725, map(1054740, "luis.perez@correo.example", 1054741, "Luis P\u00e9rez")) });
		press(FIRE);
		await(MessageViewer.class, "Agenda");
		Phone.commandSerially(Commands.addToContacts);
		// the parts of the name are not known: the whole name is the family name (PIMContactManager.fillContact)
		Enumeration contacts = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY).items();
		Contact saved = null;
		while (contacts.hasMoreElements()) {
			Contact c = (Contact) contacts.nextElement();
			if ("luis.perez@correo.example".equals(c.getString(Contact.EMAIL, 0))) saved = c;
		}
		assertEquals("Luis P\u00e9rez", saved.getStringArray(Contact.NAME, 0)[Contact.NAME_FAMILY]);
	}

	@Test
	public void pinLockComesAfterInactivityOnlyAndIsNotStacked() throws Exception {
		// the PIN page's values: lock on, PIN 2580, after 1 minute; ActionTimerTask 1 is the inactivity timer's tick
		SettingsMediator.putSetting(new SettingValue((short) 0, 0, -2, "2580", (short) 64), true);
		SettingsMediator.putSetting(new SettingValue((short) 0, 0, 11, new Short((short) 1), (short) 64), true);
		SettingsMediator.putSetting(new SettingValue((short) 0, 0, 9, BoolValues.TRUE, (short) 64), true);
		ActionTimerTask tick = new ActionTimerTask(1);
		try {
			press(DOWN);
			tick.run();
			assertFalse("no lock while the user is at the keys", CommandCanvas.busy);
			CoreClient.getInstance().lastUserActivity -= 60000L;
			tick.run();
			Phone.waitFor(new Phone.Condition() {
				public boolean holds(Displayable d) {
					return CommandCanvas.getTopDialog() != null && CommandCanvas.getTopDialog().primaryCommand == Commands.unlock;
				}
			});
			assertTrue("the lock after a minute without keys", CommandCanvas.busy);
			Phone.keySerially(-6); // Unlock: the PIN box
			TextBox box = (TextBox) Phone.waitFor(TextBox.class);
			CoreClient.getInstance().lastUserActivity -= 60000L;
			tick.run(); // while the box is open: no second lock over it
			box.setString("2580");
			Phone.screenCommand(Commands.ok);
			assertFalse("the right PIN unlocks, with no lock left under the box", CommandCanvas.busy);
			assertTrue(Phone.waitFor(TabCanvas.class) instanceof TabCanvas);
		} finally {
			SettingsMediator.putSetting(new SettingValue((short) 0, 0, 9, BoolValues.FALSE, (short) 64), true);
			CoreClient.setInactivityTimer();
		}
	}

	@Test
	public void viewerMarksReadStepsRepliesAndForwards() throws Exception {
		deliver(new String[] {"Alpha", "Beta"}, "dave@correo.example");
		press(FIRE);
		MessageViewer viewer = (MessageViewer) await(MessageViewer.class, "Beta");
		Thread.sleep(300); // the viewer is shown, then the mail marked read
		assertFalse(store().getHeaderById(viewer.header.localId).unread);
		int unread = folder(1).count;
		Phone.commandSerially(menuCommand(account.getMenuLabel("commandMarkUnread")));
		assertEquals("Mark unread counts the mail as unread again", unread + 1, folder(1).count);

		press(RIGHT); // the next (older) message
		await(MessageViewer.class, "Alpha");
		press(LEFT);
		viewer = (MessageViewer) await(MessageViewer.class, "Beta");

		Phone.commandSerially(Commands.reply);
		ComposeScreen reply = (ComposeScreen) Phone.waitFor(ComposeScreen.class);
		assertEquals("dave@correo.example;", reply.getElementAt(1).label);
		assertEquals(Strings.prefixReply + " Beta", reply.getElementAt(5).label);

		Phone.commandSerially(Commands.back); // Back: discard the reply (OK) and return to the mail
		Phone.keySerially(-6);
		assertEquals(viewer, Phone.waitFor(MessageViewer.class));
		Phone.commandSerially(Commands.forward);
		ComposeScreen forward = (ComposeScreen) Phone.waitFor(ComposeScreen.class);
		assertEquals("", forward.getElementAt(1).label);
		assertEquals(Strings.prefixForward + " Beta", forward.getElementAt(5).label);
	}

	@Test
	public void replyStaysAReplyWhenItsDiscardIsCancelled() throws Exception {
		deliver(new String[] {"Gamma"}, "dave@correo.example");
		press(FIRE);
		await(MessageViewer.class, "Gamma");
		Phone.commandSerially(Commands.reply);
		ComposeScreen reply = (ComposeScreen) Phone.waitFor(ComposeScreen.class);
		Phone.commandSerially(Commands.back); // Back: the discard question, then Cancel
		final InfoDialog discard = CommandCanvas.getTopDialog();
		Phone.onEventThread(new Runnable() {
			public void run() {
				discard.onCommand(discard.secondaryCommand);
			}
		});
		Phone.commandSerially(Commands.commandSaveDraft);
		assertEquals(2, reply.header.replyType);
	}

	@Test
	public void replyToAllLeavesOutTheOwnAddress() throws Exception {
		ObjectList to = new ObjectList();
		to.add(map(1054740, "ann@correo.example"));
		to.add(map(1054740, "gus@correo.example"));
		deliver(256, new IntObjectMap[] { map(1054721, "Team", 1054722, "Hi all", 1054723, new Date(nextDate += 60000L),
				1054737, map(1051698, 120, 1051704, 120), 1054725, map(1054740, "dave@correo.example"), 1054726, to) });
		press(FIRE);
		await(MessageViewer.class, "Team");
		Phone.commandSerially(Commands.replyAll);
		ComposeScreen reply = (ComposeScreen) Phone.waitFor(ComposeScreen.class);
		assertEquals("dave@correo.example;gus@correo.example;", reply.getElementAt(1).label);
	}

	@Test
	public void messageScreenStepsToTheNextAndPreviousEvent() throws Exception {
		Date day = DateUtil.truncateToDay(new Date(System.currentTimeMillis() + 2 * 86400000L));
		long nine = day.getTime() + 9 * 3600000L;
		deliver(257, new IntObjectMap[] {map(1055745, "Standup", 1055749, new Date(nine), 1055773, new Date(nine + 3600000L)),
				map(1055745, "Review", 1055749, new Date(nine + 7200000L), 1055773, new Date(nine + 10800000L))});
		press(RIGHT, FIRE); // the calendar tab, its day view
		Phone.commandSerially(Commands.goToDate);
		((DateField) ((Form) Phone.waitFor(Form.class)).get(0)).setDate(day);
		Phone.screenCommand(Commands.ok);
		press(FIRE); // the first event's details, then RIGHT the next one and LEFT back
		assertEquals("Standup", ((MessageScreen) Phone.waitFor(MessageScreen.class)).session.getString(1055745, null));
		press(RIGHT);
		assertEquals("Review", ((MessageScreen) Phone.current()).session.getString(1055745, null));
		press(LEFT);
		assertEquals("Standup", ((MessageScreen) Phone.current()).session.getString(1055745, null));
	}

	@Test
	public void composeSendsNewMailToTheOutbox() throws Exception {
		Phone.commandSerially(menuCommand(account.getMenuLabel("commandCompose")));
		ComposeScreen compose = (ComposeScreen) Phone.waitFor(ComposeScreen.class);
		fill(compose, 1, "carol@correo.example");
		fill(compose, 5, "Plans");
		fill(compose, 6, "See you at noon");
		int queued = folder(2).messageIds.size();
		Phone.commandSerially(Commands.sendMail); // Send
		Phone.waitFor(TabCanvas.class);
		Thread.sleep(300);
		assertEquals(queued + 1, folder(2).messageIds.size());
		MailHeader sent = store().getHeaderById(folder(2).getMailId(0));
		assertEquals("Plans", sent.subject);
		MailMessage mail = store().getMailFromFolder(sent.mailId, 2);
		assertEquals("carol@correo.example", mail.getRecipientOfType(0, 0).getAddress());
		assertTrue(mail.getBody(), mail.getBody().startsWith("See you at noon"));
	}

	@Test
	public void composeAddsContactsPickedInTheContactSearchToTo() throws Exception {
		ContactSelection contacts = CoreClient.getInstance().getContactManager();
		contacts.addContact(ContactSelection.toContact(new MailAddressProps(0, "pia@lista.example", "Pia", 0)));
		contacts.addContact(ContactSelection.toContact(new MailAddressProps(0, "teo@lista.example", "Teo", 0)));
		Phone.commandSerially(menuCommand(account.getMenuLabel("commandCompose")));
		ComposeScreen compose = (ComposeScreen) Phone.waitFor(ComposeScreen.class);
		Phone.commandSerially(Commands.addContacts); // Add contacts, on the To field
		final ItemList search = (ItemList) Phone.waitFor(ItemList.class);
		fill(search, 0, "lista.example");
		Phone.commandSerially(Commands.search);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds(Displayable d) {
				return search.mode == 1 && search.getElementAt(3) != null;
			}
		});
		assertEquals("no 'too many contacts' notice for two", null, search.getElementAt(2));
		press(FIRE, DOWN, FIRE); // both marked
		Phone.commandSerially(Commands.addRecipients);
		assertEquals(compose, Phone.waitFor(ComposeScreen.class));
		assertEquals("pia@lista.example;teo@lista.example;", compose.getElementAt(1).label);
	}

	@Test
	public void textViewerShowsDetailsAndOpensMailLinks() throws Exception {
		deliver(new String[] {"Links"}, "erin@correo.example");
		press(FIRE);
		MessageViewer viewer = (MessageViewer) await(MessageViewer.class, "Links");
		press(UP, FIRE); // to the header rows: FIRE shows the details, Back returns
		assertFalse(Phone.waitFor(TextViewer.class) instanceof MessageViewer);
		Phone.commandSerially(Commands.backCommand);
		assertEquals(viewer, Phone.waitFor(MessageViewer.class));
		press(FIRE);
		Phone.waitFor(TextViewer.class);
		press(DOWN, FIRE); // the sender's address is a link: DOWN selects it, FIRE writes to it
		ComposeScreen compose = (ComposeScreen) Phone.waitFor(ComposeScreen.class);
		assertEquals("erin@correo.example;", compose.getElementAt(1).label);
	}

	@Test
	public void blockedSendersGetTheBlockedSenderAndAreEdited() throws Exception {
		deliver(new String[] {"Offer"}, "spam@correo.example");
		Phone.commandSerially(Commands.blockSender);
		Phone.keySerially(-6); // confirm
		assertTrue(blocked().contains("spam@correo.example"));

		// Settings, the phone settings (the third tab), "Blocked senders"
		Phone.commandSerially(Commands.settings);
		Phone.waitFor(SettingsDisplay.class);
		Phone.commandSerially(Commands.generalSettings);
		press(RIGHT, RIGHT);
		fire((SettingsScreen) ((TabCanvas) Phone.current()).getCurrentTab(), 6);
		assertEquals(Strings.blackListTitle, Phone.current().getTitle());

		Phone.commandSerially(menuCommand(Strings.addLabel));
		((TextBox) Phone.waitFor(TextBox.class)).setString("junk@correo.example");
		Phone.screenCommand(Commands.ok);
		assertTrue(blocked().contains("junk@correo.example"));
		Phone.commandSerially(menuCommand(Strings.deleteLabel)); // the new entry is selected
		assertFalse(blocked().contains("junk@correo.example"));
		assertTrue(blocked().contains("spam@correo.example"));
	}
}
