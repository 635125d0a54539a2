/*
 * Static hub through which core code reaches the UI. Most calls forward to the registered
 * ScreenEventHandler, while others push InfoDialogs onto CommandCanvas, switch the current
 * displayable or start a RepaintThread. setHandler must run before any method that calls handler
 * directly, since those calls have no null check; startRepaintThread alone skips the call when no
 * handler is set. The one-line aliases at the end map many caller-facing names onto these few
 * operations.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Displayable;

/**
 * Static bridge between the core and the UI: holds the screen event handler
 * and forwards notifications, dialogs and screen changes to it.
 */
public final class UiBridge {
	/**
	 * Shared by every forwarding method; showDeleteDialog also writes its state field directly.
	 */
	public static ScreenEventHandler handler;
	public static ChangeListener changeListener;
	
	private static String uiThreadName = null;
	/**
	 * A name is stored only when none is set yet or it equals the stored one, so after "A" a later
	 * "B" leaves "A" in place.
	 */
	public static void registerUiThread(String uiThreadName) {
		boolean isOverwritten = (UiBridge.uiThreadName != null && !UiBridge.uiThreadName.equals(uiThreadName));
		
		if (Log.isEnabled()) {
			Log.debug("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< UI thread name registered :" + uiThreadName);
			if (!isOverwritten) {
				Log.debug("!<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< UI thread name replaced :" + UiBridge.uiThreadName);
			}
		}
		
		if (!isOverwritten) {
			UiBridge.uiThreadName = uiThreadName;
		}
	}

    public static void setHandler(ScreenEventHandler handler) {
        UiBridge.handler = handler;
    }

    public static void setChangeListener(ChangeListener listener) {
        UiBridge.changeListener = listener;
    }

    public static void showError(int errno, String message) {
		handler.showError(errno, message);
	}

    /**
     * Pushes an InfoDialog of type 32 with the given title and tag, and returns what pushDialog
     * returns.
     */
    public static boolean showTextDialog(int dialogType, String title, int tag) {
        return CommandCanvas.pushDialog(new InfoDialog(title,
                32, tag));
    }

	/**
	 * Starts a new thread on each call and does nothing when no handler is set.
	 */
	public static void startRepaintThread() {
		if (handler != null) {
			new RepaintThread(handler).start();
		}
	}
	
	/**
	 * Only a CommandCanvas that is the current displayable has its repaints serviced; other
	 * screens are left alone.
	 */
	public static void serviceRepaints() {
		if (Z7Socrates.getCurrentDisplayable() instanceof CommandCanvas) {
			((CommandCanvas) Z7Socrates.getCurrentDisplayable()).serviceRepaints();
		}
	}

    /**
     * Only action 256 reaches the mail view; other actions are dropped.
     */
    public static void notifyAccountChanged(Account account, int action) {
		if (action == 256) {
			EmailFolderView.notifyNewMail(account);
		}
	}
    
	public static void notifyNewMail(Account obj, MailHeader mailHeader,
			MailMessage mailMessage) {
		// Both Flags.flags[10] and Config.notificationsEnabled must be set for the notice to go
		// out.
		if (!Flags.flags[10] || !Config.notificationsEnabled) {
			// skip the notification
			return;
		}
		EventMenuNotifier.notifyNewMail(obj, mailHeader, mailMessage);
	}

	/**
	 * With accounts, the first entry, cast to IntObjectMap, opens an AccountSetupForm whose
	 * display is a new SettingsDisplay over list. Without accounts, that SettingsDisplay itself
	 * becomes current; if it replaced another SettingsDisplay, its display takes that screen's
	 * getDisplayable. Type-256 dialogs are removed in both cases.
	 */
	public static void showAccountList(ObjectList2 accountList, ObjectList2 list) {
		Displayable oldTab = null;
		ElementScreen nextTab;
		SettingsDisplay settings = new SettingsDisplay(list);
		nextTab = settings;
		
		if (accountList != null && !accountList.isEmpty()) {
			IntObjectMap account = (IntObjectMap) accountList.get(0);
			nextTab = new AccountSetupForm(account, true);
			nextTab.display = settings;
			Z7Socrates.setCurrentDisplayable(nextTab);
		} else {
			// Read before the switch, so it is the screen being replaced.
			oldTab = Z7Socrates.getCurrentDisplayable();
			Z7Socrates.setCurrentDisplayable(nextTab);
			if (oldTab instanceof SettingsDisplay) {
				oldTab = ((SettingsDisplay) oldTab).getDisplayable();
				nextTab.display = oldTab;
			}
		}
		
		CommandCanvas.removeDialogsOfTypes(new int[] {
		    256
		});
	}

