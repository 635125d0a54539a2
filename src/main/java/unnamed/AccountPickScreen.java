package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Asks which account a new message to the given addresses is sent from,
 * then opens the editor of that account with the addresses as recipients.
 * Back returns to the screen the contacts were opened from.
 */
final class AccountPickScreen extends List implements CommandListener {

	/** recipients of the new message */
	String[] addresses;

	private final ObjectList accounts;

	AccountPickScreen(AccountRegistry registry) {
		super(Strings.appTitle, Choice.IMPLICIT);
		this.accounts = registry.getAccounts();
		for (int i = 0; i < this.accounts.size(); i++) {
			Account account = (Account) this.accounts.elementAt(i);
			String name = account.emailAddress != null && account.emailAddress.length() > 0 ? account.emailAddress
					: account.accountName;
			append(name, ImageLoader.getIcon(account.localeTag));
		}
		addCommand(Commands.back);
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == List.SELECT_COMMAND) {
			int index = getSelectedIndex();
			if (index < 0) {
				return;
			}
			Account account = (Account) this.accounts.elementAt(index);
			ComposeScreen edit = new ComposeScreen(null, account.getDataStore().getItemStore());
			edit.appendRecipients(this.addresses);
			Z7Socrates.setCurrentDisplayable(edit);
		} else if (c == Commands.back) {
			Z7Socrates.setCurrentDisplayable(ItemList.previousScreen);
		}
	}
}
