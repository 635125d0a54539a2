package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.RelayTest.USER;
import static unnamed.RelayTest.subjects;
import static unnamed.RelayTest.waitFor;
import static unnamed.RelayTest.waitForSeededInbox;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * An account's jobs against the replacement relay (stubs/relay), in one run of the MIDlet without a
 * window, in name order: signed in through the wizard as RelayTest does, the account's Refresh takes the
 * relay's mail in place of the phone's, a second account signed in to the same mailbox gets its inbox, its
 * options reach the relay, and the alert settings reach both accounts.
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
		// Settings ▸ Add account, to the same connector and mailbox: the relay has sent its mail to the first account already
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
		// each account is shown by the address it signed in with, not by its connector
		assertEquals(USER, first.displayName);
		assertEquals(USER, second.displayName);
	}

	@Test
	public void c_secondAccountsOptionsReachTheRelayAndAlertsReachEachAccount() throws Exception {
		final Account second = (Account) CoreClient.getDatabase().getAccounts().get(1);
		// Settings ▸ the second account ▸ Settings: a new truncate limit, Save
		Phone.showFirstTab();
		Phone.commandSerially(Commands.settings);
		SettingsDisplay list = (SettingsDisplay) Phone.waitFor(SettingsDisplay.class);
		while (list.elements.keyAt(list.selectedIndex) != 3) { // the accounts' rows are 2 and 3
			Phone.pressSerially(Canvas.DOWN);
		}
		Phone.pressSerially(Canvas.FIRE);
		Phone.waitFor(AccountEditForm.class);
		Phone.pressSerially(Canvas.FIRE);
		AccountEditForm options = (AccountEditForm) ((TabCanvas) Phone.waitFor(TabCanvas.class)).getCurrentTab();
		assertSame(second, options.account);
		options.dispatchKey(1).label = "25";
		Phone.commandSerially(Commands.SAVE);
		final AccountServiceMessage relayed = (AccountServiceMessage) RelayTest.field(RelayTest.relayCall(phone.relay, "user", USER), "settings");
		waitFor("the truncate limit at the relay", new RelayTest.Condition() {
			public boolean holds() {
				return new Integer(25).equals(relayed.findQuaternary(new Z7Setting((short) 256, 0, 1)).value);
			}
		});

		// General settings ▸ Alerts and notifications: the new-mail sound toggled, Save: each account takes it
		Phone.waitFor(SettingsDisplay.class);
		Phone.commandSerially(Commands.generalSettings);
		SettingsScreen alerts = (SettingsScreen) ((TabCanvas) Phone.waitFor(TabCanvas.class)).getCurrentTab();
		Phone.pressSerially(Canvas.RIGHT);
		while (alerts.elements.keyAt(alerts.selectedIndex) != 29) {
			Phone.pressSerially(Canvas.DOWN);
		}
		boolean sound = !((CheckBoxItem) alerts.dispatchKey(29)).checked;
		Phone.pressSerially(Canvas.FIRE);
		Phone.commandSerially(Commands.SAVE);
		Phone.waitFor(SettingsDisplay.class);
		assertEquals(sound, (((Integer) first.serviceHandler.lookupSettingAt((short) 256, 0, -1)).intValue() & 4) != 0);
		assertEquals(sound, (((Integer) second.serviceHandler.lookupSettingAt((short) 256, 0, -1)).intValue() & 4) != 0);
	}

	@Test
	public void d_remoteWipeAskedAtTheRelayRemovesEveryAccountAndShowsItsMessage() throws Exception {
		// the operator's request (README); the phone is connected, so the unregister comes at once
		URL wipe = new URL("http://127.0.0.1:" + phone.relay.getHttpPort() + "/wipe?user=" + USER);
		assertEquals(200, ((HttpURLConnection) wipe.openConnection()).getResponseCode());
		final Properties relayState = (Properties) RelayTest.field(phone.relay, "state");
		waitFor("the wiped phone, its accounts let go at the relay", new RelayTest.Condition() {
			public boolean holds() {
				return CoreClient.getDatabase().getAccounts().size() == 0 && !relayState.toString().contains(".account.")
						&& Strings.WIPE_MESSAGE.equals(CommandCanvas.getTopDialog().title);
			}
		});
	}
}
