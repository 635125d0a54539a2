package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.RelayTest.USER;
import static unnamed.RelayTest.subjects;
import static unnamed.RelayTest.waitFor;
import static unnamed.RelayTest.waitForSeededInbox;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * An account's jobs against the replacement relay (stubs/relay), in one run of the MIDlet without a
 * window, in name order: signed in through the wizard as RelayTest does, the account's Refresh takes the
 * relay's mail in place of the phone's, and a second account signed in to the same mailbox gets its inbox.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RelayAccountsTest {

	private static RelayTest phone;
	private static Account first;

	@BeforeClass
	public static void signIn() throws Exception {
		phone = new RelayTest();
		first = phone.signIn();
	}

	@AfterClass
	public static void stop() throws Exception {
		phone.stop();
	}

	@Test
	public void a_refreshReplacesThePhonesMailWithTheRelays() throws Exception {
		MailHeader draft = new MailHeader((short) 4); // a draft, kept on the phone only
		draft.subject = "Borrador";
		assertTrue(first.getDataStore().getItemStore().saveNewMail(draft,
				MailDataStore.buildMail(draft, draft.subject, USER, null, null, USER, null, null)));
		// Settings ▸ the account ▸ Status details ▸ Refresh ▸ yes
		Phone.commandSerially(Commands.settings);
		Phone.waitFor(SettingsDisplay.class);
		Phone.pressSerially(Canvas.FIRE);
		AccountEditForm edit = (AccountEditForm) Phone.waitFor(AccountEditForm.class);
		while (edit.elements.keyAt(edit.selectedIndex) != 2) {
			Phone.pressSerially(Canvas.DOWN);
		}
		Phone.pressSerially(Canvas.FIRE);
		Phone.commandSerially(Commands.RESYNC);
		Phone.keySerially(-6);
		waitFor("the phone's draft gone", new RelayTest.Condition() {
			public boolean holds() {
				return !subjects(first, 4).contains("Borrador");
			}
		});
		waitForSeededInbox(first);
	}

	@Test
	public void b_secondAccountGetsItsInboxAfterItsSignIn() throws Exception {
		first.accountName = "Primera"; // Account information ▸ Account alias
		CoreClient.getDatabase().updateAccount(first);
		// Settings ▸ Add account, to the same mailbox: the relay has sent its mail to the first account already
		Phone.showFirstTab();
		Phone.commandSerially(Commands.settings);
		SettingsDisplay list = (SettingsDisplay) Phone.waitFor(SettingsDisplay.class);
		while (list.elements.keyAt(list.selectedIndex) != 4) {
			Phone.pressSerially(Canvas.DOWN);
		}
		Phone.pressSerially(Canvas.FIRE);
		Account second = RelayTest.addAccount(false);
		assertTrue(second != first);
		waitForSeededInbox(second);
	}
}
