/*
 * Drives a single contact-search screen through four modes: entering a query, listing contacts,
 * showing one contact's details, and choosing among several addresses or numbers. open creates the
 * one instance and bindTo resets it to search mode for a parent screen, which also becomes the
 * destination whose type, compose screen or not, decides the layout and commands offered.
 * rebuildView fills the element slots for the two search modes, while buildDetailView and
 * showSelectionList switch to the other modes after saving the previous mode and the list focus,
 * so back and cancel can rebuild and restore focus. commandAction dispatches commands by mode and
 * handle reacts to list events, both reading the focused and checked contacts from results.
 * Addresses go to the compose destination or a new editor, numbers are dialled or typed into a
 * text box.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/** Contact search screen: searches contacts, shows their details and passes
 * their addresses and numbers on. */
public final class ItemList extends ElementScreen
    implements 
        Attachable,
        BoolValues,
        CommandListener,
        ActionHandler {
    
    /** Singleton instance. */
    private static ItemList instance;
    
    /** The destination saved before a message editor is opened. */
    static CommandCanvas previousScreen;
    
    /** The model this view represents. */
    private StateChangeHandler contactsModel;
    
    /** The screen to return to and the one used to define the screen mode. **/
    private CommandCanvas destination;
    
    /** The index of the element/contact that was last selected. */
    private int lastSelected = -1;
    
    /** View modes. */
    
    // Mode for entering a search
    private static final byte SEARCH_MODE = 0;
    // Mode for displaying search results
    private static final byte SEARCH_RESULTS = 1;
    // Mode for displaying a specific contact
    private static final byte CONTACT_DETAILS = 2;
    // Mode for choosing among several addresses or numbers
    private static final byte PLACES_LIST = 3;
    
    /** Current view mode. */
    byte mode;
    
    /** The mode to return to. */
    private byte previousMode;
    
    /** The saved focus index of the selected contact. */
    private int savedFocus = 0;
    
    /** The command waiting for the user's choice from the selection list. */
    private Command pendingCommand;
    
    /** Dialog shown while a search runs. */
    private InfoDialog actionMenu;
    
    /** The list of contacts found. */
    private ChoiceList listView;
    
    /** Search form. */
    private EditableElement searchBox;
    
    /** Holds the labels of the listed contacts. */
    private String[] itemLabels;
    
    /** Holds the check states of the listed contacts. */
    private boolean[] itemChecked;
    
    /** Holds search results in the form of contacts. */
    ObjectList2 results = new ObjectList();
    
    /** The contact selected by the user. */
    private Contact2 selectedContact;
    
    /** The contacts selected by the user. */
    private Contact2[] selectedContacts;
    
    /** The screen to return to when the text box is closed. */
    private Displayable returnScreen;
    
    /** The title of the text box last shown. */
    String title2;
    
    /** The text box currently shown, if any. */
    private TextBox textBox;
    
    /**
     * Finds and binds the ItemList object, if possible, in <code>source</code>.
     * @return the ItemList object if present in <code>source</code>, 
     * <code>null</code> otherwise.
     */
    public static ItemList fromDisplayable(Displayable source) {
        // Accepts the screen itself or, when the source is a TabCanvas, its current tab if that
        // tab is an ItemList; anything else yields null.
        Displayable result = (source instanceof ItemList) ? source : null;
        if (result == null) {
            if (source instanceof TabCanvas) {
                CommandCanvas current;
                if ((current = ((TabCanvas)source).getCurrentTab())
                        instanceof ItemList) {
                    result = current;
                }
            }
        }
        return (ItemList)result;
    }
    
    /**
     * @see unnamed.Attachable#getContentHeight()
     */
    public final int getContentHeight() {
        // With a compose destination the content spans the canvas minus header and soft-key bar;
        // otherwise the superclass decides the height.
        if (destination instanceof ComposeScreen) {
            return canvasHeight - getHeaderHeight() - softKeyBarHeight;
        }
        return super.getContentHeight();
    }
    
    /**
     Private constructor; registers this view as the owner of the contacts model.
     */
    private ItemList(CommandCanvas display) {
        // Registering as owner of the shared contact manager ties the model to this single view;
        // the cast assumes the manager is a StateChangeHandler.
        super(display);
        contactsModel = (StateChangeHandler)CoreClient.getInstance().
                getContactManager();
        contactsModel.owner = this;
    }
    
    /** Creates if needed and subscribes ItemList to be used. */
    public static ItemList open(CommandCanvas parent) {
        // The instance is built only once, so later calls go through bindTo alone, which rebinds
        // display and destination to the new parent.
        if (instance == null) {
            instance = new ItemList(parent);
        }
        ItemList.bindTo(parent);
        return instance;
    }
    
    
    /** Binds and defaults ItemList to be used. **/
    static void bindTo(CommandCanvas parent) {
        // Display and destination both follow the latest parent, so opening from a compose screen
        // switches to its layout and commands; the mode is reset to search on every bind.
        instance.display = parent;
        instance.destination = parent;
        instance.setMode((byte)SEARCH_MODE);
    }
    
    /**
     * Sets ItemList to the given mode.
    */
    public final void setMode(byte mode) {
        // Only the two search modes rebuild here, with previousMode forced to SEARCH_MODE so
        // rebuildView creates a fresh list; the details and places modes are only recorded, since
        // buildDetailView and showSelectionList build those views.
        this.mode = mode;
        handleSelect();

        switch (mode) {
        case SEARCH_MODE:
        case SEARCH_RESULTS:
            previousMode = SEARCH_MODE;
            rebuildView();
            break;
        default:
            break;
        }
    }
    
    /** Shows the search dialog, creating it on first use. */
    public final void refreshScreen() {
        // The searching dialog is built once and reused; registering this screen as its listener
        // lets a cancel reach onDialogCommand.
        if (actionMenu == null) {
            actionMenu =
                    new InfoDialog(Strings.searching,
                    256);
            actionMenu.setListener(this);
        }
        
        CommandCanvas.pushDialog(actionMenu);
    }
    
    /**
     * Cancels the running search when the search dialog is cancelled.
     * @param cmd
     * @param source
     */
    public final void onDialogCommand(Command cmd, InfoDialog source) {
        // Only a cancel from the searching dialog stops the model's search, after which dialogs of
        // both given types are removed.
        if (source == actionMenu && cmd == Commands.cancel) {
            contactsModel.cancel();
            CommandCanvas.removeDialogsOfTypes(new int[] {
                256,
                128 });
        }
    }
    
    private static void sendToEditor(String[] emails) {
        // The destination is stored in the static previousScreen before the display is replaced by
        // a picker or editor.
        previousScreen = instance.destination;
        
        AccountRegistry info = CoreClient.getDatabase();
        // With more than one account the user first picks an account and the addresses are handed
        // to the picker; with one account or no database a compose screen on the primary account's
        // item store opens with the addresses as recipients.
        if (info != null && info.getAccounts().size() > 1) {
            AccountPickScreen picker = new AccountPickScreen(info);
            picker.addresses = emails;
            Z7Socrates.setCurrentDisplayable(picker);
            return;
        }
        
        ComposeScreen edit = new ComposeScreen
            (null, CoreClient.getStore().getPrimary().getDataStore().getItemStore());
        edit.appendRecipients(emails);
        Z7Socrates.setCurrentDisplayable(edit);
    }
    
    private void refreshContacts(Contact2[] contacts) {
        // Marks each non-null contact that has at least one usable email; e.g. [A with two emails,
        // null, B with none] marks only A.
        for (int i = 0; i < contacts.length; i++) {
            if (contacts[i] != null &&
                    emailAddresses(contacts[i]).length > 0)
                ContactSelection.select(contacts[i]);
        }
    }
    
    /**
     * Fires when command was triggered.
     * @param cmd
     * @param d
     */
    public final void commandAction(Command cmd, Displayable d) {
        // Text box commands are handled first, whatever the mode: OK starts a ProfileSaveTask
        // thread with the typed text, OK and cancel both return to the screen saved by showTextBox
        // and drop the box, and any other command leaves it open.
        if (d == textBox) {
            boolean back = true;
            if (cmd == Commands.ok) {
                String num = textBox.getString();
                DateUtil.startThread(new ProfileSaveTask(this, num));
            } else if (cmd != Commands.cancel) {
                back = false;
            }
            if (back) {
                Z7Socrates.setCurrentDisplayable(returnScreen);
                textBox = null;
            }
            return;
        }
        switch (mode) {
        case SEARCH_MODE:
        case SEARCH_RESULTS: {
            if (cmd == Commands.search) {
            previousMode = this.mode;
            // Trim the search text before searching
            searchBox.label = (searchBox.label!=null) ? searchBox.label.trim() :null;
            // A non-empty query shows the searching dialog before the model search starts; an
            // all-space query trims to empty, focuses element 0 and shows the empty-search dialog
            // instead.
            if (searchBox.label != null && searchBox.label.length() != 0) {
                refreshScreen();
                contactsModel.search(searchBox.label);
            } else {
                selectById(0x0);
                CommandCanvas.pushDialog(new InfoDialog(Strings.emptySearch,
                        512));
            }
            } else if (cmd == Commands.info) {
                // When Config.enabled is set, the info command only calls checkAutoStartExit and
                // shows no dialog.
                if (Config.enabled) {
                    SdccApplication.checkAutoStartExit();
                    return;
                }
                // format(true) gives the text for info and format(false) the text for extraInfo;
                // both are shown in a dialog of the same type.
                String msg = AddressFormatter.format(true);
                CommandCanvas.showDialog(msg, 1, null);
            } else if (cmd == Commands.extraInfo) {
                String number = AddressFormatter.format(false);
                CommandCanvas.showDialog(number, 1, null);
            } else if (cmd == Commands.cancel
                    || cmd == Commands.back) {
                // From a compose destination the screen's own displayable is shown; otherwise the
                // screen is reset to search mode before returning to the parent.
                if (destination instanceof ComposeScreen) {
                    Z7Socrates.setCurrentDisplayable(getDisplayable());
                } else {
                    previousMode = mode;
                    setMode(SEARCH_MODE);
                    Z7Socrates.setCurrentDisplayable(parent);
                }
            
            } else if (cmd == Commands.addRecipients) {
                // The focused and checked contacts are re-read first; addresses then come from the
                // checked contacts or, when none are checked, from the focused one alone.
                updateSelection();
                updateSelectedContacts();
                if (!(destination instanceof ComposeScreen)) {
                    Log.log("ContactManager: The back destination is " +
                            "not a MessageEditor.");
                    return;
                }
                String[] emails = collectEmails(
                        selectedContacts.length == 0 ?
                            new Contact2[] {selectedContact} : 
                                selectedContacts);
                        
                        // More addresses than contacts means some contact has several, so the user
                        // chooses in a list; e.g. two checked contacts with three addresses open
                        // the list, while two with two are appended directly.
                        if (emails.length > (selectedContacts.length == 0 ? 1 :
                            selectedContacts.length)) {
                            showSelectionList(emails, d, cmd);
                        } else {
                            if (emails.length != 0) {
                                ((ComposeScreen)destination).appendRecipients(emails);
                                // Only the checked contacts are marked here, so with nothing
                                // checked the focused contact is not marked.
                                refreshContacts(selectedContacts);
                                Z7Socrates.setCurrentDisplayable(destination);
                            } else {
                                CommandCanvas.showInfoDialog(Strings.noEmail);
                            }
                        }
           
            } else if (cmd == Commands.open) {
                updateSelection();
                buildDetailView();
            } else if (cmd == Commands.save) {
                updateSelection();
                // If the contact has field 4098 set, the saved dialog is shown and the model is
                // not asked to save.
                if (selectedContact.getField(4098) != null) {
                    CommandCanvas.pushDialog(new InfoDialog(Strings.contactSaved,
                            512));
                            return;
                }
                // FAILED and OK each get their own dialog; any other result shows the error dialog
                // with a different dialog type.
                Result res = contactsModel.saveContact(selectedContact);
                if (res == Result.FAILED) {
                    CommandCanvas.pushDialog(new InfoDialog(Strings.saveFailed,
                            512));
                } else if (res != Result.OK) {
                    CommandCanvas.pushDialog(new InfoDialog(Strings.saveError,
                            4096));
                            return;
                } else {
                    CommandCanvas.pushDialog(new InfoDialog(Strings.contactSaved,
                            512));
                }
            } else if (cmd == Commands.compose) {
                updateSelection();
                updateSelectedContacts();
                // No address warns and logs, exactly one marks the focused contact and opens the
                // editor, and several mark the checked contacts and open the selection list.
                String[] emails = collectEmails(selectedContacts.length == 0 ? 
                    new Contact2[] { selectedContact } : selectedContacts);
                if (emails.length == 0) {
                    CommandCanvas.showWarningDialog(Strings.noEmail);
                    Log.log("No email for the contacts");
                } else if (emails.length == 1) {
                    ContactSelection.select(selectedContact);
                    sendToEditor(emails);
                } else {
                    refreshContacts(selectedContacts);
                    showSelectionList(emails, d, cmd);
                }
            } else if (cmd == Commands.call) {
                updateSelection();
                // A null type returns every non-empty number; one number is dialled at once,
                // several open the selection list.
                String[] numbers = phoneNumbers(selectedContact, null);
                if (numbers.length == 0) {
                    CommandCanvas.showWarningDialog(Strings.noPhone);
                    Log.log("No phone for the contact");
                } else if (numbers.length == 1) {
                    ContactSelection.select(selectedContact);
                    UiUtils.dialNumber(numbers[0]);
                } else {
                    showSelectionList(numbers, d, cmd);
                }
            } else if (cmd == Commands.textMessage) {
                updateSelection();
                // Only numbers whose type set contains CELL count; a single one opens the text box
                // titled with its formatted form.
                String[] mobiles = phoneNumbers(selectedContact, "CELL");
                if (mobiles.length == 0) {
                    CommandCanvas.showWarningDialog(Strings.noPhone);
                    Log.log("No mobile phone for the contact");
                } else if (mobiles.length > 1) {
                    showSelectionList(mobiles, d, cmd);
                } else {
                    showTextBox(NumberFormatter.format(mobiles[0]));
                }
            }
            
            break;
        }
        case CONTACT_DETAILS: {
            if (cmd == Commands.back) {
                // Restores the mode saved by buildDetailView and marks details as the previous
                // mode, so rebuildView reuses the existing list with its checks and restores
                // savedFocus.
                mode = previousMode;
                previousMode = CONTACT_DETAILS;
                rebuildView();
                ((ElementScreen)this).ensureVisible(6, true);
            } else if (cmd == Commands.compose) {
                // In details mode the focused element's prefix tells the field kind; compose acts
                // only on email rows, using the row's label as the single address.
                MessageItem element = (MessageItem)getSelectedElement();
                if (element.prefix.startsWith(Strings.emailLabel)) {
                    String[] emails = new String[] { element.label };
                    ContactSelection.select(selectedContact);
                    sendToEditor(emails);
                }
            } else if (cmd == Commands.call) {
                MessageItem element = (MessageItem)getSelectedElement();
                String prefix = element.prefix;
                // Dialling is allowed only for rows with one of the six phone labels, so name and
                // email rows ignore the call command.
                if (prefix.equals(Strings.phoneLabel) || 
                        prefix.equals(Strings.faxLabel) ||
                        prefix.equals(Strings.mobileLabel) ||
                        prefix.equals(Strings.homeLabel) ||
                        prefix.equals(Strings.workLabel) ||
                        prefix.equals(Strings.pagerLabel)) {
                    ContactSelection.select(selectedContact);
                    UiUtils.dialNumber(element.label);
                }
            } else if (cmd == Commands.textMessage) {
                MessageItem element = (MessageItem)getSelectedElement();
                // Text messages are only started from rows labelled as mobile.
                if (element.prefix.equals(Strings.mobileLabel)) {
                    showTextBox(NumberFormatter.format(element.label));
                }
            }
            
            break;
        }
        case PLACES_LIST: {
            if (cmd == Commands.select) {
                // The choice list is always slot 0, placed there by showSelectionList; for address
                // commands the checked items are used, or the focused item when getSelectedItems
                // returns null.
                ChoiceList list = (ChoiceList)getElementAt(0x0);
                if (pendingCommand == Commands.addRecipients 
                        || pendingCommand == Commands.compose) {
                    String[] selected = list.getSelectedItems();
                    selected = (selected != null) ? selected :
                        new String[]{ list.getFocusedItem() };
                    // Add-recipients appends to the compose destination and returns to it, while
                    // compose opens a new editor through sendToEditor.
                    if (pendingCommand == Commands.addRecipients) {
                        ComposeScreen composer = ((ComposeScreen)destination);
                        composer.appendRecipients(selected);
                        Z7Socrates.setCurrentDisplayable(composer);
                    } else {
                        sendToEditor(selected);
                    }
                } else if (pendingCommand == Commands.call) {
                    // Number commands take a single entry: the selected item, or the focused one
                    // when none is selected.
                    String number = list.getSelectedItem();
                    if (number == null) {
                        number = list.getFocusedItem();
                    }
                    UiUtils.dialNumber(number);
                } else if (pendingCommand == Commands.textMessage) {
                    String number = list.getSelectedItem();
                    if (number == null) {
                        number = list.getFocusedItem();
                    }
                        showTextBox(NumberFormatter.format(number));
                }
                
            } else if (cmd == Commands.cancel) {
                // Cancel returns to the saved mode with places as the previous mode, so the
                // results list is reused and its focus restored.
                mode = previousMode;
                previousMode = PLACES_LIST;
                rebuildView();
            }
            
            break;
        }
        default: {
            break;
        }
        }
    }
    
    private static String[] emailAddresses(Contact2 contact) {
        String[] emails = null;
        ObjectList2 allEmails =
                contact.getTable(5);
        if (allEmails != null) {
            int size = allEmails.size() / 2;
            Vector unique = new Vector();
            for (int i = 0; i < size; i++) {
                if (allEmails.get((i << 1) + 1) != null &&
                        ((String)allEmails.get((i << 1) + 1)).length() > 5) {
                    unique.addElement(allEmails.get((i << 1) + 1));
                }
            }
            emails = new String[unique.size()];
            for (int i = 0; i < unique.size(); i++) {
                emails[i] = (String)unique.elementAt(i);
            }
            
        }
        return (emails != null) ? emails : new String[0];
    }
    
    /**
     * Same pair layout at table 4, where the even slot is a map whose table 0 holds the number's
     * types; with a non-empty type such as "CELL", a number is kept only if that set contains it.
     * Any non-empty number counts, and no match returns a new empty array, never null.
     */
    private static String[] phoneNumbers(Contact2 contact, 
            String type) {
        String[] phoneNumbers = null;
        ObjectList2 allPhones =
                contact.getTable(4);
        if (allPhones != null) {
            int size = allPhones.size() / 2;
            Vector unique = new Vector();
            if (type != null && type.length() > 0) {
                for (int i = 0; i < size; i++) {
                    if (allPhones.get((i << 1) + 1) != null 
                            && ((String)allPhones.get((i << 1) + 1)).length() >
                    0 &&
                           (((IntObjectMap)allPhones.get(i << 1)).
                        getTable(0).contains(type)))
                            unique.addElement(allPhones.get((i << 1) + 1));                          
                }
            } else {
                for (int i = 0; i < size; i++) {
                    if (allPhones.get((i << 1) + 1) != null && 
                            ((String)allPhones.get((i << 1) + 1)).length() > 0) {
                        unique.addElement(allPhones.get((i << 1) + 1));
                    }
                }
            }
            
            size = unique.size();
            if (size != 0) {
                phoneNumbers = new String[size];
                for (int i = 0; i < size; i++) {
                    phoneNumbers[i] = (String)unique.elementAt(i);
                }
                return phoneNumbers;
            }
        }
        return new String[0];
    }
    
    /**
     * Concatenates each contact's addresses in contact order, keeping repeats, so the result
     * length is the sum of the per-contact counts.
     */
    private String[] collectEmails(Contact2[] contacts) {
        Vector uniqueEmails = new Vector();
        for (int i = 0; i < contacts.length; i++) {
            String[] emails = emailAddresses(contacts[i]);
            for (int j = 0; j < emails.length; j++) {
                uniqueEmails.addElement(emails[j]);
            }
        }
        String[] allEmails = new String[uniqueEmails.size()];
        for (int i = 0; i < allEmails.length; i++) {
            allEmails[i] = (String)uniqueEmails.elementAt(i);
        }
        return allEmails;
    }
    
    private void showSelectionList(String[] emails, Displayable d, 
            Command cmd) {
        // Save mode and clear view
        previousMode = mode;
        mode = PLACES_LIST;
        savedFocus = listView.getFocusIndex();
        handleSelect();
        clearCommands();
        // Build the new view
        int width = d.getWidth();
        // This local mode shadows the field and is the list style passed to ChoiceList: 2 for
        // address commands, 3 for number commands, 1 otherwise.
        int mode = 1;
        String prompt = "";
        pendingCommand = cmd;
        if (cmd == Commands.compose || cmd == Commands.addRecipients) {
            mode = 2;
            prompt = Strings.chooseEmails;
        } else if (cmd == Commands.call || cmd == Commands.textMessage) {
            mode = 3;
            prompt = Strings.chooseNumber;
        }
        
        boolean[] checked = new boolean[emails.length];
        // For add-recipients every entry starts checked, so selecting at once adds all addresses.
        if (cmd == Commands.addRecipients) {
            for (int i = emails.length-1; i >= 0; i--) {
                checked[i] = true;
            }
        }
        
        // The choice list replaces slot 0, and only select and cancel remain as screen commands.
        replaceElement(0x00, 
            new ChoiceList(prompt, emails, checked, width, mode));
        addCommand(Commands.select);
        addCommand(Commands.cancel);
    }
    
    /**
     * Rebuilds the view for the current mode.
     */
    private void rebuildView() {
        // Each build starts from an emptied element set and no commands; commands are then added
        // per mode.
        reset(false);
        // No Commands are added by default.
        clearCommands();
        System.gc();
        // Header
        String title = null;
        setTitle(Strings.searchTitle);

        setRepeatable(true);
        Log.log("Search view initializing with mode:" + mode);
        switch (mode) {
        case SEARCH_MODE:
            // Search mode
            String seek = (searchBox != null) ? searchBox.label : "";

            searchBox = new EditableElement(getElementWidth(true),
                    Strings.searchBoxLabel,
                    seek,
                    2,

                    TextField.NON_PREDICTIVE,
                    -5, true);

            searchBox.addCommand2(Commands.search);

            replaceElement(0, searchBox);
            ((FormItem)searchBox).setListener(this);
            title = Strings.contactsTitle;
            // Search mode lists every contact from the database rather than search results, with
            // an empty list when the database has none.
            results = CoreClient.getDatabase().getContacts();
            if (results == null) results = new ObjectList();
            // Info commands are offered only when not picking for a compose screen, which gets
            // cancel instead.
            if (!(destination instanceof ComposeScreen)) {
                addCommand(Commands.info);
                if (Config.enabled) {
                    addCommand(Commands.extraInfo);
                }
            } else {
                addCommand(Commands.cancel);
            }
            break;
        case SEARCH_RESULTS:
            // Use the model's latest results when it has them
            if (((ContactSelection)contactsModel).selection != null) {
                results = ((ContactSelection)contactsModel).selection;
            }
            if (results.size() == 0) {
                title = Strings.noResults;
            } else {
                Log.log("Showing results with " + results.size() + " contacts");
                String seekMessage = Strings.resultsTitle;
                title = seekMessage;
            }
            if (!(destination instanceof ComposeScreen)) {
                addCommand(Commands.back);
            } else {
                addCommand(Commands.cancel);
            }
            break;
        default:
            break;
        }
        // Results mode puts a refresh notice in slot 2 whenever the model flags needsRefresh.
        if (mode == SEARCH_RESULTS && results != null && contactsModel != null
                && contactsModel.needsRefresh) {
            MessageItem element = new MessageItem(getElementWidth(true),
                    null, Strings.refreshNotice, -1);
            replaceElement(2, element);
        }
        
        // With no contacts, slot 1 shows the title text and listView is cleared, which makes
        // handle ignore events until a list exists again.
        if (results == null || results.size() == 0) {
            MessageItem element = new MessageItem(getElementWidth(true),
                    null, title, -1);
            replaceElement(1, element);
            listView = null;
        } else {
            // Labels follow results order, so a list index maps straight back into results; all
            // check states start false.
            int size = results.size();
            itemLabels = new String[size];
            itemChecked = new boolean[size];
            for (int i = 0; i < size; i++) {
                Contact2 contact = (Contact2)results.get(i);
                itemLabels[i] = getContactTitle(contact);
            }
            if (listView != null) {
                listView.setWidth(getElementWidth(true));
            }
            
            // A new list is built unless coming back from the contact
            // details or the selection list.
            if (SEARCH_MODE == previousMode || SEARCH_RESULTS == previousMode
                    || null == listView) {
                // A fresh list is built after a search-mode step or when none exists, with 2
                // columns for a compose destination and 3 otherwise.
                int columns = (destination != null && 
                    destination instanceof ComposeScreen) ? 2 : 3;
                listView = new IconItem(this, title, itemLabels, itemChecked,
                        getElementWidth(true), columns);
                listView.addCommand2(Commands.open);
                listView.addCommand2(Commands.save);
                listView.setListener(this);
                // Results mode focuses the first contact and resets savedFocus to 0; search mode
                // starts with nothing selected.
                if (mode == SEARCH_RESULTS && results.size() != 0) {
                    listView.setFocusIndex(0);
                    savedFocus = 0;
                } else {
                    listView.setSelectedIndex(-1);
                }
            } else {
                // A reused list keeps its checks, and add-recipients is offered only while at
                // least one contact is checked.
                if (listView.getSelectedIndices().length > 0) {
                    listView.addCommand2(Commands.addRecipients);
                } else {
                    listView.removeCommand2(Commands.addRecipients);
                }
            }
            
            // The list always sits in slot 3; the focused contact is then re-read and its call,
            // text and compose commands updated.
            replaceElement(3, listView);
            updateSelection();
            updateCommands(selectedContact);
        }
        
        // Whenever results are shown, or on return from details or places, focus goes to slot 3
        // and the saved list focus is restored.
        if ((SEARCH_RESULTS == mode && listView != null) || CONTACT_DETAILS == previousMode ||
                PLACES_LIST == previousMode) {
            selectById(3);
            listView.setFocusIndex(savedFocus);
        }
        // Listen for commands on this screen
        setCommandListener(this);
        ((Canvas)destination).repaint();
        System.gc();
    }
    
    private void buildDetailView() {
        // Saves the mode and results-list focus for back, clears commands and dialogs, then fills
        // slots from 0 upward with names, the extra name, each email and each phone.
        previousMode = mode;
        mode = CONTACT_DETAILS;
        savedFocus = listView.getFocusIndex();
        handleSelect();
        clearCommands();
        CommandCanvas.clearDialogs();
        addCommand(Commands.back);
        int i = 0;
        int width = getElementWidth(true);
        Contact2 contact = selectedContact;
        setTitle(getContactTitle(contact));
        
        // Names
        ObjectList2 names = contact.getTable(1);
        IntObjectMap curName = null;
        // The structured name sits at index 1 of table 1; its string 0 is shown as the family name
        // and string 1 as the given name.
        if (names != null && names.size() > 1) {
            curName = (IntObjectMap)names.get(1);
        }
        if (curName != null) {
            MessageItem element = new MessageItem(
                width, Strings.familyNameLabel, 
            curName.getString(0, ""), -1);
            element.setFocusable(true);
            int elementIndex = i++;
            replaceElement(elementIndex, element);
            element = new MessageItem(
                width, Strings.givenNameLabel,
                curName.getString(1, ""), -1);
            element.setFocusable(true);
            elementIndex = i++;
            replaceElement(elementIndex, element);
        }
        
        // Only index 1 of table 3 is shown, under the extra-name label.
        ObjectList2 emails = contact.getTable(3);
        if (emails != null) {
            MessageItem element = new MessageItem(width,
                    Strings.extraNameLabel, (String)emails.get(1), -1);
            element.setFocusable(true);
            int elementIndex = i++;
            replaceElement(elementIndex, element);
        }
        
        // Email addresses
        if (contact.containsKey(5)) {
            ObjectList2 phones = contact.getTable(5);
            String prefix = Strings.emailLabel;
            // The ++j in the body and j++ in the header together step by two, reading only odd
            // slots; e.g. size 4 reads indices 1 and 3, and blank addresses get no row.
            for (int j = 0; j < phones.size(); j++) {
                String sms = (String)phones.get(++j);
                if (sms == null || sms.trim().length() == 0) {
                    continue;
                }
                MessageItem element = new MessageItem(width,
                        prefix, sms, -1);
                element.setFocusable(true);
                // Compose is attached to email rows only when not picking for a compose screen.
                if (!(destination instanceof ComposeScreen)) {
                    element.addCommand2(Commands.compose);
                }
                int elementIndex = i++;
                replaceElement(elementIndex, element);
            }
        }
        
        // Phone numbers
        if (contact.containsKey(4)) {
            ObjectList2 phones = contact.getTable(4);
            // Each phone takes two slots, type map then number, both advanced before the blank
            // check so continue still moves to the next pair.
            for (int j = 0; j < phones.size();) {
                IntObjectMap phone = (IntObjectMap)phones.get(j++);
                TrackedSet types = phone.getTable(0);
                String number = (String)phones.get(j++);
                if (number == null || number.trim().length() == 0) {
                    continue;
                }
                // Types are checked in the order FAX, CELL, HOME, WORK, PAGER, with the generic
                // phone label as default; e.g. a number typed CELL and WORK is labelled mobile.
                String prefix = Strings.phoneLabel;
                if (types.contains("FAX")) {
                    prefix = Strings.faxLabel;
                } else if (types.contains("CELL")) {
                    prefix = Strings.mobileLabel;
                } else if (types.contains("HOME")) {
                    prefix = Strings.homeLabel;
                } else if (types.contains("WORK")) {
                    prefix = Strings.workLabel;
                } else if (types.contains("PAGER")) {
                    prefix = Strings.pagerLabel;
                }
                MessageItem element = new MessageItem(width, prefix, 
                    number, -1);
                element.setFocusable(true);
                
                // Outside compose picking, CELL numbers also get the text command and every shown
                // number gets call.
                if (!(destination instanceof ComposeScreen)) {
                    if (types.contains("CELL")) {
                        element.addCommand2(Commands.textMessage);
                    }
                    element.addCommand2(Commands.call);
                }
                int elementIndex = i++;
                replaceElement(elementIndex, element);
            }
        }
    }
    
    private void updateSelection() {
        // A focus index of -1 leaves selectedContact null; other indices are looked up in results,
        // which must stay aligned with the labels built in rebuildView.
        int index = listView.getFocusIndex();
        selectedContact = null;
        if (index > -1 && results.get(index) instanceof Contact2) {
            selectedContact = (Contact2)results.get(index);
        }
    }
    
    private void updateSelectedContacts() {
        // Indices come in the order getSelectedIndices returns; an empty array tells callers to
        // use the focused contact instead.
        int[] indices = listView.getSelectedIndices();
        // If nothing, will default to "selectedContact"
        selectedContacts = new Contact2[indices.length];
        for (int i = 0; i < selectedContacts.length; i++) {
            selectedContacts[i] = (Contact2)results.get(indices[i]);
        }
    }
    
    /**
     * Fires when user presses focus command on a FormItem
     * @param screen The screen holding the FormItem
     * @param source The FormItem activated
     * @param event Code to specify default user action
     */
    public final void handle(ElementScreen screen, FormItem source, int event) {
        // Events are ignored until a results list exists; event 6 from the search box moves list
        // focus to the first contact.
        if (listView == null) {
            return;
        }
        if (source == searchBox && event == 6 &&
                results.size() > 0) {
            lastSelected = 0;
            listView.setFocusIndex(0);
        } else if (source == listView) {
            switch (mode) {
            case SEARCH_MODE:
                switch (event) {
                case 1: {
                    // lastSelected tracks the previous focus: if focus moved to another item since
                    // it was set, only the record is updated; otherwise the default commands for
                    // the destination are added back and the record cleared to -1.
                    if (listView.getFocusIndex() != lastSelected
                            && lastSelected != -1) {
                        lastSelected = listView.getFocusIndex();
                    } else {
                        if ((destination instanceof ComposeScreen)) {
                            screen.addCommand(Commands.cancel);
                        } else {
                                screen.addCommand(Commands.info);
                                if (Config.enabled) {
                                    screen.addCommand(Commands.extraInfo);
                                }
                        }
                        lastSelected = -1;
                    }
                    break;
                }
                case 6: {
                    // Event 6 records the focused index for the comparison made on event 1.
                    lastSelected = listView.getFocusIndex();
                    break;
                }
                case 8: {
                    // In compose picking, event 8 toggles add-recipients on whether any contact is
                    // checked; otherwise it opens the focused contact's details. Both paths return
                    // before the shared update below.
                    if (destination instanceof ComposeScreen) {
                        if (listView.getSelectedIndices().length > 0) {
                            screen.addCommand(Commands.addRecipients);
                        } else {
                            screen.removeCommand(Commands.addRecipients);
                        }
                    } else {
                        updateSelection();
                        buildDetailView();
                        return;
                    }
                    return;
                }
                default: {
                    break;
                }
                }
                break;
            case SEARCH_RESULTS: {
                // Results mode handles event 8 the same way as search mode and passes other events
                // to the shared update.
                if (event == 8) {
                    if (destination instanceof ComposeScreen) {
                        if (listView.getSelectedIndices().length > 0) {
                            screen.addCommand(Commands.addRecipients);
                        } else {
                            screen.removeCommand(Commands.addRecipients);
                        }
                    } else {
                        updateSelection();
                        buildDetailView();
                        return;
                    }
                    return;
                }
                break;
            }
            }
        }
        // The focused contact is re-read for every other event, and events 1 and 6 also refresh
        // its commands.
        if (listView != null) {
            updateSelection();
            if (event == 1
                    || event == 6) {
                updateCommands(selectedContact);
            }
        }
    }
    
    private void updateCommands(Contact2 contact) {
        // Nothing changes for a null contact, a compose destination or a missing list, so compose
        // picking never shows call, text or compose.
        if (contact == null || destination instanceof ComposeScreen || listView == null) {
            return;
        }
        
        // Add Call command if there are phone numbers available.
        String phoneNum[] = null;
        // Each command is added to both the list and the screen when the contact has a matching
        // value and removed from both otherwise; e.g. a contact with only a home number gets call
        // but neither text nor compose.
        if ((phoneNum = phoneNumbers(contact, null)).length > 0) {
            listView.addCommand2(Commands.call);
            addCommand(Commands.call);
        } else {
            listView.removeCommand2(Commands.call);
            removeCommand(Commands.call);
        }
        
        // Add the mobile number command if there are mobile numbers available.
        String mobileNum[] = null;
        if ((mobileNum = phoneNumbers(contact, "CELL")).length > 0) {
            listView.addCommand2(Commands.textMessage);
            addCommand(Commands.textMessage);
        } else {
            listView.removeCommand2(Commands.textMessage);
            removeCommand(Commands.textMessage);
        }
        
        // Add compose command if there are emails available.
        if (emailAddresses(contact).length > 0) {
            listView.addCommand2(Commands.compose);
            addCommand(Commands.compose);
        } else {
            listView.removeCommand2(Commands.compose);
            removeCommand(Commands.compose);
        }
    }
    
    /**
     Formats a contact's title.
     
     @param contact The contact to fetch information from.
     
     @return The contact's title in String format.
     */
    private static String getContactTitle(Contact2 contact) {
        // Tries in order the full name at index 1 of table 0, the given and family names from
        // table 1, index 1 of table 3, then the first email; e.g. given "Ann" and family "Lee"
        // give "Ann Lee", an empty given name gives "Lee", and "" is returned when no table has a
        // value.
        String title = "";
        
        // Check if full name exists
        ObjectList2 names = contact.getTable(0);
        if (names != null && names.size() > 1 && names.get(1) != null
                && ((String)names.get(1)).trim().length() > 0) {
            title = (String)names.get(1);
            return title;
        }
        
        // Check if structured name exists
        ObjectList2 structuredName = 
            contact.getTable(1);
        if (structuredName != null && structuredName.size() > 1) {
            IntObjectMap contactName = 
                    (IntObjectMap)structuredName.get(1);
            if (contactName != null) {
                String given = contactName.getString(
                        1, "").trim();
                // The space is added only after a non-empty given name, so no leading space
                // appears when it is missing.
                title = given + (given.length() > 0 ? " " : "") 
                + contactName.getString(0, "").trim(); 
                
                if (title.trim().length() > 0) {
                    return title;
                }
            }
        }
        
        ObjectList2 emails = contact.getTable(
                3);
        if (emails != null && emails.size() > 1 && ((String)emails.get(1))
                .trim().length() > 0) {
            title = (String)emails.get(1);
            return title.trim();
        }
        
        // Fall back to the first email address
        ObjectList2 phones = contact.getTable(5);
        if (phones != null && phones.size() > 0) {
            title = (String)phones.get(1);
        }
        return title;
    }

    private void showTextBox(String title) {
        // The text box is titled with the formatted number, accepts up to 65535 characters and has
        // only OK and cancel, which commandAction handles.
        this.textBox = new TextBox(title, "", 65535, TextField.NON_PREDICTIVE);
        textBox.addCommand(Commands.ok);
        textBox.addCommand(Commands.cancel);
        textBox.setCommandListener(this);
        this.title2 = title;
        // The current displayable is saved before switching so OK or cancel can return to it;
        // title2 keeps the same title.
        returnScreen = Z7Socrates.getCurrentDisplayable();
        Z7Socrates.setCurrentDisplayable(textBox);
    }
    
    protected final void onTabChanged(int index, boolean fromClick) {
        // Passes tab changes to the superclass unchanged.
        super.onTabChanged(index, fromClick);
    }
    
}
