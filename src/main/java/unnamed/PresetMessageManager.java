/*
 * Manages a list of up to ten preset text messages. It can show, add, edit and delete them, and
 * can insert a chosen one into a compose screen. The list is loaded from a persistence record
 * whose id is kept in global setting 10003, and every change is written back to that record. The
 * list screen, the text entry (a native TextBox or a virtual-keypad dialog) and the delete
 * confirmation dialog all report back to this object. Each edit rebuilds the list screen through
 * showPresetList and then restores the selection on the new widget.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class PresetMessageManager
        implements KeyValueListener, Attachable, CommandListener, ActionHandler {
    /**
     * The screen to return to when Back is chosen on the list.
     */
    private Displayable displayable;
    /**
     * Set only by the ComposeScreen constructor, and its presence is what enables the OK command
     * for inserting a preset.
     */
    private ComposeScreen sourceScreen;
    private ElementScreen listScreen;
    private ChoiceList listWidget;
    private TextBox textBox;
    private InfoDialog alertScreen;
    private ObjectList2 presetList;

    public PresetMessageManager(Displayable displayable) {
        this.displayable = displayable;
        Integer listId;
        // If no record id is stored yet, or loading the record throws, the five built-in presets
        // are used instead.
        if ((listId = (Integer) CoreClient.getGlobalSettings().getGenericInfo(10003)) != null) {
            try {
                presetList = (ObjectList2) Persistence.loadRecord(8, 0, listId.intValue());
            } catch (Exception e) {
                // falls back to the default list below
            }
        }
        if (presetList == null) {
            presetList = new ObjectList();
            presetList.add(Strings.presetMessage1);
            presetList.add(Strings.presetMessage2);
            presetList.add(Strings.presetMessage3);
            presetList.add(Strings.presetMessage4);
            presetList.add(Strings.presetMessage5);
        }
    }

    public PresetMessageManager(ComposeScreen composeScreen) {
        this((Displayable) composeScreen);
        sourceScreen = composeScreen;
    }

    public final void showPresetList() {
        int size;
        // Builds new screen and widget objects on every call. Fields that earlier callers held for
        // listScreen and listWidget are replaced, so selection has to be set after this returns.
        String options[] = new String[size = presetList.size()];
        boolean selected[] = new boolean[size];
        for (int i = 0; i < size; i++) {
            options[i] = (String) presetList.get(i);
        }

        listScreen = new ElementScreen(Z7Socrates.getCurrentDisplayable());
        listScreen.setTitle(Strings.presetListTitle);
        listWidget = new ChoiceList(null, options, selected, listScreen.getWidth(), 3);
        // With an empty list, no listener or item commands are attached, so only Back and Add
        // remain.
        if (!presetList.isEmpty()) {
            listWidget.setListener(this);
            if (sourceScreen != null) {
                listWidget.addCommand2(Commands.ok);
            }
            listWidget.addCommand2(Commands.edit);
            listWidget.addCommand2(Commands.delete);
        }
        listScreen.replaceElement(0, listWidget);

        listScreen.addCommand(Commands.back);
        // This check is what caps the list at ten entries. For example, with 9 entries Add is
        // offered, and with 10 it is removed.
        if (size < 10) {
            listScreen.addCommand(Commands.add);
        } else {
            listScreen.removeCommand(Commands.add);
        }
        listScreen.setCommandListener(this);
        Z7Socrates.setCurrentDisplayable(listScreen);
    }

    public final void commandAction(Command command, Displayable d) {
        if (d == listScreen) {
            Command effectiveCommand = command;
            // Without a compose screen to insert into, OK (also reached through handle) acts as
            // Edit.
            if (sourceScreen == null && effectiveCommand == Commands.ok) {
                effectiveCommand = Commands.edit;
            }
            if (effectiveCommand == Commands.ok) {
                EditableElement editable = (EditableElement) sourceScreen.getSelectedElement();
                StringBuffer newTextBuf = new StringBuffer();
                // The new text is the selected form item's label followed by the chosen preset,
                // which replaces the element's text.
                newTextBuf.append(((FormItem) editable).label);
                newTextBuf.append(listWidget.getSelectedItem());
                editable.setText(newTextBuf.toString());
                Z7Socrates.setCurrentDisplayable(sourceScreen);
            } else if (effectiveCommand == Commands.back) {
                Z7Socrates.setCurrentDisplayable(displayable);
            } else {
                int selectedIndex;
                selectedIndex = listWidget.getSelectedIndex();
                if (effectiveCommand != Commands.add && effectiveCommand != Commands.edit) {
                    if (effectiveCommand == Commands.delete) {
                        alertScreen = new InfoDialog(Strings.presetDeleteQuestion, 2);
                        alertScreen.setListener(this);
                        CommandCanvas.pushDialog(alertScreen);
                    }
                } else {
                    if (!Config.usesVirtualKeypad()) {
                        // The text box title is the command label. On OK, that title is compared
                        // with the Add label to tell adding from editing, so it must not change.
                        textBox = new TextBox(effectiveCommand.getLabel(), null, 128, TextField.NON_PREDICTIVE);
                        textBox.addCommand(Commands.ok);
                        textBox.addCommand(Commands.cancel);
                        textBox.setCommandListener(this);
                        if (effectiveCommand == Commands.edit) {
                            textBox.setString((String) presetList.get(selectedIndex));
                        }
                        Z7Socrates.setCurrentDisplayable(textBox);
                    } else if (effectiveCommand == Commands.add) {
                        new KeypadListener(this, effectiveCommand.getLabel(), null, 128, TextField.NON_PREDICTIVE, Commands.add.getLabel());
                    } else {
                        new KeypadListener(this, effectiveCommand.getLabel(), (String) presetList.get(selectedIndex), 128, TextField.NON_PREDICTIVE, Commands.edit.getLabel());
                    }
                    return;
                }
            }
        } else if (d == textBox) {
            Command effectiveCommand = command;
            if (effectiveCommand == Commands.ok) {
                int selectedIndex = listWidget.getSelectedIndex();
                String text;
                // Empty input leaves the list as it is, but the list is still redisplayed and
                // saved.
                if (!DateUtil.isEmpty(text = textBox.getString())) {
                    if (textBox.getTitle().equals(Commands.add.getLabel())) {
                        presetList.add(text);
                        // A newly added entry is appended, and the selection moves to it, at index
                        // size-1.
                        selectedIndex = presetList.size() - 1;
                    } else {
                        presetList.replace(selectedIndex, text);
                    }
                }
                showPresetList();
                listWidget.setSelectedIndex(selectedIndex);
                listScreen.ensureVisible(6, true);
                PresetMessageManager.savePresetList(presetList);
            } else if (effectiveCommand == Commands.cancel) {
                // Cancel returns to the existing list screen without rebuilding it.
                Z7Socrates.setCurrentDisplayable(listScreen);
            }
        }
    }

    public final void handle(ElementScreen elementScreen, FormItem formItem, int key) {
        // Key code 8 from the list widget is treated as the OK command.
        if (key == 8) {
            commandAction(Commands.ok, elementScreen);
        }
    }

    /**
     * Callback from the virtual keypad that mirrors the TextBox OK path. The label passed at
     * creation decides between add and replace.
     */
    public final void accept(String s, String label) {
        Log.info("PresetMessageManager: virtualKeypadCompleted, text is " + s + " label is " + label);
        int selectedIndex = listWidget.getSelectedIndex();
        if (!DateUtil.isEmpty(s)) {
            if (label.equals(Commands.add.getLabel())) {
                presetList.add(s);
                selectedIndex = presetList.size() - 1;
            } else {
                presetList.replace(selectedIndex, s);
            }
        }
        showPresetList();
        listWidget.setSelectedIndex(selectedIndex);
        listScreen.ensureVisible(6, true);
        savePresetList(presetList);
    }

    public final void onDialogCommand(Command command, InfoDialog alertScreen2) {
        if (alertScreen2 == alertScreen) {
            if (command == Commands.yes) {
                int index = listWidget.getSelectedIndex();
                presetList.remove(index);
                // When the last entry was deleted, the selection steps back one. For example,
                // deleting index 2 of 3 selects index 1, and deleting the only entry gives index
                // -1.
                if (index == presetList.size()) {
                    index--;
                }
                showPresetList();
                listWidget.setSelectedIndex(index);
                listScreen.ensureVisible(6, true);
                savePresetList(presetList);
            }
            // The dialog is removed and forgotten whether or not the user confirmed.
            CommandCanvas.removeDialog(alertScreen);
            alertScreen = null;
        }
    }

    private static void savePresetList(ObjectList2 presetList) {
        try {
            Integer listId = (Integer) CoreClient.getGlobalSettings().getGenericInfo(10003);
            // Passes -1 as the record id when none is stored yet, then stores whatever id the save
            // returns under key 10003. Any failure is only printed.
            Integer listId2 = new Integer(Persistence.saveRecord(8, 0, listId != null ? listId.intValue() : -1, presetList));
            CoreClient.getGlobalSettings().setGenericInfo(10003, listId2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
