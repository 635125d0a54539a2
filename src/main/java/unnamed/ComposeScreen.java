/*
 * Builds the mail composition screen for new mails, replies, reply-all, forwards and reopened
 * drafts, filling its fields from a header and the stored message it refers to. The constructor
 * works out recipients, a prefixed subject and a shortened preview of the original, then
 * buildItems places elements at fixed indices (1 To, 2 Cc, 3 Bcc, 4 plain item, 5 subject, 6 body,
 * 7 preview, 8 attachments, 9 forwarded attachments), and every other method reads the fields back
 * by those same indices. Saving runs saveFields, then buildRecord, then the store; sending hands
 * the screen to a SendTask thread. The mode field starts as the reply type and is set to 4 while
 * the discard dialog is open, so onDialogCommand can tell which prompt it is answering.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ComposeScreen extends ElementScreen implements Attachable, CommandListener, ActionHandler {

    /**
     * Body text, kept in step with element 6 by saveFields and applyUpdate; empty for any new
     * draft.
     */
    String body;
    /**
     * Attachment entries shown in element 8 and passed to buildMail; refreshAttachments removes
     * entries that lack the required keys.
     */
    ObjectList headers;
    /**
     * Despite its name, holds the AttachmentSyncRecord entries built from the original mail's
     * attachments when forwarding, and stays null otherwise.
     */
    ObjectList recipients;
    /**
     * Header being edited; a replyId of -1 means there is no original mail, and a folderId of -1
     * means the header has not been stored yet.
     */
    MailHeader header;
    MailMessage message;
    MailDataStore store;
    /**
     * Chooses between saveNewMail and updateMessage in saveDraft.
     */
    boolean newDraft;
    /**
     * When set, it is given the new attachment list and has its selection cleared when attachments
     * are deleted.
     */
    FileBrowser observer = null;
    byte mode = 0;
    /**
     * At most the first 200 characters of the original body, shown read-only in element 7.
     */
    private String previewText;
    String subject;

    public ComposeScreen(MailHeader mailHeader, MailDataStore dataStore) {

        // The displayable that is current when the screen is created is handed to the base screen.
        super(Z7Socrates.getCurrentDisplayable());

        this.store = dataStore;
        this.headers = new ObjectList();
        this.recipients = null;

        if (mailHeader != null) {
            this.header = mailHeader;
            // A message is created from the header up front; for a draft that is already stored it
            // is replaced with the stored copy further down.
            this.message = MailDataStore.createMailFromHeader(header);

            Hashtable replacements = new Hashtable();
            replacements.put("{0}", this.header.subject != null ? this.header.subject : "");
            replacements.put("{1}", this.header.toAddress != null ? this.header.toAddress : "");
            replacements.put("{2}", AddressFormatter.formatItemDate(this.header) != null ? AddressFormatter.formatItemDate(this.header) : "");
            MailMessage originalMessage = null;
            String originalSubject = "";
            String originalBody = "";
            // Only a reply or forward has an original; its header is looked up first, and the
            // message is then loaded by that header's mail id and folder id.
            if (this.header.replyId != -1) {
                MailHeader originalMailHeader = this.store.getHeaderById(this.header.replyId);
                originalMessage = this.store.getMailFromFolder(originalMailHeader.mailId, originalMailHeader.folderId);

                if ((originalMessage != null) && (originalMessage.getBody() != null)) {
                    originalBody = originalMessage.getBody();
                }

                if ((originalMessage != null) && (originalMessage.getSubject() != null)) {
                    originalSubject = originalMessage.getSubject();
                }

                // Example: a 350-character body keeps characters 0–199, followed by a blank line
                // and the truncation notice; a 150-character body is shown whole.
                if (originalBody.length() > 200) {
                    previewText = originalBody.substring(0, 200);
                    previewText = previewText + "\n\n" + Strings.messageTruncated;
                } else {
                    previewText = originalBody;
                }
            }

            // A header that has not been stored yet goes into folder 4 and is marked as a new
            // draft, so the first save goes through saveNewMail.
            if (this.header.folderId == -1) {
                this.header.folderId = 4;
                newDraft = true;

                String prefix = "";

                // Reply (2) and reply-all (5) put every recipient of the original into To; if the
                // original has no recipients, its sender is used instead.
                if (((this.header.replyType == 2) || (this.header.replyType == 5)) && (originalMessage != null)) {
                    int countRecipients = originalMessage.getRecipientCount();

                    if (countRecipients > 0) {
                        for (int i = 0; i < countRecipients; i++) {
                            message.setRecipientOfType(0, originalMessage.getRecipient(i));
                        }
                    } else {
                        // No recipients: reply to the sender
                        message.setRecipientOfType(0, originalMessage.getSender());
                    }

                    // On reply-all also copy the other To and Cc recipients
                    if (this.header.replyType == 5) {
                        // Both counts are read before the loops, so the recipients added to the
                        // new message do not change them.
                        int countTo = originalMessage.getRecipientCountOfType(0);
                        int countCc = originalMessage.getRecipientCountOfType(1);

                        for (int i = 0; i < countTo; i++) {
                            // Skip the user's own address and the sender
                            if (!((originalMessage.getRecipientOfType(0, i).getAddress().equals(store.getAccount().emailAddress)) ||
                                    (originalMessage.getSender().getAddress().equals(originalMessage.getRecipientOfType(0, i).getAddress())))) {
                                message.setRecipientOfType(0, originalMessage.getRecipientOfType(0, i));
                            }
                        }

                        for (int i = 0; i < countCc; i++) {
                            // Skip the sender
                            if (!((originalMessage.getSender().getAddress().equals(originalMessage.getRecipientOfType(1, i).getAddress())))) {
                                message.setRecipientOfType(1, originalMessage.getRecipientOfType(1, i));
                            }
                        }
                    }
                    setSubTitle(Strings.subtitleReply);
                    prefix = Strings.prefixReply + " ";
                } else if (this.header.replyType == 3) {
                    setSubTitle(Strings.subtitleForward);
                    prefix = Strings.prefixForward + " ";
                    this.header.toAddress = "";
                } else {
                    // A plain compose keeps the header's own subject, and its prefix stays empty.
                    this.message.setSubject(this.header.subject);
                }

                // The prefix check ignores case: with prefix "Re: ", "RE: Lunch" is kept as it is
                // and "Lunch" becomes "Re: Lunch". With an empty prefix startsWith is always true,
                // so the original subject is copied unchanged.
                if (originalMessage != null) {
                    if (!originalSubject.toLowerCase().startsWith(prefix.toLowerCase())) {
                        this.header.subject = prefix + originalSubject;
                        this.message.setSubject(prefix + originalSubject);
                    } else {
                        this.header.subject = originalSubject;
                        this.message.setSubject(originalSubject);
                    }
                }

                // A new reply starts with an empty body; the original text is shown only in the
                // preview element.
                this.body = "";
            } else {
                this.newDraft = false;
                // A stored draft is reloaded from its folder, and its body and attachment list
                // become the starting field contents.
                this.message = this.store.getMailFromFolder(this.header.mailId, this.header.folderId);
                this.body = this.message.getBody();

                if (((this.header.replyType == 2) || (this.header.replyType == 5))) {
                    setSubTitle(Strings.subtitleReply);
                } else if (this.header.replyType == 3) {
                    setSubTitle(Strings.subtitleForward);
                } else {
                    setSubTitle(this.store.getAccount().getMenuLabel("commandCompose"));
                }

                this.headers = this.message.getAttachments();
            }
        } else {
            // With no header at all, a blank draft header for folder 4 is created.
            this.newDraft = true;
            this.header = new MailHeader((short) 4);
            this.body = "";
            setSubTitle(this.store.getAccount().getMenuLabel("commandCompose"));
        }

        Account account = this.store.getAccount();

        // A user name longer than 5 characters becomes the title. Otherwise the part of the
        // display name before '@' is joined to "@" plus the account name, each ellipsized to half
        // of the width left after 38 pixels; for example, a width of 240 gives 101 pixels each.
        if ((account.userName != null) && (account.userName.length() > 5)) {
            setTitle(account.userName);
        } else {
            String hostId = account.accountName;

            final int slotWidth = ((getWidth() - 22) - 16) / 2;
            // If '@' is missing or is the first character, the whole display name is used.
            String first = account.displayName.substring(0, (account.displayName.indexOf('@') > 0) ? account.displayName.indexOf('@') : account.displayName.length());
            String one = UiUtils.ellipsize(first, slotWidth, CommandCanvas.boldFont);
            String two = UiUtils.ellipsize("@" + hostId, slotWidth, CommandCanvas.boldFont);
            setTitle(one + two);
        }

        int serviceId = ResourceTable.getIconId(this.store.getAccount().localeTag);

        // Only the generic icon carries the account's lastError in its upper 16 bits; for example,
        // icon 7 with lastError 1 becomes 65543.
        if (serviceId == ResourceTable.getIconId("generic_isp.png")) {
            if (account.lastError == 0) {
                UiUtils.assignFreeSlot(CoreClient.getDatabase().getSlots(), account);
            }

            // Shift the status into the upper bits of the icon id
            serviceId |= account.lastError << 16;
        }

        setTitleIcon(serviceId);

        // saveFields later copies mode back into header.replyType, so it has to start out equal to
        // the reply type.
        this.mode = this.header.replyType;
        buildItems();
        // The Bcc command is added after buildItems and removed again by showRecipientField once
        // the Bcc field exists.
        addCommand(Commands.addBcc);
        setCommandListener(this);
    }

    private boolean hasContent() {
        // Elements 1, 2, 5 and 6 are always created by buildItems; element 3 may be null because
        // the Bcc field exists only when it has recipients or was added. True if any of To,
        // subject, Cc, Bcc or body has text.
        boolean hasContent = (this.getElementAt(1).label.length() > 0)
                || (this.getElementAt(5).label.length() > 0)
                || (this.getElementAt(2).label.length() > 0)
                || ((this.getElementAt(3) != null) && (this.getElementAt(3).label.length() > 0))
                || (this.getElementAt(6).label.length() > 0);

        // With rich compose, a non-empty attachment element 8 also counts as content.
        if (Flags.flags[15] && Config.richCompose) {
            return hasContent ? hasContent : (this.getElementAt(8).label.length() > 0);
        }
        return hasContent;
    }

    /**
     * index is the element position and index2 the recipient type (0 To, 1 Cc, 2 Bcc); each
     * non-empty address is followed by ';', giving for example "a@x;b@y;".
     */
    private void buildField(int index, int index2, String recipientText) {
        StringBuffer recipients = new StringBuffer();
        EditableElement elem = null;
        int width = getElementWidth(true);

        if (message != null) {
            // Collect the recipients of this type
            int count = message.getRecipientCountOfType(index2);

            for (int i = 0; i < count; i++) {
                String recipient = message.getRecipientOfType(index2, i).getAddress();

                if (recipient.length() > 0) {
                    recipients.append(recipient).append(';');
                }
            }
        }

        // The Bcc field (index 3) is built only when it has recipients; otherwise null is placed
        // at index 3, which is why other methods null-check element 3.
        if ((index != 3) || (recipients.length() > 0)) {
            elem = new EditableElement(width, recipientText, recipients.toString(),
                    2,
                    524288, -5, true);

            if (!Config.fullKeyboard) {
                elem.setInputMode("MIDP_LOWERCASE_LATIN");
            }

            elem.addCommand2(Commands.addContacts);
            elem.addCommand2(Commands.addBcc);
        }

        replaceElement(index, elem);
    }

    private void buildItems() {
        buildField(1, 0, Strings.labelTo);
        buildField(2, 1, Strings.labelCc);
        buildField(3, 2, Strings.labelBcc);
        Vector recipients = null;
        MailHeader refHeader = null;
        int width = getElementWidth(true);
        // The subject comes from the message when there is one, and otherwise from the header's
        // subject after trimming.
        EditableElement elem = new EditableElement(width, Strings.labelSubject, (this.message != null) ? this.message.getSubject() : header.subject.trim(),
                2, 524288, -5, true);
        elem.addCommand2(Commands.quickReplies);
        replaceElement(5, elem);
        replaceElement(4, new FormItem(width));
        elem = new EditableElement(width, Strings.labelBody, this.body,
                4,
                524288,
                -5, true);
        elem.addCommand2(Commands.quickReplies);
        replaceElement(6, elem);

        // The preview element is added only for a reply or forward, matching the place where
        // previewText is set.
        if (this.header.replyId != -1) {
            elem = new EditableElement(width, Strings.labelPreview, previewText,
                    4,
                    524288,
                    -5, true);
            elem.setUseVirtualKeypad(true);
            replaceElement(7, elem);
        }

        // The attachment element's listener is this screen, so selecting it reaches handle.
        if (Flags.flags[15] && Config.richCompose) {
            elem = new EditableElement(width, Strings.labelAttachments, "",
                    1,
                    0,
                    -1,
                    true);
            elem.setListener(this);
            replaceElement(8, elem);
            refreshAttachments();
        }

        // When forwarding, each attachment of the original is wrapped in an AttachmentSyncRecord
        // and listed by file name in a ChoiceList at index 9, with every entry preselected.
        if (this.mode == 3) {
            recipients = null;

            // Fetch the attachments of the original mail
            refHeader = store.getHeaderById(this.header.replyId);

            if (refHeader.hasAttachments) {
                recipients = store.getMailFromFolder(refHeader.mailId, refHeader.folderId).getAttachments();
            }

            if (recipients != null) {
                this.recipients = new ObjectList();
                String[] recipientsAdresses = new String[recipients.size()];

                for (int i = 0; i < recipients.size(); i++) {
                    AttachmentSyncRecord recipient = new AttachmentSyncRecord((IntObjectMap) recipients.elementAt(i));
                    this.recipients.add(recipient);
                    recipientsAdresses[i] = recipient.getFileName();
                }

                boolean[] selected = new boolean[recipientsAdresses.length];
                for (int i = 0; i < selected.length; i++) {
                    selected[i] = true;
                }

                ChoiceList select = new ChoiceList(Strings.labelAttachmentList, recipientsAdresses, selected, width, 2);

                select.setListener(this);
                replaceElement(9, select);
            }
        }

        // Replies put focus on the body (6) and forwards on the To field (1).
        if ((this.header.replyType == 2) || (this.header.replyType == 5)) {
            selectById(6);
        } else if (this.header.replyType == 3) {
            selectById(1);
        }

        addCommand(Commands.back);
    }

    @Override
    protected final void showNotify() {
        // The commands are re-evaluated each time the screen is shown, for example after returning
        // from the contact list. Send needs at least one of To, Cc or Bcc to have text.
        super.showNotify();

        if ((this.getElementAt(1).label.length() > 0)
                || (this.getElementAt(2).label.length() > 0)
                || ((getElementAt(3) != null) && (this.getElementAt(3).label.length() > 0))) {
            addCommand(Commands.sendMail);
        } else {
            removeCommand(Commands.sendMail);
        }

        if (hasContent()) {
            addCommand(Commands.commandSaveDraft);
        } else {
            removeCommand(Commands.commandSaveDraft);
        }
    }

    /**
     * Has no effect unless rich compose is enabled; otherwise it replaces the attachment list,
     * redraws it and passes the list to the observer.
     */
    public final void setHeaders(ObjectList list) {
        if (Flags.flags[15] && Config.richCompose) {
            this.headers = list;
            this.refreshAttachments();

            if (this.observer != null) {
                this.observer.setCallback(this.headers);
            }
        }
    }

    /**
     * Shows the names of the attached files
     */
    private void refreshAttachments() {
        IntObjectMap file;
        EditableElement attachments = (EditableElement) getElementAt(8);
        StringBuffer selection = new StringBuffer();

        // The loop runs backwards so that removeElementAt does not shift entries that have not
        // been visited yet; each kept entry shows the part of its path after the last '/', one per
        // line.
        for (int i = this.headers.size() - 1; i >= 0; i--) {
            file = (IntObjectMap) this.headers.elementAt(i);

            // drop entries without a local path
            String path = file.getString(1051665, null);
            if (file.containsKey(1051705) && (path != null)) {
                selection.append(path.substring(path.lastIndexOf('/') + 1));
                selection.append('\n');
            } else {
                this.headers.removeElementAt(i);
            }
        }

        // The id is the count plus one, or 2 when empty; for example, three files give id 4.
        attachments.id = this.headers.size() > 0 ? this.headers.size() + 1 : 2;
        attachments.setText(selection.toString());

        // Delete is offered only while there are entries; when the list is empty, it is removed
        // from both the element and the screen.
        if (this.headers.size() > 0) {
            attachments.addCommand2(Commands.deleteAttachments);
        } else {
            attachments.removeCommand2(Commands.deleteAttachments);
            this.removeCommand(Commands.deleteAttachments);
        }

        super.replaceElement(8, attachments);
    }

    public final void commandAction(Command command, Displayable source) {
        // Any command coming from a TextViewer just returns to this screen.
        if (source instanceof TextViewer) {
            Z7Socrates.setCurrentDisplayable(this);
            return;
        }
        // Back with content sets mode 4 and asks for confirmation, and onDialogCommand acts on the
        // answer; back without content leaves at once.
        if (command == Commands.back) {
            if (hasContent()) {
                mode = 4;
                CommandCanvas.showDialog(Strings.messageDiscard, 4, this);
            } else {
                refreshScreen();
            }
        } else if (command == Commands.addBcc) {
            showRecipientField();
            selectById(3);
        } else if (command == Commands.commandSaveDraft) {
            if (saveDraft()) {
                CommandCanvas.showWarningDialog(Strings.messageSaved);
                refreshScreen();
            }
        } else if (command == Commands.sendMail) {
            Account account = this.store.getAccount();

            // Unless accountStatus is 4, a sending dialog with no commands is pushed and SendTask
            // runs on its own thread. In status 4 the screen is left, the draft is saved, and a
            // confirmation naming the account is shown.
            if (account.accountStatus != 4) {
                InfoDialog info = new InfoDialog(Strings.titleSending, 256);
                info.setCommands((Command) null, (Command) null);
                CommandCanvas.pushDialog(info);
                SendTask sendTask = new SendTask(this);
                DateUtil.startThread(sendTask);
            } else {
                refreshScreen();
                String[] parameters = new String[]{account.accountName};
                if (saveDraft()) {
                    CommandCanvas.showWarningDialog(Strings.messageSaved);
                }
                CommandCanvas.showObjectDialog(StringUtils.format(Strings.messageConfirm, parameters), account.accountId, null);
            }
        } else if (command == Commands.addContacts) {
            Z7Socrates.setCurrentDisplayable(ItemList.open(this));
        } else if (command == Commands.quickReplies) {
            PresetMessageManager presetScreen = new PresetMessageManager(this);
            presetScreen.showPresetList();
        } else {
            // Deleting attachments clears the list, the observer's selection and, if nothing else
            // is filled in, the save command.
            if (Flags.flags[15] && Config.richCompose && (command == Commands.deleteAttachments)) {
                this.headers.clear();
                this.refreshAttachments();

                if (this.observer != null) {
                    this.observer.clearSelection();
                }
                if (!hasContent()) {
                    removeCommand(Commands.commandSaveDraft);
                }
            }
        }
    }

    public final void appendRecipients(String[] recipients) {
        // The selected element must be an EditableElement, or the cast fails.
        EditableElement elem = (EditableElement) getSelectedElement();
        appendToField(recipients, elem);
    }

    public final void appendRecipientsTo(String[] recipients, int type) {
        EditableElement elem = (EditableElement) getElementAt(type);
        appendToField(recipients, elem);
    }

    /**
     * Example: label "a@x" with ["b@y"] becomes "a@x;b@y;", while "a@x;" gets no extra ';' before
     * the new entry.
     */
    private static void appendToField(String[] toAdd, EditableElement field) {
        // Do we need a separator?
        StringBuffer recipients = new StringBuffer();
        recipients.append(field.label);

        if ((field.label.length() > 0) && !field.label.endsWith(";")) {
            recipients.append(';');
        }

        // Add the recipients to the field
        for (int i = 0; i < toAdd.length; i++) {
            recipients.append(toAdd[i]).append(';');
        }

        field.setText(recipients.toString());
    }

    /**
     * Replaces whatever element 3 held with an empty Bcc field, then removes the Bcc command from
     * every element and from the screen, so the field cannot be added twice.
     */
    private void showRecipientField() {
        // Add the Bcc field
        int width = getElementWidth(true);
        EditableElement elem = new EditableElement(width, Strings.labelBcc, "",
                2,
                524288, -5, true);
        elem.addCommand2(Commands.addContacts);

        if (!Config.fullKeyboard) {
            elem.setInputMode("MIDP_LOWERCASE_LATIN");
        }

        replaceElement(3, elem);

        for (int i = 0; i < super.elements.size(); i++) {
            FormItem item = (FormItem) super.elements.valueAt(i);
            item.removeCommand2(Commands.addBcc);
        }

        removeCommand(Commands.addBcc);
    }

    /**
     * Keys 1 to 3 append recipients to To, Cc and Bcc, with key 3 creating the Bcc field first.
     * Key 4 replaces the subject, key 5 replaces the body, and key 6 replaces the attachment list.
     */
    public final void applyUpdate(IntObjectMap update) {
        if (update.containsKey(1)) {
            appendRecipientsTo((String[]) update.get2(1), 1);
        }

        if (update.containsKey(2)) {
            appendRecipientsTo((String[]) update.get2(2), 2);
        }

        if (update.containsKey(3)) {
            showRecipientField();
            appendRecipientsTo((String[]) update.get2(3), 3);
        }

        if (update.containsKey(4)) {
            String subject = (String) update.get2(4);
            ((EditableElement) getElementAt(5)).setText(subject);
        }

        if (update.containsKey(5)) {
            String body = (String) update.get2(5);
            this.body = body;
            ((EditableElement) getElementAt(6)).setText(body);
        }

        if (update.containsKey(6)) {
            ObjectList files = (ObjectList) update.get2(6);
            setHeaders(files);
        }
    }

    /**
     * Returns to the screen reported by getDisplayable, first rebinding the contact list to its
     * saved previous screen when there is one.
     */
    void refreshScreen() {
        Displayable refScreen = null;
        // If the contact selector was active before restore it
        ItemList contactSelect = ItemList.fromDisplayable(refScreen = this.getDisplayable());
        if (contactSelect != null && ItemList.previousScreen != null) {
            ItemList.bindTo(ItemList.previousScreen);
            ItemList.previousScreen = null;
        }

        // If the email folder is shown and there are several accounts,
        // switch to the tab of the sender account
        if (refScreen instanceof TabCanvas) {
            TabCanvas card = (TabCanvas) refScreen;
            if (card.getCurrentTab() instanceof EmailFolderView) {
                AccountList accounts = CoreClient.getStore();
                if (accounts.accounts.size() > 1) {
                    Account account = this.store.getAccount();
                    card.selectTabById(account.accountId);
                }
            }
        }

        Z7Socrates.setCurrentDisplayable(refScreen);
    }

    public final void onDialogCommand(Command command, InfoDialog alertBox) {
        // On the attach-failure dialog, the primary command retries on a PhotoDirLoader thread and
        // any other command leaves the screen.
        if ((alertBox.type == 4096) && alertBox.title.equals(Strings.attachFailedMessage)) {
            CommandCanvas.removeDialog(alertBox);

            if (command == alertBox.primaryCommand) {
                PhotoDirLoader request = new PhotoDirLoader(this);
                DateUtil.startThread(request);
            } else {
                refreshScreen();
            }
            return;
        }

        // Primary command: mode 1 deletes this header's mail, and mode 4 with the box checked
        // marks the dialog as seen; mode is then reset and the screen is left. Any other command
        // stays here and restores mode from the reply type.
        if (command == alertBox.primaryCommand) {
            if (this.mode == 1) {
                this.store.deleteMail(this.header);
            } else if ((this.mode == 4) && (alertBox.isChecked())) {
                alertBox.markSeen();
            }

            CommandCanvas.removeDialog(alertBox);
            this.mode = 0;
            refreshScreen();
        } else {
            CommandCanvas.removeDialog(alertBox);
            this.mode = this.header.replyType;
        }
    }

    /**
     * Listener of the attachment element: with rich compose, it runs a MailSyncTask for the item
     * and id on a new thread.
     */
    public final void handle(ElementScreen screen, FormItem item, int id) {
        if (Flags.flags[15] && Config.richCompose) {
            MailSyncTask task = new MailSyncTask(this, item, id);
            DateUtil.startThread(task);
        }
    }

    /**
     * Depends on saveFields having updated header and body first. The Bcc text is null when that
     * field does not exist.
     */
    public final void buildRecord() {
        Account account = this.store.getAccount();
        String signature = (String) account.serviceHandler.getString((short) 256, 0, -3);

        this.message = MailDataStore.buildMail(this.header,
                this.body,
                this.store.getAccount().emailAddress,
                fieldText(1),
                fieldText(2),
                fieldText(3),
                signature,
                this.headers);

        // Only a reply or forward whose header state is 1 is linked to the original's sync index,
        // with action 3 for a forward and 1 otherwise.
        if ((this.header.replyId != -1) && (this.header.state == 1)) {
            MailHeader refHeader = this.store.getHeaderById(this.header.replyId);
            PendingChange refChange = this.store.getSyncItem(refHeader);
            this.message.setOriginalMsgId(refChange.getIndex());
            this.message.setOriginalMsgAction((this.header.replyType == 3) ? 3 : 1);
        }
    }

    private String fieldText(int fieldIndex) {
        FormItem item = getElementAt(fieldIndex);

        if (item == null) {
            return null;
        }

        return item.label;
    }

    /**
     * The To address and subject are copied only into the header; Cc and Bcc are read directly
     * from the fields by buildRecord.
     */
    public final void saveFields() {
        this.header.toAddress = ((EditableElement) getElementAt(1)).label;
        this.header.subject = ((EditableElement) getElementAt(5)).label;
        this.header.hasAttachments = (this.headers.size() != 0);
        this.body = getElementAt(6).label;
        this.header.replyType = this.mode;
    }

    /**
     * Performs save
     *
     * @return true if message successfully saved
     */
    private boolean saveDraft() {
        Log.debug("Saving mail ");
        saveFields();
        boolean ok;

        // A new draft goes through saveNewMail. An existing one is reloaded, rebuilt and written
        // through its sync item, and either path returns false after logging when the store
        // refuses.
        if (this.newDraft) {
            this.header.folderId = 4;
            buildRecord();
            ok = this.store.saveNewMail(this.header, this.message);

            if (!ok) {
                Log.error("Drafts RecordStore full");
                return false;
            }

        } else {
            PendingChange syncItem;

            this.message = this.store.getMailFromFolder(this.header.mailId, this.header.folderId);
            buildRecord();
            syncItem = this.store.getSyncItem(this.header);
            ok = this.store.updateMessage(syncItem, this.header, this.message);

            if (!ok) {
                Log.error("[" + this.header.folderId + "] RecordStore full");
                return false;
            }
        }

        return true;
    }

    /**
     * Looks up a contact for every To, Cc and Bcc recipient, in that order, and adds each result
     * to ContactSelection.
     */
    static void cleanupMessage(MailMessage message) {
        int numTo = message.getRecipientCountOfType(0);
        for (int i = 0; i < numTo; i++) {
            MailAddressProps recp = message.getRecipientOfType(0, i);
            Contact2 c = ContactSelection.lookup(recp);
            ContactSelection.add(c);
        }

        int numCc = message.getRecipientCountOfType(1);
        for (int i = 0; i < numCc; i++) {
            MailAddressProps recp = message.getRecipientOfType(1, i);
            Contact2 c = ContactSelection.lookup(recp);
            ContactSelection.add(c);
        }

        int numBcc = message.getRecipientCountOfType(2);
        for (int i = 0; i < numBcc; i++) {
            MailAddressProps recp = message.getRecipientOfType(2, i);
            Contact2 c = ContactSelection.lookup(recp);
            ContactSelection.add(c);
        }
    }

    /**
     * Checks if specified field has valid address list
     *
     * @param fieldIndex index of the field
     * @return true if field is valid
     */
    boolean isFieldValid(int fieldIndex) {
        // A missing or empty field counts as valid; otherwise the text must pass MailDataStore's
        // address-list check.
        FormItem item = getElementAt(fieldIndex);
        if ((item == null) || (item.label == null) || (item.label.length() <= 0)) {
            return true;
        } else {
            return MailDataStore.isValidAddressList(item.label);
        }
    }
}