	public static void showKeys(int[] keys) {
		handler.handleKeys(keys);
	}

	public static void handleEvent(Account account, byte level, byte state) {
		handler.handleEvent(account, level, state);
	}

    /**
     * Makes a type-64 dialog that carries the listener as data, reports to handler, and keeps the
     * tag in itemId.
     */
    public static void showInputPrompt(final short tag, String prompt, ValueListener listener) {
        InfoDialog data = new InfoDialog(prompt, 64);
        data.setData(listener);
        data.setListener(handler);
        data.itemId = tag;
        CommandCanvas.pushDialog(data);
    }

	public static void showAccountDialog(Account account) {
		handler.handleEvent(account, (byte) 4, (byte) -1);
	}
	
	/**
	 * Notifies the handler at level 6 and sets its state to 3 before the confirmation dialog is
	 * created with the account as its data.
	 */
	public static void showDeleteDialog(Account account) {
		handler.handleEvent(account, (byte) 6, (byte) -1);
		handler.state = 3;
		InfoDialog infoDialog = CommandCanvas.createDialog(Strings.deleteAccountPrompt,
		                        64, null, handler);
		infoDialog.setData(account);
	}

	public static void refreshAccount(Account account) {
		SdccApplication.getInstance2().onContactChanged(null, false);
	}

	// The same notifications as callers name them
	public static void refresh() { startRepaintThread(); }
	public static void flush() { startRepaintThread(); }
	public static void notifyChange() { startRepaintThread(); }
	public static void notifyRepaint() { startRepaintThread(); }
	public static void notifyUser() { startRepaintThread(); }
	public static void refreshAccounts() { startRepaintThread(); }
	public static void dismissMessage() { startRepaintThread(); }
	/**
	 * These key-array aliases all end in handler.handleKeys.
	 */
	public static void refreshIds(int[] keys) { showKeys(keys); }
	public static void refreshAreas(int[] keys) { showKeys(keys); }
	public static void setFlags(int[] keys) { showKeys(keys); }
	public static void setOptions(int[] keys) { showKeys(keys); }
	public static void showAlert(int[] keys) { showKeys(keys); }
	/**
	 * These error-style aliases all end in handler.showError.
	 */
	public static void showMessage(int errno, String message) { showError(errno, message); }
	public static void showNotice(int errno, String message) { showError(errno, message); }
	public static void show(int errno, String message) { showError(errno, message); }
	public static void showAlert(int errno, String message) { showError(errno, message); }
	public static void showDialog(int errno, String message) { showError(errno, message); }
	public static void notifyAccountStatus(Account account, byte level, byte state) { handleEvent(account, level, state); }
	public static void showAccountError(Account account, byte level, byte state) { handleEvent(account, level, state); }
	public static void showDialog(short tag, String prompt, ValueListener listener) { showInputPrompt(tag, prompt, listener); }
	/**
	 * contentId widens from short to int; only 256 reaches the mail view.
	 */
	public static void notifyNewData(Account account, short contentId) { notifyAccountChanged(account, contentId); }
	public static void refreshAll(Account account) { refreshAccount(account); }
	/**
	 * Follows the same keep-first rule as registerUiThread.
	 */
	public static void setPaintThreadName(String name) { registerUiThread(name); }
	public static void refreshAccount(Account account, byte level, byte state) { handleEvent(account, level, state); }
	public static void notifyMessage(int errno, String message) { showError(errno, message); }
	public static void notify(int errno, String message) { showError(errno, message); }
	/**
	 * Returns the result of pushDialog through showTextDialog.
	 */
	public static boolean confirm(int dialogType, String title, int tag) { return showTextDialog(dialogType, title, tag); }
	public static void notifyRefresh(int[] keys) { showKeys(keys); }
	public static void notifyAccount(Account account) { refreshAccount(account); }
}
