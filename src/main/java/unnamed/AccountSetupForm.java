package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * The sign-in page of an account.
 * <p>
 * Opened with a connector (a service offered by the server, from the
 * provisioning list) it asks for the e-mail address, the user name, the
 * password and, for a service of type "other", the protocol and the
 * incoming server, and starts the login of a new account with them.
 * Opened with an account it asks for the user name and password again and
 * signs the account in anew.
 * <p>
 * While the login runs a progress dialog is shown; when the account is
 * signed in, the screen the page was opened from comes back.
 */
public class AccountSetupForm extends ElementScreen implements CommandListener {

	// element ids
	private static final int INFO = 0;
	private static final int EMAIL = 1;
	private static final int USER = 2;
	private static final int PASSWORD = 3;
	private static final int PROTOCOL = 4;
	private static final int SERVER = 5;

	// keys of the connector record
	private static final int KEY_NAME = 11;
	private static final int KEY_LOCALE = 49;
	private static final int KEY_AUTH = 50;
	private static final int KEY_EMAIL = 24;
	private static final int KEY_IDENTITY = 20;
	private static final int KEY_PASSWORD = 38;
	private static final int KEY_USER = 1052676;
	private static final int KEY_ISP_TYPE = 1052675;
	private static final int KEY_SERVER = 1052679;

	/** authentication type of a service with its own servers */
	private static final int AUTH_OTHER = 6;

	/** the account signed in here; null until the login of a new account starts */
	public Account account;

	private final IntObjectMap connector;
	private final NodeId address;
	private final boolean preset;

	/**
	 * Signs an existing account in again.
	 * @param address the account's relay address
	 */
	public AccountSetupForm(NodeId address, Account account) {
		super(Z7Socrates.getCurrentDisplayable());
		this.address = address;
		this.account = account;
		this.connector = null;
		this.preset = true;
		build();
	}

	/**
	 * Signs in to a service.
	 * @param connector the service record (name 11, brand 49, authentication type 50, ...)
	 * @param preset whether the record already names the user: then only the password is asked
	 */
	public AccountSetupForm(IntObjectMap connector, boolean preset) {
		super(Z7Socrates.getCurrentDisplayable());
		this.connector = connector;
		this.address = null;
		this.account = null;
		this.preset = preset;
		build();
	}

	private String localeTag() {
		if (this.connector != null) {
			return this.connector.getString(KEY_LOCALE, "work");
		}
		return this.account.localeTag;
	}

	private void build() {
		int width = getElementWidth(true);
		String tag = localeTag();
		String userLabel = ResourceTable.getLocalizedOr("credentials_page.lb.user_name", tag, Strings.userNameLabel);

		if (this.connector != null) {
			String name = this.connector.getString(KEY_NAME, "");
			setTitle(StringUtils.format(Strings.accountDetailsTitle, new String[] { name }));
			replaceElement(INFO, new MessageItem(width, null,
					StringUtils.format(Strings.credentialsNote, new String[] { userLabel, "\\" }), -1));

			if (!this.preset) {
				replaceElement(EMAIL, new EditableElement(width, Strings.emailAddressColon,
						this.connector.getString(KEY_EMAIL, ""), 1, TextField.EMAILADDR, -5, true));
			}
			replaceElement(USER, new EditableElement(width, userLabel, this.connector.getString(KEY_USER, ""), 1,
					TextField.NON_PREDICTIVE, -5, !this.preset));
			replaceElement(PASSWORD, new EditableElement(width, Strings.passwordShort, "", 1,
					TextField.PASSWORD | TextField.NON_PREDICTIVE, -5, true));

			if (this.connector.getInt(KEY_AUTH, 1) == AUTH_OTHER) {
				replaceElement(PROTOCOL, new ChoiceItem(Strings.protocolPrompt,
						new String[] { Strings.imapLabel, Strings.popLabel }, width, (short) 2,
						this.connector.getInt(KEY_ISP_TYPE, 0)));
				replaceElement(SERVER, new EditableElement(width, Strings.incomingServerLabel,
						this.connector.getString(KEY_SERVER, ""), 1, TextField.URL, -5, true));
			}
		} else {
			setTitle(this.account.accountName);
			replaceElement(INFO, new MessageItem(width, null, Strings.enterPasswordPrompt, -1));
			replaceElement(USER, new EditableElement(width, userLabel, this.account.userName, 1,
					TextField.NON_PREDICTIVE, -5, true));
			replaceElement(PASSWORD, new EditableElement(width, Strings.passwordShort, this.account.password, 1,
					TextField.PASSWORD | TextField.NON_PREDICTIVE, -5, true));
		}

		selectById(this.preset ? PASSWORD : (this.connector != null ? EMAIL : USER));
		addCommand(Commands.ok);
		addCommand(Commands.back);
		setCommandListener(this);
	}

	private String text(int id) {
		FormItem item = dispatchKey(id);
		return item == null || item.label == null ? "" : item.label.trim();
	}

	public void commandAction(Command c, Displayable d) {
		if (c == Commands.back) {
			Z7Socrates.setCurrentDisplayable(getDisplayable());
			return;
		}
		if (c != Commands.ok) {
			return;
		}

		int taskId;
		if (this.connector != null) {
			String email = text(EMAIL);
			if (dispatchKey(EMAIL) != null && !DateUtil.isValidEmail(email)) {
				CommandCanvas.showInfoDialog(Strings.ERROR_INVALID_EMAIL);
				return;
			}
			if (dispatchKey(SERVER) != null && text(SERVER).length() == 0) {
				CommandCanvas.showInfoDialog(Strings.invalidServerMessage);
				return;
			}

			IntObjectMap params = (IntObjectMap) this.connector.copy();
			if (dispatchKey(EMAIL) != null) {
				params.put(KEY_EMAIL, email);
			}
			params.put(KEY_USER, text(USER).length() > 0 ? text(USER) : email);
			params.put(KEY_IDENTITY, dispatchKey(EMAIL) != null ? email : params.getString(KEY_USER, ""));
			params.put(KEY_PASSWORD, text(PASSWORD));
			if (dispatchKey(PROTOCOL) != null) {
				params.put(KEY_ISP_TYPE, new Integer(((ChoiceItem) dispatchKey(PROTOCOL)).getSelectedIndex()));
				params.put(KEY_SERVER, text(SERVER));
			}

			AccountLoginHandler login = CoreClient.getRequestQueue();
			taskId = login.doLogin(params);
			this.account = login.account;
		} else {
			this.account.userName = text(USER);
			this.account.password = text(PASSWORD);
			this.account.dirty = true;
			this.account.address = this.address;
			DateUtil.startThread(new ProfileUpdateTask(this));
			taskId = TaskScheduler.submitLoginCommand(this.account);
		}

		Log.info("ASF login started for " + (this.account != null ? this.account.accountName : "?"));
		CommandCanvas.pushDialog(new InfoDialog(Strings.PLEASE_WAIT, 256, taskId));
	}
}
