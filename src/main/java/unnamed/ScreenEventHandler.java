/*
 * Turns account events and task changes into dialogs and screen refreshes, and acts on the user's
 * dialog choice. The public state field links the steps: handleEvent and onChange set it when they
 * push a prompt, and onDialogCommand reads it to decide what the primary or other command does,
 * then resets it to 0. handleKeys removes dialogs by type or all of them.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class ScreenEventHandler implements Attachable, ChangeListener {

    public int state = 0;    // used by onCommand to decide what to do with current dialog.

    /**
     * Events 4 and 5 return early; other types fall through to refresh the current settings or
     * edit screen and then to the setup-form handling for type 3.
     */
    public final void handleEvent(Account account, byte eventType, byte eventAction) {
        String text;
        Displayable display;
        display = Z7Socrates.getCurrentDisplayable();

        switch (eventType) {
            case -1:
                break;

            case 7:
                CommandCanvas.showDialog(ResourceTable.getText(ResultCode.CODE_316 + ""), 4096, null);
                break;

            case 4:
                // No sync prompt is shown while the setup form is on screen.
                if (display instanceof AccountSetupForm) {
                    // do nothing
                } else {
                    text = StringUtils.format(Strings.SYNC_PROMPT, new String[]{account.accountName});
                    InfoDialog dialog = new InfoDialog(text, 2048);
                    dialog.setData(account);
                    dialog.setListener(this);
                    // Marks the prompt so onDialogCommand opens the setup form or cancels the sync
                    // request.
                    this.state = 4;
                    CommandCanvas.pushDialog(dialog);
                }
                return;
            case 5:
                if (CommandCanvas.hasDialogs()) {
                    CommandCanvas.clearDialogs();
                }
                ((SdccApplication) CoreClient.getInstance()).tabs.removeAccountTab(account.accountId);
                if (Flags.flags[10] && Config.notifyEnabled) {
                    EventMenuNotifier.removeAccountEvents(account);
                }

                return; // to skip updating the account who just got destroyed.

        }

        if (display instanceof SettingsDisplay) {
            SettingsDisplay settings = (SettingsDisplay) display;
            if (settings.state3 == 0) {
                if (eventType == 5) {
                    settings.initState();
                } else {
                    settings.refreshScreen();
                }
            }
        } else if (display instanceof AccountEditForm) {
            AccountEditForm form = (AccountEditForm) display;
            if (form.account.accountId == account.accountId)
            {
                form.refreshScreen();
            }
        }

        // Runs only for event type 3 with action 4 or 8; the setup form is acted on only when it
        // shows this account, with -1 standing for a form without an account.
        if ((eventAction == 8 || eventAction == 4) && eventType == 3) {
            AccountSetupForm accountForm;
            if (display instanceof AccountSetupForm && (((accountForm = (AccountSetupForm) display).account != null ? accountForm.account.accountId : -1) == account.accountId)) {
                CommandCanvas.removeDialogsOfTypes(new int[]{256});
                if (account.syncRequest != null) {
                    // Type 8 refreshes the item list behind the form; type 29 shows a validating
                    // dialog tied to the request's task id.
                    switch (account.syncRequest.getType()) {
                        case 8:
                            ItemList screen = ItemList.fromDisplayable(((AccountSetupForm) display).getDisplayable());
                            if (screen != null) {
                                screen.refreshScreen();
                            }
                            break;
                        case 29:
                            CommandCanvas.pushDialog(new InfoDialog(Strings.VALIDATING_URL_TEXT, 256, account.syncRequest.getTaskIdInt()));
                            break;
                    }
                }
                Z7Socrates.setCurrentDisplayable(((AccountSetupForm) display).getDisplayable());
            }
            CommandCanvas.dismissDialogs(account.accountId);
        }

    }

    public final void showError(int type, String text) {
        InfoDialog dialog = new InfoDialog(text, type);
        CommandCanvas.pushDialog(dialog);
    }

    /**
     * States: 4 is the sync prompt, 1 and 2 the dialogs from onChange, 3 a login prompt. Each
     * branch resets state to 0 before acting and returns, so only state 0 reaches the removal and
     * listener step below.
     */
    public final void onDialogCommand(Command command, InfoDialog dialog) {
        Object param = dialog.getData();
        if (command == dialog.primaryCommand) {
            if (this.state == 4) {
                this.state = 0;
                CommandCanvas.clearDialogs();
                Account account = (Account) param;
                AccountSetupForm accountEditForm = new AccountSetupForm(account.address, account);
                Z7Socrates.setCurrentDisplayable(accountEditForm);
                return;
            } else if (this.state == 1 || this.state == 2) {
                this.state = 0;
                CoreClient.exiting = true;
                dialog.attach();
                SdccApplication.getInstance2().updateClient(((Long) param).longValue());
                return;
            } else if (this.state == 3) {
                this.state = 0;
                Account account = (Account) param;
                account.autoSync = true;
                TaskScheduler.submitLoginCommand(account);
                CommandCanvas.clearDialogs();
                return;
            }
        } else {
            if (this.state == 4) {
                this.state = 0;
                Account account = (Account) param;
                if (account.syncRequest != null) {
                    TaskScheduler.takeTaskById(account.syncRequest.getTaskIdInt());
                    account.syncRequest = null;
                }
                dialog.attach();
                return;
            } else if (this.state == 1) {
                this.state = 0;
                CoreClient.exiting = true;
                CoreClient.shutDown(false, true);
                return;
            } else if (this.state == 2) {
                this.state = 0;
                dialog.attach();
                return;
            } else if (this.state == 3) {
                this.state = 0;
                Account account = (Account) param;
                account.setAccountStatus((byte) 6);
                account.setBusy(false);
                CommandCanvas.removeDialog(dialog);
                return;
            }
        }

        CommandCanvas.removeDialog(dialog);

        // dispatch dialogs that have a dependent event.
        if (param instanceof ValueListener) {
            ((ValueListener) param).onChange(dialog.itemId, dialog.type == 64 && command == dialog.primaryCommand);
        }

    }

    /**
     * A null array clears every dialog; otherwise only dialogs whose types are listed go.
     */
    public final void handleKeys(int[] keys) {
        if (keys == null) {
            CommandCanvas.clearDialogs();
        } else {
            CommandCanvas.removeDialogsOfTypes(keys);
        }
    }

    /**
     * Acts only on tasks of type 19 whose status is not 3. Parameter 10007 holds [state, text]; a
     * missing state becomes -2 and, like any unknown state, returns before the timestamp is
     * recorded.
     */
    public final void onChange(Task lease, Result reason) {
        if (lease.getStatus() != 3 && lease.getType() == 19) {
            handleKeys(new int[]{256, 128});
            Boolean param;
            Object[] data = (Object[]) (Object[]) lease.getParam(10007);
            if (data == null) {
                return;
            }
            int state = -2;
            if (data[0] != null) {
                state = ((Integer) data[0]).intValue();
            }
            Object text = data[1];

            switch (state) {
                case -1:
                    if ((param = (Boolean) lease.getParam(2)) != null && param.booleanValue()) {
                        CommandCanvas.showDialog(Strings.NOTICE_TEXT, 512, null);
                    }
                    break;
                case 0:
                    if (Flags.flags[10] && Config.notifyEnabled) {
                        EventMenuNotifier.notifyUpgrade(true);
                    }
                    CoreClient.exiting = false;
                    InfoDialog dialog = CommandCanvas.createDialog(Strings.LOGIN_DIALOG_TITLE, 64, text, this);
                    dialog.setCommands(Commands.accept, Commands.exit);
                    dialog.enabled = true;
                    CommandCanvas.pushDialog(dialog);
                    // State 1 makes the other command shut the client down, while state 2 below
                    // only dismisses.
                    this.state = 1;
                    break;
                case 1:
                case 2:
                    if (Flags.flags[10] && Config.notifyEnabled) {
                        EventMenuNotifier.notifyUpgrade(false);
                    }
                    dialog = CommandCanvas.createDialog(Strings.ALT_DIALOG_TITLE, 64, text, this);
                    dialog.setCommands(Commands.accept, Commands.dismiss);
                    dialog.enabled = true;
                    CommandCanvas.pushDialog(dialog);
                    this.state = 2;
                    break;
                default:
                    return;
            }
            // Stores the current time as generic info 3 after a handled state.
            CoreClient.getInstance().setGenericInfo(3, new Long(System.currentTimeMillis()));
        }
    }
}
