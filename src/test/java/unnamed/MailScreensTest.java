package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvitec.client.Z7Socrates;

import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The mail screens, from the main tabs of a signed-in account whose mail comes in through its sync
 * handler: the mailbox, the message viewer, compose, the text viewer and the blocked senders.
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
		account = Phone.addAccount(5, "ann@correo.example");
		Phone.waitFor(TabCanvas.class);
	}

	@AfterClass
	public static void stop() {
		Phone.stop();
	}

	/** Each test starts on the account's tab (its inbox), the newest mail selected */
	@Before
	public void showInbox() throws Exception {
		CommandCanvas.clearDialogs();
		Z7Socrates.setCurrentDisplayable(((SdccApplication) CoreClient.getInstance()).tabs);
		Phone.waitFor(TabCanvas.class);
		EmailFolderView.getInstance().onTabChanged(account.accountId, true); // as the tab bar does
		while (EmailFolderView.getInstance().hasSelection()) {
			Phone.press(Canvas.UP);
		}
		Phone.press(Canvas.DOWN);
	}

	/** New mails as the relay's sync package brings them into the inbox (ContentSyncHandler), newest last */
	private static void deliver(String[] subjects, String from) {
		ContentSyncHandler sync = account.getEntry(256);
		sync.beginTransaction(-1);
		for (int i = 0; i < subjects.length; i++) {
			IntObjectMap mail = new IntObjectMap();
			mail.put(1054721, subjects[i]);
			mail.put(1054722, "Hello, this is " + subjects[i] + ". Write to carol@correo.example");
			mail.put(1054723, new Date(nextDate += 60000L));
			mail.put(1054724, Boolean.TRUE);
			IntObjectMap bodyInfo = new IntObjectMap(); // the whole body is here: full size = estimated
			bodyInfo.put(1051698, new Integer(120));
			bodyInfo.put(1051704, new Integer(120));
			mail.put(1054737, bodyInfo);
			IntObjectMap sender = new IntObjectMap();
			sender.put(1054740, from);
			mail.put(1054725, sender);
			ChangeItem change = new ChangeItem(1, nextItem++, (short) 1, (short) 0, (short) 101);
			change.setChangeType(1);
			change.setItemData(new Record(mail));
			assertTrue(Result.isSuccess(sync.processReceivedItem(null, change).getResult()));
		}
		sync.endTransaction();
	}

	private static MailDataStore store() {
		return account.getDataStore().getItemStore();
	}

	private static Folder folder(int id) {
		return (Folder) store().folders.get2(id);
	}

	/** FIRE on the selected header, and the viewer that opens */
	private static MessageViewer open() throws Exception {
		Phone.press(Canvas.FIRE);
		return (MessageViewer) Phone.waitFor(MessageViewer.class);
	}

	@Test
	public void mailboxShowsNewMailMarksReadDeletesAndSwitchesFolder() throws Exception {
		deliver(new String[] {"Lunch", "Budget", "Trip"}, "bob@correo.example");
		EmailFolderView view = EmailFolderView.getInstance();
		int unread = folder(1).count;
		assertTrue(view.getTitle(), view.getTitle().endsWith("(" + unread + ")"));

		Phone.press(Canvas.DOWN); // from the newest (Trip) to Budget
		Phone.press(Canvas.DOWN); // and back
		Phone.press(Canvas.UP);
		Phone.command(Commands.markRead);
		assertEquals(unread - 1, folder(1).count);
		MailHeader budget = store().getHeaderById(folder(1).getMailId(1));
		assertEquals("Budget", budget.subject);
		assertFalse(budget.unread);

		int mails = folder(1).messageIds.size();
		Phone.command(Commands.delete);
		assertTrue(CommandCanvas.hasDialogs());
		Phone.key(-6); // the dialog's OK (the left soft key)
		assertEquals(mails - 1, folder(1).messageIds.size());
		assertEquals(-1, folder(1).containsId(budget.localId));

		// marked mails move through the folder list (to the drafts): they leave the inbox
		Phone.command(Commands.markMultiple); // marks the selected one
		MailHeader lunch = store().getHeaderById(folder(1).getMailId(1));
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE); // marks Lunch
		Phone.press(Canvas.UP);
		Phone.press(Canvas.FIRE); // unmarks Trip
		Phone.command(Commands.moveToFolder);
		assertTrue(view.isFolderListOpen());
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		Thread.sleep(500);
		assertEquals(-1, folder(1).containsId(lunch.localId));
		assertEquals("Trip", store().getHeaderById(folder(1).getMailId(0)).subject); // the relay files it anew

		// UP to the title row, FIRE opens the folder list, DOWN and FIRE pick the next folder
		Phone.press(Canvas.UP);
		Phone.press(Canvas.FIRE);
		assertTrue(view.isFolderListOpen());
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		assertFalse(view.isFolderListOpen());
		assertEquals(Strings.FOLDER_OUTBOX, view.getTitle());
	}
	@Test
	public void viewerOpensMarksReadStepsAndReplies() throws Exception {
		deliver(new String[] {"Alpha", "Beta"}, "dave@correo.example");
		MessageViewer viewer = open();
		assertEquals("Beta", viewer.header.subject);
		assertFalse(store().getHeaderById(viewer.header.localId).unread);

		Phone.press(Canvas.RIGHT); // the next (older) message
		viewer = (MessageViewer) Phone.waitFor(new Phone.Condition() {
			public boolean holds(Displayable d) {
				return d instanceof MessageViewer && "Alpha".equals(((MessageViewer) d).header.subject);
			}
		});
		assertEquals("Alpha", viewer.header.subject);
		Phone.press(Canvas.LEFT);
		viewer = (MessageViewer) Phone.waitFor(new Phone.Condition() {
			public boolean holds(Displayable d) {
				return d instanceof MessageViewer && "Beta".equals(((MessageViewer) d).header.subject);
			}
		});

		Phone.command(Commands.reply);
		ComposeScreen reply = (ComposeScreen) Phone.waitFor(ComposeScreen.class);
		assertEquals("dave@correo.example;", reply.getElementAt(1).label);
		assertTrue(reply.getElementAt(5).label, reply.getElementAt(5).label.endsWith("Beta"));
	}
}
