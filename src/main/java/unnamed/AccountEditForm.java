/*
 * Runs the per-account settings screens: a menu of options, status, edit and remove entries, and
 * the forms each entry opens. The static state2 holds the open menu entry (0 while the menu shows)
 * and the inherited state field holds the open options tab (0 account, 1 folders, 3 calendar).
 * Form values are read back into pendingChanges and compared with the stored settings; on save
 * they are checked and handed to a SettingsApplier thread. buildLayout stops listening to setting
 * changes and each options form starts again, so onPair only rebuilds forms while one is open.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * One instance is both the menu screen and the content that TabCanvas shows for every tab, so
 * handle and commandAction branch on state2 and state rather than on the source screen.
 */
public final class AccountEditForm extends ElementScreen implements Attachable,
		ChangeListener, PairCallback, CommandListener, ActionHandler {
	/**
	 * True while the folders tab lists one check box per folder instead of the preset choice;
	 * handle sets it when the custom preset is picked, and commandAction clears it on the next
	 * command.
	 */
	private boolean foldersChanged = false;

	/**
	 * Parallel with itemValues: slot k pairs a tab id (0, 1 or 3, the ids onTabChanged and
	 * saveItems switch on) with that tab's title string.
	 */
	private int[] itemIds = null;
	private int[] itemValues;

	/**
	 * Parallel with folders by index, seeded from each folder's subscribed flag; it is written
	 * back to the folders only on SAVE and only for listed folder types.
	 */
	private boolean[] folderSync;

	private IntObjectMap folders;

	/**
	 * Static, so every instance sees the same mode; the constructor resets it to 0 so a new form
	 * opens at the menu.
	 */
	private static int state2;

	Account account;

	/**
	 * Edits not yet applied, keyed by Z7Setting with Integer, Boolean or String values;
	 * buildLayout replaces it, so going back to the menu drops unsaved edits.
	 */
	Hashtable pendingChanges;

	public AccountEditForm(Account accountRecord) {
		super(Z7Socrates.getCurrentDisplayable());
		state2 = 0;
		this.account = accountRecord;

		// One slot is always kept for the account tab; the folders and calendar slots are added
		// only when their feature is present.
		int items = 1;

		if (Flags.flags[5]) {
			items++;
		}

		if (Flags.flags[3]) {
			items++;
			folders = accountRecord.getMailbox().getFolderManager().folders;
			folderSync = new boolean[folders.size()];

			// Start from the sync state stored in each folder
			for (int index = 0; folders.size() > index; index++) {
				folderSync[index] = ((Folder) folders.valueAt(index)).subscribed;
			}
		}

		if (accountRecord.isCalendarReady((short) 257)) {
			items++;
		}

		itemIds = new int[items];
		itemValues = new int[items];

		// i points at the last filled slot, so the optional tabs pack in order after the account
		// tab.
		int i = 0;
		itemIds[0] = 0;
		itemValues[0] = Strings.TAB_ACCOUNT;

		if (Flags.flags[3]) {
			itemIds[++i] = 1;
			itemValues[i] = Strings.TAB_FOLDERS;
		}

		if (accountRecord.isCalendarReady((short) 257)) {
			itemIds[++i] = 3;
			itemValues[i] = Strings.TAB_CALENDAR;
		}

		super.setTitle(Strings.OPTIONS_TITLE);
		this.setCommandListener(this);

		this.buildLayout();
	}

	/**
	 * Linear search for tab id i; i must be present in itemIds, because when it is not, index ends
	 * at itemIds.length and the array read throws.
	 */
	public final int[] getSelectedTabs(int i) {
		int index;
		for (index = 0; index < itemIds.length; index++) {
			if (itemIds[index] == i) {
				break;
			}
		}

		int[] retValue = new int[] { itemValues[index] };

		// The default
		if (retValue[0] == -1) {
			retValue = super.getSelectedTabs(index);
		}

		return retValue;
	}

	/**
	 * Returns the screen to the menu: pending edits are dropped, setting-change callbacks stop and
	 * the parent tab canvas is detached. Menu entries sit at elements 1 to 4, and handle uses the
	 * selected element index as the new state2.
	 */
	private void buildLayout() {
		pendingChanges = new Hashtable();
		this.account.serviceHandler.removeListener(this);
		this.parent = null;
		this.setTitle(this.account.accountName);

		// A locale image equal to the shared placeholder counts as missing, so the brand image is
		// shown instead.
		if (UiUtils.loadImage(account.localeTag) == ImageLoader.placeholder) {
			// Use default Icon
			this.setTitleImage(UiUtils.getBrandImage());
		} else {
			this.setTitleImage(UiUtils.loadImage(account.localeTag));
		}

		this.handleSelect();

		this.replaceElement(
				0,
				new MessageItem(this.getElementWidth(true), null,
						Strings.ACCOUNT_HEADER, -1));

		MessageItem optionsItem = new MessageItem(this.getElementWidth(true), null,
				Strings.MENU_OPTIONS, Strings.ICON_OPTIONS);
		optionsItem.setListener(this);
		this.replaceElement(1, optionsItem);

		MessageItem statusItem = new MessageItem(this.getElementWidth(true), null,
				Strings.MENU_STATUS, Strings.ICON_STATUS);
		statusItem.setListener(this);
		this.replaceElement(2, statusItem);

		MessageItem editItem = new MessageItem(this.getElementWidth(true), null,
				Strings.MENU_EDIT_ACCOUNT, Strings.ICON_EDIT_ACCOUNT);
		editItem.setListener(this);
		this.replaceElement(3, editItem);

		MessageItem removeItem = new MessageItem(this.getElementWidth(true), null,
				Strings.MENU_REMOVE_ACCOUNT, Strings.ICON_REMOVE_ACCOUNT);
		removeItem.setListener(this);
		this.replaceElement(4, removeItem);

		this.clearCommands();
		this.addCommand(Commands.BACK);
	}

	/**
	 * Results come back through one-element arrays so one call can fill both. A pending edit wins
	 * over the stored value, so a rebuilt form shows what the user typed. Property -10001 is not
	 * looked up: it is the service's on or off state, true when getServiceState returns 1.
	 * synced[0] is bit 0 of the setting record's flags, and callers pass its negation to the
	 * element constructors.
	 */
	private void loadSetting(Z7Setting entryKey, Object[] resultString,
			boolean[] synced) {
		// Load pending changes first
		resultString[0] = pendingChanges.get(entryKey);

		if (resultString[0] == null) {
			if (entryKey.property == -10001) {
				resultString[0] = DateUtil.toBoolean(account.getServiceState(
						entryKey.content) == 1);
			} else {
				resultString[0] = account.serviceHandler.lookupSetting(entryKey);
			}
		}

		if (synced != null) {
			SettingValue value = account.serviceHandler.getSettingRecord(entryKey);
			synced[0] = (value.flags & 1) != 0;
		}
	}

	/**
	 * Gives the range's upper limit, or the default when there is no range or no limit; callers
	 * use its digit count as the field length, e.g. 65535 gives "65535", so maxLength 5.
	 */
	private Object getSettingOr(Z7Setting entryKey, Object defaultValue) {
		RangeSetting rs = account.serviceHandler.getSettingEntry(entryKey);

		Object maxValue = null;

		if (rs == null || rs.upperLimit == null) {
			maxValue = defaultValue;
		} else {
			maxValue = rs.upperLimit;
		}

		return maxValue;
	}

	/**
	 * One Z7Setting key is reused by changing its property, so each loadSetting must follow its
	 * property assignment. Element positions match saveItems case 0: property 1 at 1, 2 at 2, 6 at
	 * 7, 7 at 10, 3 at 11 and 11 at 12.
	 */
	private void buildAccountForm(boolean notify) {
		// Registered so onPair can rebuild this form when the stored settings change under it.
		this.account.serviceHandler.addListener(this);

		this.setTitle(Strings.ACCOUNT_SETTINGS_TITLE);

		this.reset(notify);

		boolean[] editable = new boolean[1];
		Object[] setting = new Object[1];

		// Truncate limit
		Z7Setting entryKey = new Z7Setting((short) 256, 0, 1);
		loadSetting(entryKey, setting, editable);

		EditableElement truncateLimitElement = new EditableElement(this.getElementWidth(true),
				Strings.LABEL_TRUNCATE_LIMIT, ((Integer) setting[0]).toString(),
				2, 2, -5, !editable[0]);
		truncateLimitElement.maxLength = getSettingOr(entryKey,
				new Integer(65535)).toString().length();
		this.replaceElement(1, truncateLimitElement);

		// Keep messages for (days)
		entryKey.property = 2;
		loadSetting(entryKey, setting, editable);
		EditableElement keepDaysElement = new EditableElement(this.getElementWidth(true),
				Strings.LABEL_KEEP_DAYS, ((Integer) setting[0]).toString(),
				2, 2, -5, !editable[0]);
		keepDaysElement.maxLength = getSettingOr(entryKey,
				new Integer(Strings.DEFAULT_MAX_KEEP_DAYS)).toString().length();
		this.replaceElement(2, keepDaysElement);

		// 256 - 245 is property 11; this check box is not given a read-only flag, and its listener
		// makes handle see its changes.
		entryKey.property = 256 - 245;
		loadSetting(entryKey, setting, null);
		CheckBoxItem optionBox = new CheckBoxItem(this.getElementWidth(true),
				Strings.LABEL_MAIL_OPTION, ((Boolean) setting[0])
						.booleanValue());
		optionBox.setListener(this);
		this.replaceElement(12, optionBox);

		// 256 - 249 is property 7; the signature rows are added only when it is true or when the
		// setting cannot be edited.
		entryKey.property = 256 - 249;
		loadSetting(entryKey, setting, editable);

		if (((Boolean) setting[0]).booleanValue() || !editable[0]) {
			this.replaceElement(10, new CheckBoxItem(this
					.getElementWidth(true), Strings.LABEL_USE_SIGNATURE,
					((Boolean) setting[0]).booleanValue(), !editable[0]));

			// Certificate store
			entryKey.property = 256 - 250;
			loadSetting(entryKey, setting, editable);

			this
					.replaceElement(
							7,
							new EditableElement(this.getElementWidth(true),
									Strings.LABEL_SIGNATURE,
									"" + (String) setting[0], 2,
									786432, -5, !editable[0]));
		}

		// Reply to address
		if (account.hasExtraFeature("reply-to", (short) 256)) {
			entryKey.property = 256 - 253;
			loadSetting(entryKey, setting, editable);

			EditableElement replyToElement = new EditableElement(this
					.getElementWidth(true), Strings.LABEL_REPLY_TO,
					((String) setting[0]), 1,
					786433, -5, !editable[0]);
			replyToElement.setListener(this);
			this.replaceElement(11, replyToElement);
		}

		this.clearCommands();

		this.addCommand(Commands.SAVE);
		this.addCommand(Commands.BACK);
	}

	/**
	 * Fills three rows with connection state, account info and service list, then swaps in the
	 * status commands; refreshScreen calls it again while state2 is 2.
	 */
	private void buildStatusForm() {
		boolean result = CoreClient.getSessionManager().isConnected();

		super.setTitle(Strings.MENU_STATUS);
		this.handleSelect();

		// Connection Info
		int width = this.getElementWidth(true);
		StringBuffer connection = new StringBuffer();
		byte connectionState = CoreClient.getSessionManager().getConnectionState();
		connection.append(Strings.LABEL_CONNECTION).append(" ");

		switch (connectionState) {
		// States 0 and 3 show offline, and any scheduled reconnect is cancelled as the screen is
		// built.
		case 0:
		case 3:
			if (Reconnector.isScheduled()) {
				Reconnector.cancel();
			}
			connection.append(Strings.STATUS_OFFLINE);
			break;

		case 1:
			connection.append(Strings.STATUS_CONNECTING);
			break;

		// A connected session still reads as offline unless this account's own connectionState is
		// 1.
		case 2:
			if (account.connectionState != 1) {
				connection.append(Strings.STATUS_OFFLINE);
				break;
			}
			connection.append(Strings.STATUS_CONNECTED);
			break;

		// An unknown state leaves only the label and the trailing space.
		default:
			break;
		}

		connection.append(' ');

		// The icon uses the account's connectionState only when the session reports connected;
		// otherwise state 2 is passed.
		this.replaceElement(
				0,
				new MessageItem(width, null, connection.toString(),
						ImageLoader.getIcon(account.maxRetries,
								result ? account.connectionState : (byte) 2,
								account.getStatusCode())));

		// Account info
		int infoWidth = this.getElementWidth(true);
		String[] args = { account.accountName };
		String info;

		// maxRetries selects the text: 4 puts the account name into a format, 6 gives fixed text,
		// 7 looks up a resource named by serviceName, and any other value gives an empty row.
		switch (account.maxRetries) {
		case 4:
			info = StringUtils.format(Strings.ACCOUNT_INFO_FORMAT, args);
			break;

		case 6:
			info = Strings.ACCOUNT_INFO_TEXT;
			break;

		case 7:
			info = ResourceTable.getString(ClientInfo.serviceName + "");
			break;

		default:
			info = "";
			break;
		}

		this.replaceElement(1, new MessageItem(infoWidth, null, info, -1));

		// Services
		int servicesWidth = this.getElementWidth(true);
		StringBuffer services = new StringBuffer();
		// Mail (256) is always passed true, calendar (257) follows the account's enabled flag and
		// service 261 is passed false.
		account.appendServiceInfo(services, (short) 256, Strings.SERVICE_MAIL, true);
		account.appendServiceInfo(services, (short) 257, Strings.SERVICE_CALENDAR,
				account.isCalendarEnabled());
		account.appendServiceInfo(services, (short) 261, Strings.SERVICE_EXTRA, false);

		this.replaceElement(2, new MessageItem(servicesWidth,
				Strings.SERVICES_TITLE, services.toString(), -1));

		this.clearCommands();

		this.addCommand(Commands.SHOW_ITEMS);

		this.addCommand(Commands.REFRESH_STATUS);
		this.addCommand(Commands.RESYNC);
		this.addCommand(Commands.BACK);
	}

	/**
	 * Rebuilds only while the status view is open; showNotify calls it on every return to this
	 * screen.
	 */
	public final void refreshScreen() {
		if (state2 == 2) {
			this.buildStatusForm();
			UiBridge.refresh();
		}
	}

	/**
	 * Has two layouts. While foldersChanged is true, each listed folder gets a check box seeded
	 * from folderSync. Otherwise a four-entry preset choice, whose selected index is setting (256,
	 * 0, 4), takes element 1.
	 */
	private void buildFoldersForm(boolean replace) {
		this.account.serviceHandler.addListener(this);
		super.setTitle(Strings.FOLDERS_TITLE);
		this.reset(replace);

		this.replaceElement(
				0,
				new MessageItem(this.getElementWidth(true), null,
						Strings.FOLDERS_HEADER, -1));

		// Each box goes to element 1 + i, with i counting every folder including the skipped
		// types, and saveItems reads the boxes back from the element positions.
		if (foldersChanged) {
			for (int i = 0; i < folderSync.length; i++) {
				Folder childFolder = (Folder) (folders.valueAt(i));

				// Folders of these types are not listed
				if (childFolder.folderId != 2
						&& childFolder.folderId != 5
						&& childFolder.folderId != 4
						&& childFolder.folderId != 3) {
					FormItem folder = new CheckBoxItem(this
							.getElementWidth(true),
							childFolder.getName(),
							folderSync[i]);

					// The box for folder id 1 gets no listener, so toggling it raises no handle
					// event.
					if (childFolder.folderId != 1) {
						folder.setListener(this);
					}
					this.replaceElement(1 + i, folder);
				}
			}
		} else {
			String hilights[] = new String[] {
					Strings.FOLDER_SYNC_INBOX,
					Strings.FOLDER_SYNC_RECENT,
					Strings.FOLDER_SYNC_ALL,
					Strings.FOLDER_SYNC_CUSTOM
			};

			Z7Setting entryKey = new Z7Setting((short) 256, 0, 4);

			// Folder defaults
			Object[] result = new Object[1];
			loadSetting(entryKey, result, null);

			// The stored or pending value of property 4 is used directly as the selected index.
			ChoiceItem choice = new ChoiceItem(null, hilights, this
					.getElementWidth(true), (short) 4,
					((Integer) result[0]).intValue());
			choice.setListener(this);

			this.replaceElement(1, choice);
			this.replaceElement(
					2,
					new MessageItem(this.getElementWidth(true),
							null, Strings.FOLDERS_FOOTER, -1));
		}
	}

	/**
	 * Builds the calendar tab (service 257): enabled box at 1, the property -1 box at 3 only when
	 * calendar is on, a header at 4 and two choice lists at 5 and 6.
	 */
	private void buildSyncForm(boolean notify) {
		this.account.serviceHandler.addListener(this);
		this.reset(notify);
		this.setTitle(Strings.CALENDAR_TITLE);

		int width = this.getElementWidth(true);

		boolean[] editable = new boolean[1];
		Object[] resultString = new Object[1];
		// -10001 is the pseudo-property for the service's enabled state, read through
		// getServiceState in loadSetting.
		Z7Setting entryKey = new Z7Setting((short) 257, 0, -10001);
		loadSetting(entryKey, resultString, editable);

		CheckBoxItem element = new CheckBoxItem(width,
				Strings.LABEL_CALENDAR_ENABLED, ((Boolean) resultString[0])
						.booleanValue(), !editable[0]);
		element.setListener(this);
		this.replaceElement(1, element);

		if (((Boolean) resultString[0]).booleanValue()) {
			entryKey.property = -1;
			loadSetting(entryKey, resultString, editable);
			this.replaceElement(
					3,
					(new CheckBoxItem(width, Strings.LABEL_CALENDAR_ALWAYS,
							((Boolean) resultString[0]).booleanValue(),
							!editable[0])));
		}

		this.replaceElement(
				4,
				new MessageItem(width, null, Strings.CALENDAR_HEADER, -1));

		String[] days = AccountEditForm.toLabels(SyncIntervalSetting.DAY_OPTIONS);

		// Property -2 is matched directly against DAY_OPTIONS; no match gives index -1 for the
		// ChoiceItem.
		entryKey.property = -2;
		loadSetting(entryKey, resultString, editable);
		int dayIndex = indexOf2(SyncIntervalSetting.DAY_OPTIONS,
				((Integer) resultString[0]).intValue());

		ChoiceItem dayChoice = new ChoiceItem(Strings.LABEL_FUTURE_DAYS, days, width,
				(short) 4, dayIndex, !editable[0]);
		dayChoice.setListener(this);
		dayChoice.setExpandable(true);
		this.replaceElement(5, dayChoice);

		String[] freqs = AccountEditForm.toLabels(SyncIntervalSetting.INDEX_VALUES);

		entryKey.property = 1;
		loadSetting(entryKey, resultString, editable);
		// Property 1 is stored one higher than its INDEX_VALUES entry, so 1 is subtracted before
		// the search; e.g. a stored 8 selects the entry equal to 7. storePendingIndex adds the 1
		// back.
		int freqIndex = indexOf2(SyncIntervalSetting.INDEX_VALUES,
				((Integer) resultString[0]).intValue() - 1);

		ChoiceItem freqChoice = new ChoiceItem(Strings.LABEL_PAST_DAYS, freqs, width,
				(short) 4, freqIndex, !editable[0]);
		freqChoice.setListener(this);
		freqChoice.setExpandable(true);
		this.replaceElement(6, freqChoice);
	}

	/**
	 * Scans from the end, so for duplicates the last matching position wins; -1 means not found.
	 */
	private static int indexOf2(int[] array, int value) {
		for (int i = array.length; --i >= 0;) {
			if (array[i] == value) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Builds the labels back to front; 0 and 1 get their own strings and any other value fills
	 * OPTION_COUNT_FORMAT, e.g. 14 gives the format with "14".
	 */
	private static String[] toLabels(int[] array) {
		String[] labels = new String[array.length];

		for (int i = labels.length; --i >= 0;) {
			int value = array[i];
			String label = null;

			switch (value) {
			case 0:
				label = Strings.OPTION_ZERO;
				break;

			case 1:
				label = Strings.OPTION_ONE;
				break;

			default:
				label = StringUtils.format(Strings.OPTION_COUNT_FORMAT, new String[] { Integer.toString(value) });
				break;
			}

			labels[i] = label;
		}

		return labels;
	}

	/**
	 * Handles every confirmation this form raises. pendingKeys 3 marks the remove prompt, an
	 * Account tag marks the push-account switch prompt from SAVE, state2 2 marks the resync
	 * prompt, and state2 1 or 3 marks the discard prompt from BACK.
	 */
	public final void onDialogCommand(Command command, InfoDialog dialog) {
		Object tag = dialog.getData();

		if (command == dialog.primaryCommand) {
			// The remove path returns early, after resetting pendingKeys and state2 itself and
			// without calling removeDialog; onChange reacts when task type 20 completes.
			if (this.pendingKeys == 3) {
				dialog.attach();

				CommandCanvas.showDialog(StringUtils.format(Strings.REMOVING_ACCOUNT_FORMAT,
						new String[] { this.account.accountName }), 128, null);

				this.pendingKeys = 0;
				state2 = 0;

				// Attempt the uninstall
				TaskScheduler.submitLogout(account);
				return;
			} else if (tag instanceof Account) {
				TaskScheduler.submitServiceLink(
						(Account) tag, account,
						(short) 257);
				this.pendingChanges.remove(new Z7Setting((short) 257, 0,
						-10001));
				saveAndRefresh();
			}
			else if (state2 == 2) {
				Log.info("REFRESH DATA");
				int taskId = TaskScheduler.submitAccountRefresh(account, this);
				CommandCanvas.pushDialog(new InfoDialog(Strings.PLEASE_WAIT,
						256, taskId));

			} else if (state2 == 1 || state2 == 3) {
				// Accepting a discard throws away edits by rebuilding the menu; selectById
				// reselects the entry that was open before state2 goes back to 0.
				if (dialog.isChecked()) {
					dialog.markSeen();
				}

				this.buildLayout();
				this.selectById(state2);
				state2 = 0;
				Z7Socrates.setCurrentDisplayable(this);
				UiBridge.refresh();
			}
		} else {
			// Declining the switch drops both calendar changes (-1 and -10001) but still saves
			// every other pending edit.
			if (tag instanceof Account) {
				Z7Setting entryKey = new Z7Setting((short) 257, 0, -1);
				this.pendingChanges.remove(entryKey);
				entryKey.property = -10001;
				this.pendingChanges.remove(entryKey);
				saveAndRefresh();
			} else if (this.pendingKeys == 3) {
				this.buildLayout();
				this.selectById(state2);
				state2 = 0;
				Z7Socrates.setCurrentDisplayable(this);
				UiBridge.refresh();
			}
		}

		this.pendingKeys = 0;
		CommandCanvas.removeDialog(dialog);
	}

	/**
	 * Is both the menu selection handler and the change listener of form elements. With state2 0
	 * the selected element index becomes state2 and opens that entry; otherwise the event comes
	 * from an element inside an open form.
	 */
	public final void handle(ElementScreen screen, FormItem source, int index) {
		if (state2 == 0) {
			// The remove entry (4) keeps the title image because the menu stays on screen under
			// its confirmation dialog.
			if (this.selectedIndex != 4) {
				this.setTitleImage((Image) (null));
			}
		} else {
			this.setTitleImage((Image) (null));
		}

		if (state2 == 0) {
			state2 = this.selectedIndex;

			if (state2 == 1) {
				TabCanvas tabCanvas = new TabCanvas();
				tabCanvas.setCommandListener(this);
				tabCanvas.setTitle(this.account.accountName + " "
						+ Strings.OPTIONS_TITLE);

				// Tab ids 0, 1 and 3 match itemIds, and this screen is the content of each tab.
				tabCanvas.addTab(0, this);

				if (Flags.flags[3]) {
					tabCanvas.addTab(1, this);
				}

				if (account.isCalendarReady((short) 257)) {
					tabCanvas.addTab(3, this);
				}

				// Opens on the account tab; onTabChanged builds it because userAction is true.
				this.state = 0;
				this.onTabChanged(this.state, true);

				Z7Socrates.setCurrentDisplayable(tabCanvas);
			} else if (state2 == 3) {
				super.setTitle(Strings.MENU_EDIT_ACCOUNT);
				this.handleSelect();

				// 100 is used when setting (256, 0, 18) is missing, so the limit message shows in
				// that case too; it shows for any value below 500.
				int calendarPeriod = 100;

				Integer entry = (Integer) account.serviceHandler
						.lookupSettingAt((short) 256, 0, 18);
				if (entry != null) {
					calendarPeriod = entry.intValue();
				}

				if (calendarPeriod < 500) {
					this
							.replaceElement(
									0,
									new MessageItem(
											this.getElementWidth(true),
											null, StringUtils.format(Strings.PERIOD_LIMIT_FORMAT,
													new String[] { "" + calendarPeriod }), -1));
				}

				NonEmptyTextForm editableElement = new NonEmptyTextForm(
						this, this.getElementWidth(true),
						Strings.LABEL_ACCOUNT_NAME, this.account.accountName,
						2, 524288, -5, true);
				editableElement.maxLength = 16;
				this.replaceElement(1, editableElement);

				String caption = Strings.LABEL_USER_NAME;

				// A display name that passes the e-mail check is labelled as an e-mail; otherwise
				// the account locale's user-name label is used, falling back to LABEL_USER_NAME.
				if (DateUtil.isValidEmail(this.account.displayName)) {
					caption = Strings.LABEL_EMAIL;
				} else {
					caption = ResourceTable.getLocalizedOr(
							"credentials_page.lb.user_name",
							this.account.localeTag,
									caption);
				}

				this.replaceElement(
						2,
						new EditableElement(
								this.getElementWidth(true), caption,
								this.account.displayName, 2,
								524288, -5, false));

				// The password row is added only for defaultFolderId 0 or 1.
				if (account.defaultFolderId == 0
						|| account.defaultFolderId == 1) {
					this.replaceElement(
							3,
							new EditableElement(
									this.getElementWidth(true),
									Strings.LABEL_PASSWORD,
									account.password, 2,
									524288, -5, false));
				}

				this.clearCommands();
				this.addCommand(Commands.SAVE);
				this.addCommand(Commands.BACK);

				// itemIds[0] is always 0, so state points at the account tab; SAVE checks state2 3
				// first, so the account tab's save path is not taken.
				state = this.itemIds[0];
			} else if (state2 == 2) {
				this.buildStatusForm();
			} else if (state2 == 4) {
				String message = StringUtils.format(Strings.CONFIRM_REMOVE_FORMAT,
						new String[] { this.account.accountName });
				// Marks this prompt so onDialogCommand runs the removal when it is accepted.
				this.pendingKeys = 3;
				CommandCanvas.showDialog(message, 64, this);
			}
		} else {
			if (Flags.flags[3] && source instanceof ChoiceItem) {
				int selected = ((ChoiceItem) source).getSelectedIndex();

				// Index 8 from a choice item stores the folder preset at once, so a later rebuild
				// shows it through loadSetting.
				if (index == 8) {
					Z7Setting entryKey = new Z7Setting((short) 256, 0, 4);

					pendingChanges.put(entryKey, new Integer(selected));

					// Custom selection lists every folder
					if (selected == 3 && !((ChoiceItem) source).isExpanded()) {
						foldersChanged = true;
						buildFoldersForm(true);
					}
				}
			} else if (state == 3 && index == 8) {
				if (source instanceof CheckBoxItem) {
					// The enabled state is read from element 1 rather than from source.
					CheckBoxItem check = (CheckBoxItem) (this.dispatchKey(1));
					boolean enabled = check.checked;
					Z7Setting key = new Z7Setting((short) 257, 0, -10001);

					// When the box differs from the account's current state, the new state is
					// stored and property -1 is pinned to its current pending or stored value.
					// When it matches again, both entries are dropped so nothing is sent.
					if (enabled != account.isCalendarEnabled()) {
						storePendingValue((short) 257, 0, -10001, 1);
						key.property = -1;
						Object[] resultString = new Object[1];
						loadSetting(key, resultString, null);
						pendingChanges.put(key, resultString[0]);
					} else {
						pendingChanges.remove(key);
						key.property = -1;
						pendingChanges.remove(key);
					}

					// Rebuilt so the property -1 box at element 3 appears or disappears with the
					// enabled state.
					buildSyncForm(true);
					
					UiBridge.refresh();
					return;
				}
			} else {
				String data;

				// Only warns: the reply-to text is kept, and SAVE rejects it again through
				// loadSetting.
				if (source != null && source == this.dispatchKey(11) && index == -1
						&& (data = ((EditableElement) dispatchKey(11)).label).length() > 0
						&& !DateUtil.isValidEmail(data)) {
					CommandCanvas.showDialog(Strings.ERROR_INVALID_EMAIL,
							4096, null);
				}
			}
		}
	}

	/**
	 * Any command first leaves custom folder mode, if it is on. The check boxes are read into
	 * folderSync, the preset becomes 3 (custom) and the preset layout is rebuilt; the command
	 * itself is then dropped.
	 */
	public void commandAction(Command command, Displayable showNext) {
		if (Flags.flags[3] && foldersChanged) {
			this.saveItems();

			Z7Setting entryKey = new Z7Setting((short) 256, 0, 4);

			pendingChanges.put(entryKey, new Integer(3));
			foldersChanged = false;

			buildFoldersForm(true);
			return;
		}

		if (command == Commands.BACK) {
			// From the menu, BACK goes to the settings list; from the status view it returns to
			// the menu. Inside the options tabs or the edit form it asks before discarding.
			if (state2 == 0 || state2 == 2) {
				if (state2 != 0) {
					this.buildLayout();
					this.selectById(state2);
					state2 = 0;
					return;
				}

				ElementScreen topScreen = new SettingsDisplay();

				// The settings list entry is selected at the account's list position plus 2; an
				// account not in the list (-1) is treated as position 0.
				int selectedIndex = CoreClient.getDatabase().getAccounts().indexOf(
						this.account);

				if (selectedIndex < 0) {
					selectedIndex = 0;
				}

				((SettingsDisplay) topScreen).selectById(selectedIndex + 2);

				topScreen.display = ((ElementScreen) (this.getDisplayable())).getDisplayable();
				Z7Socrates.setCurrentDisplayable(topScreen);
			} else {
				CommandCanvas.showDialog(Strings.CONFIRM_DISCARD,
						8, this);
			}

			return;
		}

		if (command == Commands.SAVE) {
			if (state2 == 3) {
				// The name is trimmed; empty is refused, and an unchanged name skips the database
				// write. The steps after the if still run, so the calendar switch check and
				// saveAndRefresh follow.
				String editValue = this.dispatchKey(1).label.trim();

				if (editValue.length() == 0) {
					CommandCanvas.showDialog(Strings.ERROR_EMPTY_NAME,
							4096, null);
					return;
				} else if (!this.account.accountName.equals(editValue)) {
					this.account.accountName = editValue;
					CoreClient.getDatabase().updateAccount(this.account);
				}
			} else {
				// Reads the open tab's elements first so validateSettings and the reply-to check
				// see the latest edits.
				this.saveItems();

				if (!validateSettings()) {
					return;
				}

				// Reply-to address must be a valid e-mail address
				Object[] result = new Object[1];
				loadSetting(new Z7Setting((short) 256, 0, 256 - 253),
						result, null);

				if (result[0] != null && result[0] instanceof String
						&& ((String) result[0]).trim().length() > 0
						&& !DateUtil.isValidEmail(((String) result[0]))) {
					CommandCanvas.pushDialog(new InfoDialog(Strings.ERROR_INVALID_REPLY_TO,
							4096));

					this.parent.selectTab(0);
					this.selectById(11);
					return;
				}

				// Only listed folder types whose flag changed are written back, and each is saved
				// on its own.
				if (Flags.flags[3]) {
					for (int i = 0; i < folders.size(); i++) {
						Folder f = (Folder) folders.valueAt(i);
						Log.info("Checking folder:" + f.getName() + " "
								+ folderSync[i]);
						if (f.folderId != 2 && f.folderId != 5
								&& f.folderId != 4 && f.folderId != 3) {
							if (f.subscribed != folderSync[i]) {
								Log.info("Saving new sync for folder:"
										+ f.getName() + " "
										+ folderSync[i]);
								f.subscribed = folderSync[i];
								// Save folder
								this.account.getMailbox().getFolderManager().saveFolder(f);
							}
						}
					}
				}
			}

			try {
				// A pending true for calendar property -1 calls scheduleRetirement(0L) when
				// PimReminders2.enabled is set.
				if (PimReminders2.enabled) {
					Z7Setting priorityEntry = new Z7Setting((short) 257, 0, -1);
					Object pendingPriority = pendingChanges.get(priorityEntry);
					boolean enabled = pendingPriority != null && ((Boolean) pendingPriority).booleanValue();

					if (enabled) {
						PimReminders.scheduleRetirement(0L);
					}
				}

				Z7Setting priorityEntry = new Z7Setting((short) 257, 0, -10001);

				Object pendingPriority = pendingChanges.get(priorityEntry);
				Account otherAccount;

				// Turning calendar on while another account holds push service asks first; the
				// answer arrives in onDialogCommand through the Account tag, so saving stops here.
				if (pendingPriority != null && ((Boolean) pendingPriority).booleanValue()
						&& (otherAccount = CoreClient.getStore().getPushAccount()) != null
						&& !otherAccount.equals(account)) {
					// Ask to swap
					String message = StringUtils.format(Strings.CONFIRM_SWITCH_FORMAT, new String[] {
							account.accountName, otherAccount.accountName });
					InfoDialog dialog = new InfoDialog(message, 64);

					dialog.setData(otherAccount);
					dialog.setListener(this);

					CommandCanvas.pushDialog(dialog);

					return;
				}

				saveAndRefresh();
			} catch (Exception e) {
				CommandCanvas.showDialog(Strings.ERROR_SAVE_FAILED,
						65536, null);
			}
		} else if (command == Commands.SHOW_ITEMS) {
			ItemListScreen.show();
		} else if (command == Commands.REFRESH_STATUS) {
			InfoDialog dialog = new InfoDialog(Strings.PLEASE_WAIT,
					256, null);
			// The wait dialog has no commands, so the user cannot close it while LogEmailTask
			// runs.
			dialog.setCommands((Command) null, (Command) null);
			CommandCanvas.pushDialog(dialog);
			UiBridge.refresh();
			DateUtil.startThread(new LogEmailTask(
					AccountEditForm.this));
		} else if (command == Commands.RESYNC) {
			String message = StringUtils.format(Strings.CONFIRM_RESYNC_FORMAT,
					new String[] { this.account.accountName });
			// Accepting runs an account refresh in onDialogCommand because state2 is still 2.
			CommandCanvas.showDialog(message, 64, this);
		} else if (command == Commands.SELECT) {
			// Nothing to do
		} else if (command == Commands.CANCEL) {
			// Escape from editing the connection form
			if (state2 == -1) {
				this.account.dirty = false;
				state2 = 0;
				this.buildLayout();
				this.selectById(1);
				Z7Socrates.setCurrentDisplayable(this);
				return;
			}
		} else {
			Z7Socrates.setCurrentDisplayable(this.getDisplayable());
		}
	}

	/**
	 * Stops setting-change callbacks before the applier thread starts, so onPair does not rebuild
	 * forms while the edits are applied.
	 */
	private void saveAndRefresh() {
		this.account.serviceHandler.removeListener(this);
		DateUtil.startThread(new SettingsApplier(
				AccountEditForm.this));
	}

	/**
	 * Checks each pending edit in Hashtable order and stops at the first failure. The pending
	 * value is written into the setting record before handleRequest judges it. A value above
	 * range.upperLimit shows ERROR_ABOVE_MAX_FORMAT filled with the setting's name and that limit.
	 */
	private boolean validateSettings() {
		Enumeration keys = pendingChanges.keys();

		while (keys.hasMoreElements()) {
			Z7Setting entryKey = (Z7Setting) keys.nextElement();
			SettingsMediator settings = account.serviceHandler;
			SettingValue value = settings.getSettingRecord(entryKey);
			value.value = pendingChanges.get(entryKey);

			RangeSetting range = settings.getSettingEntry(entryKey);
			Result result = settings.handleRequest(value);

			Object source = null;
			String failure = null;

			if (result == Result.ABOVE_MAX) {
				source = range.upperLimit;
				failure = Strings.ERROR_ABOVE_MAX_FORMAT;
			} else if (result == Result.BELOW_MIN) {
				source = range.lowerLimit;
				failure = Strings.ERROR_BELOW_MIN_FORMAT;
			}

			if (source != null && failure != null) {
				String name = null;

				switch (value.property) {
				case 1:
					name = Strings.NAME_TRUNCATE_LIMIT;
					break;

				case 2:
					name = Strings.LABEL_KEEP_DAYS;
					break;

				case 6:
					name = Strings.LABEL_SIGNATURE;
					break;

				// Failures on properties other than 1, 2 and 6 are passed over by continue, and
				// the next key is checked.
				default:
					continue;
				}

				CommandCanvas.showDialog(
						StringUtils.format(failure, new String[] { name,
								source.toString() }), 512,
						null);

				return false;
			}
		}

		return true;
	}

	/**
	 * Compares an element's value with the stored value, not the pending one, so editing back to
	 * the stored value removes the pending entry. A null element value leaves pendingChanges
	 * unchanged. Property -10001 is compared against the service state as a Boolean.
	 */
	private void storePendingValue(short serviceId, int targetId, int property,
			int listenerIndex) {
		Object testValue = null;

		if (property == -10001) {
			testValue = DateUtil.toBoolean(account.getServiceState(
					serviceId) == 1);
		} else {
			testValue = account.serviceHandler.lookupSettingAt(serviceId,
					0, property);
		}

		Object userValue = readItemValue(listenerIndex);

		if (userValue != null) {
			Log.debug("Store pending value? " + !userValue.equals(testValue)
					+ " local:" + testValue + " set:" + userValue);

			Z7Setting entryKey = new Z7Setting(serviceId,
					0, property);

			if (!userValue.equals(testValue)) {
				pendingChanges.put(entryKey, userValue);
			} else {
				pendingChanges.remove(entryKey);
			}
		}
	}

	/**
	 * Turns a choice index into a value through values plus add. An index out of range, such as -1
	 * when nothing is selected, is logged and nothing is stored. Nothing is stored either when the
	 * setting has no stored value.
	 */
	private void storePendingIndex(int property, int listenerIndex,
			int[] values, int add) {
		Integer testValue = (Integer) account.serviceHandler.lookupSettingAt(
				(short) 257, 0, property);

		ChoiceItem item = (ChoiceItem) this.dispatchKey(listenerIndex);
		int resultValue;

		try {
			// e.g. with add 1 and a selected entry of 7 the value is 8, matching the minus 1 in
			// buildSyncForm.
			resultValue = values[item.getSelectedIndex()] + add;
		} catch (ArrayIndexOutOfBoundsException aioobe) {
			aioobe.printStackTrace();
			return;
		}

		if (testValue != null) {
			Log.trace("Store pending value? " + (testValue.intValue() != resultValue)
							+ " local:" + testValue + " set:" + resultValue);

			Z7Setting entryKey = new Z7Setting((short) 257, 0, property);

			if (testValue.intValue() != resultValue) {
				pendingChanges.put(entryKey, new Integer(resultValue));
			} else {
				pendingChanges.remove(entryKey);
			}
		}
	}

	/**
	 * Gives Integer, String, a raw value or BoolValues depending on the element kind; anything
	 * that is not an editable element or a check box gives null, which storePendingValue ignores.
	 */
	private Object readItemValue(int i) {
		FormItem item = this.dispatchKey(i);
		Object retValue = null;

		if (item instanceof EditableElement) {
			switch (((EditableElement) item).getInputMode()) {
			case -5:
				// Constraint bit 2 marks a numeric field; text that does not parse, such as "abc",
				// is stored as 0.
				if ((((EditableElement) item).getConstraints() & 2) != 0) {
					try {
						retValue = Integer.valueOf(((EditableElement) item).label);
					} catch (NumberFormatException nfe) {
						retValue = new Integer(0);
					}
				} else {
					retValue = item.label;
				}
				break;

			case -3:
			case -2:
				retValue = ((EditableElement) item).getRawValue();
				break;

			default:
				retValue = ((EditableElement) item).label;
				break;
			}
		} else if (item instanceof CheckBoxItem) {
			retValue = (((CheckBoxItem) item).checked ? BoolValues.TRUE : BoolValues.FALSE);
		}

		return retValue;
	}

	/**
	 * Copies the open tab's elements into pendingChanges, or into folderSync for the folders tab.
	 * It must run before a tab switch or rebuild, because the rebuild replaces the elements.
	 */
	private void saveItems() {
		switch (this.state) {
		case 0:
			this.storePendingValue((short) 256, 0, 1, 1);
			this.storePendingValue((short) 256, 0, 2, 2);

			this.storePendingValue((short) 256, 0, 256 - 245, 12);
			this.storePendingValue((short) 256, 0, 256 - 249, 10);
			this.storePendingValue((short) 256, 0, 256 - 250, 7);

			this.storePendingValue((short) 256, 0, 256 - 253, 11);
			break;
		case 1:
			if (Flags.flags[3]) {
				Log.info("Folders pretab");

				if (foldersChanged) {
					// Counts the folders that have no check box
					int j = 0;
					for (int i = 0; i < folderSync.length; i++) {
						Folder f = (Folder) folders.valueAt(i);

						if (foldersChanged) {
							if (f.folderId != 2
									&& f.folderId != 5
									&& f.folderId != 4
									&& f.folderId != 3) {
								CheckBoxItem box = (CheckBoxItem) this.getElementAt(1 + i - j);
								folderSync[i] = box.checked;
							} else {
								j++;
							}
						}
					}

				} else {
					ChoiceItem choiceItem = (ChoiceItem) this.getElementAt(1);

					for (int k = 0; k < folderSync.length; k++) {
						Folder f = (Folder) folders.valueAt(k);

						if (f.folderId != 2
								&& f.folderId != 5
								&& f.folderId != 4
								&& f.folderId != 3) {
							// Presets map to flags: 0 keeps only folder id 1, 1 adds folders whose
							// parentId is 1, 2 syncs all, 3 keeps the current flags and any other
							// index clears them.
							switch (choiceItem.getSelectedIndex()) {
							case 0:
								folderSync[k] = (f.folderId == 1);
								break;

							case 1:
								folderSync[k] = (f.parentId == 1) || (f.folderId == 1);
								break;

							case 2:
								folderSync[k] = true;
								break;

							case 3:
								break;

							default:
								folderSync[k] = false;
								break;
							}
						}
					}
				}
			}
			break;

		case 3:
			// The calendar elements exist only when service 257 is ready, so nothing is read
			// otherwise.
			if (!account.isCalendarReady((short) 257)) {
				break;
			}

			this.storePendingValue((short) 257, 0, -10001, 1);
			this.storePendingValue((short) 257, 0, -1, 3);
			this.storePendingIndex(-2, 5, SyncIntervalSetting.DAY_OPTIONS, 0);
			this.storePendingIndex(1, 6, SyncIntervalSetting.INDEX_VALUES, 1);
			break;

		default:
			break;
		}

		UiBridge.refresh();
	}

	/**
	 * Only user tab switches count. Edits on the tab being left are saved first, and replace is
	 * true only when the tab changes; it is passed on to reset.
	 */
	public final void onTabChanged(int itemId, boolean userAction) {
		if (!userAction) {
			return;
		}

		if (state2 == 1) {
			this.saveItems();
		}

		boolean replace = this.state != itemId;

		this.state = itemId;

		switch (this.state) {
		case 0:
			this.buildAccountForm(replace);
			break;

		case 1:
			if (Flags.flags[3]) {
				this.buildFoldersForm(replace);
			}
			break;

		case 3:
			if (this.account.isCalendarReady((short) 257)) {
				this.buildSyncForm(replace);
			}
			break;

		default:
			break;
		}

		UiBridge.refresh();
	}

	/**
	 * Runs only while the options tabs are open. It saves the current tab first so a rebuild keeps
	 * unsaved edits. The pending lookup uses info as the Hashtable key, so it matches through
	 * Z7Setting's equals and hashCode.
	 */
	public final void onPair(Z7Setting nodeId, Z7Setting info) {
		if (state2 == 1) {
			this.saveItems();

			// Rebuild unless the new value differs from the pending one with the same sync flag
			boolean updated = !(info instanceof SettingValue && nodeId instanceof SettingValue
					&& (((SettingValue) nodeId).flags & 1) == (((SettingValue) info).flags & 1)
					&& !((SettingValue) info).value.equals(pendingChanges.get(info)));

			if (updated) {
				// The pending edit for nodeId is dropped and the stored value takes over; the tab
				// is rebuilt with reset(false).
				pendingChanges.remove(nodeId);

				switch (this.state) {
				case 0:
					buildAccountForm(false);
					break;

				case 1:
					buildFoldersForm(false);
					break;

				case 3:
					buildSyncForm(false);
					break;

				default:
					break;
				}

				UiBridge.refresh();
			}
		}
	}

	/**
	 * Rebuilds the status view each time this screen is shown again.
	 */
	public final void showNotify() {
		super.showNotify();
		this.refreshScreen();
	}

	public final void hideNotify() {
		super.hideNotify();
	}

	public final void onChange(Task action, Result result) {
		switch (action.getType()) {
		// When a type 20 task completes, all dialogs close and the start screen is shown.
		case 20:
			CommandCanvas.clearDialogs();
			SdccApplication.getInstance2().showStartScreen(null, false);
			break;

		default:
			break;
		}
	}

	/**
	 * True only for service 257 with serviceId 0; form is not read.
	 */
	static boolean isDefaultAccountFlag(AccountEditForm form, short source, int serviceId) {
		if(source != (short) 257) {
			return false;
		} else {
			return serviceId == 0;
		}
	}
}
