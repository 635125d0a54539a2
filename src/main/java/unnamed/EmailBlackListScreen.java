/*
 * Lets the user keep a list of e-mail addresses stored as setting (256, 0, 12), which the
 * constructor reads and saveBlackList writes back after each change. showList rebuilds the whole
 * list form every time. Add and Edit collect an address either in a TextBox or, on devices with a
 * virtual keypad, through a KeypadListener, and accept handles keypad text. Both paths end in
 * saveEntry. An address that fails the e-mail check raises a dialog whose OK reopens the input.
 * The command label doubles as the add-or-edit marker carried through the input step.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class EmailBlackListScreen implements KeyValueListener, Attachable, CommandListener, ActionHandler {
    private Displayable parentScreen;
    private ElementScreen listForm;
    private ChoiceList list;

    private TextBox inputBox;

    private ObjectList2 blackList;
    private boolean listChanged = false;

    private Command addItemCommand = new Command(Strings.addLabel, Command.SCREEN, 10);
    private Command editCommand = new Command(Strings.editLabel, Command.SCREEN, 20);
    private Command deleteCommand = new Command(Strings.deleteLabel, Command.SCREEN, 30);
    private String pendingText;
    private String pendingLabel;

    public EmailBlackListScreen(Displayable parentScreen) {
        this.parentScreen = parentScreen;
        blackList = (ObjectList2)SettingsMediator.getSetting((short) 256, 0, 12);
    }

    public final void showList() {
        // The selection flags are all false, and items are copied in list order, so list row i is
        // blackList index i.
        String[] items = new String[blackList.size()];
        boolean[] selection = new boolean[blackList.size()];

        for (int i = 0; i < blackList.size(); i++) {
            items[i] = (String)blackList.get(i);
        }

        // A new form is built on each call, so listForm and list refer to the latest one, which
        // commandAction compares against.
        listForm = new ElementScreen(Z7Socrates.getCurrentDisplayable());
        listForm.setTitle(Strings.blackListTitle);

        list = new ChoiceList(Strings.listLabel, items, selection, listForm.getWidth(), 3);

        // On an empty list only Add and Back are offered, since there is nothing to edit or
        // delete.
        if (!blackList.isEmpty()) {
            // attach a listener to the list so that activating an entry
            // edits it.
            list.setListener(this);

            // also allow editing or deleting entries
            list.addCommand2(editCommand);
            list.addCommand2(deleteCommand);
        }

        listForm.replaceElement(1, list);

        listForm.addCommand(Commands.back);
        listForm.addCommand(addItemCommand);

        listForm.setCommandListener(this);

        Z7Socrates.setCurrentDisplayable(listForm);
    }

    // +++ CommandListener callbacks +++
    public final void commandAction(final Command cmd, final Displayable disp) {
        if (disp == listForm) {
            if (cmd == Commands.back) {
                Z7Socrates.setCurrentDisplayable(parentScreen);
            }
            else {
                // handle the list commands.
                final int index = list.getSelectedIndex();

                if (cmd == addItemCommand || cmd == editCommand) {
                    if (!Config.hasVirtualKeypad()) {
                        // The command's label becomes the box's title; the OK branch below
                        // compares that title with the Add label to tell adding from editing.
                        inputBox = new TextBox(cmd.getLabel(), null, 256, 524288);

                        inputBox.addCommand(Commands.ok);
                        inputBox.addCommand(Commands.cancel);

                        inputBox.setCommandListener(this);

                        if (cmd == editCommand) {
                            inputBox.setString((String)blackList.get(index));
                        }

                        Z7Socrates.setCurrentDisplayable(inputBox);
                    }
                    else if (cmd != addItemCommand) {
                        // Edit prefills the keypad with the selected entry; Add below starts
                        // empty.
                        new KeypadListener(this, cmd.getLabel(), (String)blackList.get(index), 256, 524288, cmd.getLabel());
                    }
                    else {
                        new KeypadListener(this, cmd.getLabel(), null, 256,
                            524288, cmd.getLabel());
                    }
                }
                else if (cmd == deleteCommand) {
                    // Deleting the last row moves the selection up one. For example, with three
                    // entries, deleting index 2 leaves size 2 and selects index 1; otherwise the
                    // same index now shows the next entry.
                    if (null != blackList.remove(index))
                        listChanged = true;
                    int newIndex = index;
                    if (index == blackList.size())
                        newIndex--;
                    showList();
                    list.setSelectedIndex(newIndex);
                    listForm.ensureVisible(6, true);
                    if (listChanged)
                        EmailBlackListScreen.saveBlackList(blackList);
                }
            }
        }
        else if (disp == inputBox) {
            if (cmd == Commands.ok) {
                final String entry = inputBox.getString();

                // An invalid address shows the dialog; a valid address already in the list is
                // dropped without a message.
                if (DateUtil.isValidEmail(entry)) {
                    if (!blackList.contains(entry)) {
                        boolean labelIsAddCommand = inputBox.getTitle().equals(addItemCommand.getLabel());
                        saveEntry(entry, labelIsAddCommand);
                    }
                }
                else {
                    showConfirmDialog();
                }
            }

            // Cancel, duplicates and saves all return here. After saveEntry the field holds the
            // rebuilt form, so that form is the one shown.
            Z7Socrates.setCurrentDisplayable(listForm);
        }
    }

    // --- CommandListener callbacks ---

    // +++ ActionHandler callbacks +++
    public final void handle(ElementScreen screen, FormItem item, int action) {
        // Action code 8 on a non-empty list acts like the Edit command on the selected row.
        if (action == 8 && blackList.size() > 0) {
            this.commandAction(editCommand, screen);
        }
    }

    // --- ActionHandler callbacks ---

    public final void accept(String givenText, String label) {
        Log.info("EmailBlackListManager: virtualKeypadCompleted, text is " + givenText + " label is " + label);

        // Empty text from the keypad is ignored.
        if (!DateUtil.isEmpty(givenText)) {
            if (DateUtil.isValidEmail(givenText)) {
                boolean labelIsAddCommand = label.equals(addItemCommand.getLabel());
                saveEntry(givenText, labelIsAddCommand);
                return;
            }
            else {
                // The rejected text and label are kept so that onDialogCommand can reopen the
                // keypad with them, staying in add or edit mode.
                pendingText = givenText;
                pendingLabel = label;
                showConfirmDialog();
            }
        }
    }

    private void saveEntry(String entry, boolean addMode) {
        int selectedIndex = list.getSelectedIndex();
        // A duplicate changes nothing; this is the only duplicate check on the keypad path through
        // accept.
        if (!blackList.contains(entry)) {
            if (addMode) {
                blackList.add(entry);
                listChanged = true;
                // A new entry is appended and selected; for example, a fourth address goes to
                // index 3.
                selectedIndex = blackList.size() - 1;
            }
            else {
                // Edit overwrites the selected row, and the list counts as changed only when the
                // value returned by replace differs from the entry.
                listChanged = !blackList.replace(selectedIndex, entry).equals(entry);
            }
            showList();
            list.setSelectedIndex(selectedIndex);
            listForm.ensureVisible(6, true);
            if (listChanged)
                EmailBlackListScreen.saveBlackList(blackList);
        }
    }

    /**
     * Shows a dialog for an entry that is not a valid e-mail address; its
     * primary command reopens the input.
     */
    private final void showConfirmDialog() {
        final InfoDialog dialog = CommandCanvas.createDialog(Strings.invalidEmailMessage,
            4096, null, this);

        dialog.primaryCommand = Commands.ok;
        dialog.secondaryCommand = Commands.cancel;

        CommandCanvas.pushDialog(dialog);
        Z7Socrates.setCurrentDisplayable(listForm);
    }

    // +++ InfoDialog callbacks +++
    public final void onDialogCommand(Command cmd, InfoDialog dialog) {
        if (cmd == dialog.primaryCommand) {
            if (Config.hasVirtualKeypad()) {
                // The keypad reopens with the rejected text and the original label, so the add or
                // edit mode is kept; pendingText is then cleared.
                new KeypadListener(this, pendingLabel, pendingText, 256,
                    524288, pendingLabel);
                pendingText = null;
            }
            else if (null != inputBox) {
                // Without a virtual keypad the same TextBox returns, still holding the rejected
                // text.
                Z7Socrates.setCurrentDisplayable(inputBox);
            }
        }

        // The dialog is removed whichever command was chosen.
        CommandCanvas.removeDialog(dialog);
    }

    // --- InfoDialog callbacks ---

    public static void saveBlackList(ObjectList2 blackList) {
        // Written under the same setting key that the constructor reads from.
        final SettingValue blackListSetting = new SettingValue((short) 256, 0, 12,
            blackList);

        SettingsMediator.putSetting(blackListSetting, true);

        // write out the settings immediately
        SettingsMediator.flushAll();
    }
}
