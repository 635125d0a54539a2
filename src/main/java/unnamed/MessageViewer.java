/*
 * Shows one stored mail message on a canvas: a block of header rows (date, sender in folder 1, To,
 * Cc, attachment count, subject) above the wrapped body text, with commands for message
 * navigation, replies, deletion, read state, contacts and meeting responses. open loads the
 * message and sets the title and commands. paintContent draws the header only while m_firstRow
 * points inside it, and handleKey moves that row and acts on it. A body held only in part grows in
 * 5120-byte chunks: loadNextChunk submits a download and taskFinished decodes the bytes, saves
 * them and appends them. Attachments are listed in a menu screen and saved to a file or to memory
 * through openAttachment and startDownload, while onDialogCommand and onEvent drive the overwrite
 * prompts, progress and cancel, using the inherited pendingKeys field as the state between
 * prompts.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Listens to its own commands, to those of the attachment menu and to the dialogs it opens with
 * itself as listener; the task and result callbacks it implements deliver body chunks to
 * taskFinished and attachment progress to onEvent.
 */
public final class MessageViewer extends TextViewer implements ResultCallback, Attachable, ChangeListener, CommandListener {
    /**
     * Line offset added to the header block when it is drawn; handleKey's down branch makes it
     * negative once the selected row would pass the last visible line, so the rows above move off
     * the top.
     */
    private int m_scrollerOfHeaderFields = 0;
    /**
     * How many lines of font height plus 2 fit in the content area; -1 until updateTopDialog or
     * paintContent computes it while the header is shown.
     */
    private int m_visibleLinesOfHeaderFields = -1;
    // first row shown (header rows come first), number of header rows, last body row shown
    private int m_firstRow;
    private int m_headerFields;
    private int m_lastVisibleRow;

    Account account;
    MailHeader header;
    MailMessage message;
    /**
     * Bytes of body held when open ran, counted as two per char; chunk offsets start from here.
     */
    private int estimatedSize;
    /**
     * Total body size from the body's sync state; it stays 0 when the message has no body info, so
     * the more-text hint and the truncation note then never appear.
     */
    private int fullSize;
    /**
     * Index of the subject row, the last header row.
     */
    private int lastLine;
    /**
     * Screen that was current when open finished; back, done and cancel return to it, and so does
     * a confirmed delete.
     */
    Displayable previousScreen;
    private ObjectList attachments;
    private ElementScreen attachmentMenu;
    /**
     * Attachment save in progress, or null for none; its identity ties the progress dialog to the
     * cancel branch of onDialogCommand.
     */
    private DownloadTask download;
    private String[] attachmentNames;
    private FileBrowser folderBrowser;
    private AttachmentSyncRecord currentAttachment;
    /**
     * Target folder as a file URL ending in '/', or empty for an in-memory download.
     */
    private String saveDirectory;
    private String saveFileName;
    /**
     * Body chunks fetched since open; together with estimatedSize it gives the byte offset of the
     * next chunk.
     */
    private int chunkCount;
    /**
     * Built in open with the account's own label, so commandAction compares against this field
     * rather than a shared Commands constant.
     */
    private Command markUnreadCommand;

    public MessageViewer() {
        super(true);
    }

    private int contentHeight() {
        return getContentHeight();
    }

    /**
     * While a header row is selected, the visible header line count is refreshed before the
     * inherited layout runs; if the header no longer fits, the selection and the scroll offset are
     * reset to the first row.
     */
    public final void updateTopDialog() {
    	if (this.m_firstRow < this.m_headerFields) {
    		// Line height is font height plus 2, as in paintContent; for example, a 180-pixel area
    		// with a 16-pixel font gives 180 / 18 = 10 lines.
    		this.m_visibleLinesOfHeaderFields = contentHeight() / (this.font.getHeight() + 2);
    		Log.info("MV layout update m_visibleLinesOfHeaderFields:" + this.m_visibleLinesOfHeaderFields);
    		
    		if (this.m_visibleLinesOfHeaderFields < this.m_headerFields) {
    			this.m_firstRow = 0;
    			this.m_scrollerOfHeaderFields = 0;
    		}
    	}
    	super.updateTopDialog();
    }

    public final boolean open(MailHeader header, Account account) {
        // The header count is not known yet here, so the last visible row comes from the inherited
        // visibleLines.
        this.m_lastVisibleRow = this.visibleLines - 1;
        this.header = header;
        this.account = account;
        // If the mail store cannot find the message, open returns false before any text, title or
        // command is set.
        this.message = account.getDataStore().getMailStore().getMessage(this.header.mailId, this.header.folderId);
        if (this.message == null) {
            Log.error("Mail not available for MessageViewer");
            return false;
        }
        String body;
        if ((body = this.message.getBody()) == null) {
            body = "";
        }
        if (this.message.hasBodyInfo()) {
            PartialSyncState syncState = this.message.getBodyInfo();
            // Body length in chars times two estimates the bytes already held. For example, 3000
            // chars give 6000, and a full size of 20000 (logged as 20000 / 5120 = 3 chunks) then
            // appends the more-text hint.
            this.estimatedSize = body.length() << 1;
            this.fullSize = syncState.getFullSize();
            Log.debug(
		"Message added. " + "Full size:" + this.fullSize + " " + "estimated " + "chunks #" + (this.fullSize / 5120)
	    );
            if (this.fullSize > this.estimatedSize) {
                body = body + "\n" + Strings.moreTextHint;
            }
        }

        // If setTextInteractive fails, open returns false before the commands or the listener are
        // set.
        if (!setTextInteractive(body, true)) {
            return false;
        }

        this.markUnreadCommand = new Command(account.getMenuLabel("commandMarkUnread"), 1, 8);

        String postfix = account.accountName;
        // Each half of the title gets half the width left after 22 and 16 pixels; for example, a
        // width of 240 gives (240 - 38) / 2 = 101 pixels.
        int availableWidth = (getWidth() - 
							  22 -
							  16) / 2;

            int maxWidth = availableWidth;
            // A user name longer than five chars becomes the whole title. Otherwise the display
            // name up to '@' (the whole name when '@' is absent or first) is joined to '@' plus
            // the account name, each part ellipsized to the half width.
            if (account.userName != null && account.userName.length() > 5) {
                this.setTitle(account.userName);
            } else {
                String prefix = account.displayName.substring(0, account.displayName.indexOf('@') > 0 ? account.displayName.indexOf('@'):account.displayName.length());

                prefix = UiUtils.ellipsize(prefix, maxWidth, this.font);

                postfix = UiUtils.ellipsize("@" + postfix, maxWidth, this.font);
                setTitle(prefix + postfix);
            }

            // The title icon is set only if this account object is found, by identity, in the
            // database's account list.
            ObjectList2 accounts = CoreClient.getDatabase().getAccounts();
            for(int i = 0; i < accounts.size(); i++) {
                if(accounts.get(i) != account) {
                    continue;
                }

                int icon = ResourceTable.getIconId(account.localeTag);

                // the generic icon carries an extra per-account value in its upper bits
                if (icon == ResourceTable.getIconId("generic_isp.png")) { 
                    // assignFreeSlot is called first when lastError is zero; lastError is then
                    // or-ed into the icon id above bit 15.
                    if (account.lastError == 0) {
                        UiUtils.assignFreeSlot(
                            CoreClient.getDatabase().getAccounts(), account);
                    }
                    icon |= account.lastError << 16;
                }
                setTitleIcon(icon);
                break;
            }
        // setting commands 

        
        EmailFolderView folderView = 
            (EmailFolderView) SdccApplication.getInstance().folderViews.getFolder(account.accountId);

        // Next and previous are added in either case, disabled when the folder view has no such
        // neighbouring message.
        if (folderView.hasNextMessage()) {
            addCommand(Commands.nextMessage);
        } else {
            addDisabledCommand(Commands.nextMessage);
        }
        if (folderView.hasPreviousMessage()) {
            addCommand(Commands.previousMessage);
        } else {
            this.addDisabledCommand(Commands.previousMessage);

        }
        // Folder 2 gets no reply, forward, delete, read-state or add-to-contacts commands; back or
        // done is added in every folder.
        if (header.folderId != 2) {
            this.addCommand(Commands.reply);
            this.addCommand(Commands.replyAll);
            this.addCommand(Commands.forward);
            this.addCommand(Commands.delete);
        }
        this.addCommand(Config.useDoneCommand ? Commands.done : Commands.back);
        if (header.folderId != 2) {
            this.addCommand(header.unread ?
                            Commands.markRead :
                            markUnreadCommand);
            this.addCommand(Commands.addToContacts);
        }
        // Meeting responses are considered only for folder 1 on calendar-enabled accounts whose
        // message holds calendar data, and the first exception is read in place of the main event
        // when one exists.
        if (header.folderId == 1 && account.isCalendarEnabled() && message.containsKey(1054745)) {
            CalendarEvent attr, defItem = new CalendarEvent(message.getMap(1054745));
            if ((attr = defItem.getExceptionAt(0)) == null) {
                attr = defItem;
            }
            
            // With an entry type, accept, decline and tentative require organizer data and type 0,
            // 1 or 2, while type 6 offers removal instead; with no entry type the three responses
            // are always added.
            if (attr.has(1055764)) {
                int calEntryType = attr.getInt(1055764, -1);

                AttachmentData data = MessageViewer.findAttachmentData(this.message);
                if (data != null && (calEntryType == 2 || calEntryType == 0 || calEntryType == 1)) {
                    addCommand(Commands.accept);
                    addCommand(Commands.decline);
                    addCommand(Commands.tentative);
                } else if (calEntryType == 6) {
                    addCommand(Commands.removeFromCalendar);
                }
            } else {
                addCommand(Commands.accept);
                addCommand(Commands.decline);
                addCommand(Commands.tentative);
            }
        }
        
        
        // Selection starts on the first body row, just past the header, so paintContent hides the
        // header until the user moves up into it; lastLine marks the subject row.
        m_firstRow = m_headerFields = getHeaderLineCount();
        this.lastLine = this.m_headerFields - 1;
        previousScreen = Z7Socrates.getCurrentDisplayable();

        setCommandListener(this);

        Log.trace("OPENED MESSAGE F:" + header.folderId + " ID:" + header.localId);
        return true;
    }

    protected final void paintContent(Graphics g) {
        g.setColor(0xEEFEFE);
        g.fillRect(0, 0, getWidth(), this.contentHeight());

        getWidth();
        int m = UiUtils.identity(2);
 
        int line = 2;
        scrollThumb = null;

        g.setColor(0x000000);
        int lineHeight = this.font.getHeight() + 2;
        g.setFont(this.font);
        // visibleLines is recomputed on every paint from the same line height.
        visibleLines = contentHeight() / lineHeight;
         
        // Header rows are drawn only while the selection is inside them; otherwise line stays 2
        // and the body starts at y 4.
        if (this.m_firstRow < this.m_headerFields) {
        	this.m_visibleLinesOfHeaderFields = contentHeight() / lineHeight;
        	
        	// The scroll thumb's top follows the translated origin plus the header's scroll
        	// offset.
        	int initialY = g.getTranslateY() + m_scrollerOfHeaderFields * lineHeight;
        	
        	g.setColor(0xB4B4B4);
            g.fillRect(0, (m_firstRow+m_scrollerOfHeaderFields)*lineHeight, getWidth(), lineHeight);
            g.setColor(0x000000);
        	
            // Text starts 2 pixels down and moves by the same offset so rows stay aligned with the
            // bar; each drawn row adds one line height.
            int headerOffset = 2 + m_scrollerOfHeaderFields * lineHeight;
            
        	g.drawString(AddressFormatter.formatItemDate(this.header), m, headerOffset, Graphics.TOP | Graphics.LEFT);
            headerOffset += lineHeight;
            MailAddressProps sender = null;
            sender = this.message.getSender();
            
            // The sender row is drawn only in folder 1, matching the count in getHeaderLineCount.
            if (this.header.folderId == 1) {
                // When the sender has no display name, the row shows only the label.
                g.drawString(UiUtils.ellipsize(Strings.fromLabel + ":" + (sender.getDisplayName() == null ? "" : (sender.getDisplayName() + " <" + sender.getAddress() + ">")), getWidth(), g.getFont()), m, headerOffset, Graphics.TOP | Graphics.LEFT);
                headerOffset += lineHeight;
            }

            g.drawString(UiUtils.ellipsize(Strings.toLabel + ":" + this.formatRecipients(0), getWidth(), g.getFont()), m, headerOffset, Graphics.TOP | Graphics.LEFT);
            headerOffset += lineHeight;
            g.drawString(UiUtils.ellipsize(Strings.ccLabel + ":" + this.formatRecipients(1), getWidth(), g.getFont()), m, headerOffset, Graphics.TOP | Graphics.LEFT);
            headerOffset += lineHeight;

            // Uses the singular word for exactly one attachment and the plural word otherwise.
            if (this.header.hasAttachments) {
                g.drawString(this.message.getAttachments().size() + " " + (this.message.getAttachments().size() == 1 ? Strings.attachmentSingular : Strings.attachmentPlural), m, headerOffset, Graphics.TOP | Graphics.LEFT);
                headerOffset += lineHeight;
            }

            String subj = this.message.getSubject() == null ? "" : this.message.getSubject();
            g.drawString(UiUtils.ellipsize(Strings.subjectLabel + ":" + subj, getWidth(), g.getFont()), m, headerOffset, Graphics.TOP | Graphics.LEFT);

            // The separator line lies one line height below the subject row's top, and the body
            // starts 3 pixels below the separator.
            line = headerOffset + lineHeight;
            g.drawLine(0, line, getWidth(), line);

            line++;
            
            // The thumb height covers all header rows, even when only some of them fit.
            scrollThumb = new Rectangle(0, initialY, getWidth(),
                    (lineHeight * getHeaderLineCount()));

        } 
        
        this.paintLines(g, line+2, lineHeight, this.contentHeight());
    }

    /**
     * Joins the recipients of one type (0 for To, 1 for Cc, as the labels in paintContent use
     * them) as 'Name <address>', or just '<address>' without a display name, separated by '; '.
     * For example, one named Ann and one unnamed give 'Ann <a1>; <a2>'; no recipients give an
     * empty string.
     */
    private String formatRecipients(int type) {
        StringBuffer s = new StringBuffer();
        int count = this.message.getRecipientCountOfType(type);

        for (int i = 0; i < count; ++i) {
            if (this.message.getRecipientOfType(type, i).getDisplayName() != null) {
                s.append(this.message.getRecipientOfType(type, i).getDisplayName()).append(' ');
            }

            s.append('<').append(this.message.getRecipientOfType(type, i).getAddress()).append('>');
            if (i + 1 < count) {
                s.append("; ");
            }
        }

        return s.toString();
    }

    /**
     * Builds the text for the details viewer: the date summary, the sender (folder 1 only), then
     * the To and Cc blocks, each present only when it has recipients and followed by a blank line.
     * Every Cc entry ends with '; '.
     */
    private String buildMessageText() {
        StringBuffer content = new StringBuffer();
        content.append(Strings.summaryLabel).append(": ");
        content.append(AddressFormatter.formatItemDate(this.header));
        content.append("\n\n");
        if (this.header.folderId == 1) {
            content.append(Strings.senderLabel).append(":\n");
            if (this.message.getSender().getDisplayName() != null) {
                content.append(this.message.getSender().getDisplayName());
            }

            content.append(" <").append(this.message.getSender().getAddress()).append(">");
            content.append("\n\n");
        }

        int count;
        if ((count = this.message.getRecipientCountOfType(0)) > 0) {
            content.append(Strings.toLabel).append(":\n");
            for (int i = 0; i < count; ++i) {
                if (this.message.getRecipientOfType(0, i).getDisplayName() != null) {
                    content.append(this.message.getRecipientOfType(0, i).getDisplayName()).append(" ");
                }

                content.append("<").append(this.message.getRecipientOfType(0, i).getAddress()).append(">");
                if (i + 1 < count) {
                    content.append("; ");
                }
            }

            content.append("\n\n");
        }

        if (this.message.getRecipientCountOfType(1) > 0) {
            content.append(Strings.ccLabel).append(":\n");
            count = this.message.getRecipientCountOfType(1);
            for (int i = 0; i < count; ++i) {
                if (this.message.getRecipientOfType(1, i).getDisplayName() != null) {
                    content.append(this.message.getRecipientOfType(1, i).getDisplayName()).append(" ");
                }

                content.append("<").append(this.message.getRecipientOfType(1, i).getAddress()).append(">; ");
            }
            content.append("\n\n");
        }
        return content.toString();
    }

    /**
     * Counts the rows paintContent draws: date, To, Cc and subject, plus the sender in folder 1
     * and the attachment row when present. For example, folder 1 with attachments gives 6 and
     * another folder without attachments gives 4.
     */
    private int getHeaderLineCount() {
        int headerLineCount = 5;
        if (this.header.hasAttachments) {
            ++headerLineCount;
        }

        if (this.header.folderId != 1) {
            --headerLineCount;
        }

        return headerLineCount;
    }

    public final void commandAction(Command command, Displayable d) {
        // Leaving this screen returns to previousScreen; the same commands arriving from the
        // attachment menu or another screen using this listener bring back this viewer.
        if (command == Commands.done || command == Commands.cancel || command == Commands.back) {
            Z7Socrates.setCurrentDisplayable(d == this ? previousScreen : this);
        } else if (command == Commands.delete) {
            // pendingDelete lets onDialogCommand recognise the answer to this type-2 confirmation;
            // a refusal clears the flag.
            this.header.pendingDelete = true;
            CommandCanvas.showDialog(Strings.deleteConfirm, 2, this);
        } else if (command == Commands.nextMessage) {
            EmailFolderView folderView = 
            (EmailFolderView) SdccApplication.getInstance().folderViews.getFolder(account.accountId);
            folderView.openNextMessage();
        } else if (command == Commands.help) {
            UiUtils.showFormattedMessage("help");
        } else if (command == Commands.previousMessage) {
            EmailFolderView folderView = 
            (EmailFolderView) SdccApplication.getInstance().folderViews.getFolder(account.accountId);
            folderView.openPreviousMessage();
        } else if (command == Commands.reply || command == Commands.replyAll || command == Commands.forward) {
            // Reply, reply-all and forward work on a copy of the header with folder -1 and reply
            // types 2, 5 and 3.
            MailHeader replyHeader = new MailHeader(this.header);
            replyHeader.folderId = -1;
            if (command == Commands.reply) {
                replyHeader.replyType = 2;
            } else if (command == Commands.replyAll) {
                replyHeader.replyType = 5;
            } else {
                replyHeader.replyType = 3;
            }

            ComposeScreen compose = new ComposeScreen(replyHeader, account.getDataStore().getMailStore());

            StringBuffer bodyBuffer = new StringBuffer();
            String bodyPlain;
            if ((bodyPlain = this.message.getBody()) == null) {
                bodyPlain = "";
            }

            bodyBuffer.append(bodyPlain);
            // The truncation note is added while the bytes held, the initial estimate plus 5120
            // per fetched chunk, are still below the full size.
            if (this.fullSize > this.estimatedSize + this.chunkCount * 5120) {
                bodyBuffer.append("\r\n" + Strings.truncatedBodyNote);
            }
            bodyPlain = bodyBuffer.toString();
            compose.body = bodyPlain;
            Z7Socrates.setCurrentDisplayable(compose);
        } else if (command == Commands.addToContacts) {
            // An existing contact only gets a warning; for a new one, the added message appears
            // only when the contact manager's status is SUCCESS, and nothing is shown otherwise.
            Contact2 item = ContactSelection.toContact(this.message.getSender());
            if (CoreClient.getInstance().getContactManager().isContact(item)) {
                CommandCanvas.showWarningDialog(Strings.contactExists);
            } else if (CoreClient.getInstance().getContactManager().getStatus(item) == Result.SUCCESS) {
                CommandCanvas.showWarningDialog(Strings.contactAdded);
            }
        } else if (command == Commands.markRead || command == this.markUnreadCommand) {
            // Toggling swaps the two commands, moves the folder's unread count by one, then saves
            // both the folder and the header state.
            this.header.unread = !this.header.unread;
            Folder folder = (Folder) this.account.getDataStore().getMailStore().getFolder(false).get(this.header.folderId);
            if (this.header.unread) {
                this.removeCommand(this.markUnreadCommand);
                this.addCommand(Commands.markRead);
                folder.incrementUnread();
            } else {
                this.addCommand(this.markUnreadCommand);
                this.removeCommand(Commands.markRead);
                folder.decrementUnread();
            }

            this.account.getDataStore().getMailStore().updateFolder(folder);
            this.account.getDataStore().getMailStore().setHeaderRead(this.header);
        } else if ((command == Commands.accept || command == Commands.tentative || command == Commands.decline || command == Commands.removeFromCalendar) && this.account.isCalendarEnabled()) {
            // Accept, decline and tentative are refused when the organizer's display name equals
            // this account's user name; removal skips that check.
            AttachmentData organizer = MessageViewer.findAttachmentData(this.message);
            if (command != Commands.removeFromCalendar && organizer != null && this.account.userName.equals(organizer.getDisplayName())) {
                CommandCanvas.showWarningDialog(Strings.ownMeetingWarning);
                return;
            }
            // Each response maps to an entry type (3 accept, 5 tentative, 4 decline or remove),
            // and the request runs in an ActionRunnable on a separate thread.
            int entryType = -1;
            if (command == Commands.accept) {
                entryType = 3;
            } else if (command == Commands.tentative) {
                entryType = 5;
            } else if (command == Commands.decline || command == Commands.removeFromCalendar) {
                entryType = 4;
            }
            ActionRunnable run = new ActionRunnable(this, command, entryType);
            DateUtil.startThread(run);
        }

        FormItem display2item;
        // Runs after the chain above for every command, but acts only when the displayable is the
        // attachment menu in file-access mode and dispatchKey(1) yields a ChoiceList.
        if (Flags.flags[15] && Config.fileAccess && d == this.attachmentMenu && (display2item = this.attachmentMenu.dispatchKey(1)) instanceof ChoiceList) {
            ChoiceList choiceList = (ChoiceList) display2item;
            if (command == Commands.saveAttachment) {
                // A selected name containing '.jar' is refused when restrictJarFiles is set;
                // otherwise a folder browser with this as its callback is opened to choose where
                // to save.
                if (choiceList.getSelectedItem().indexOf(".jar") != -1 && Config.restrictJarFiles) {
                    CommandCanvas.showInfoDialog(Strings.jarNotAllowed);
                } else {
                    this.folderBrowser = new FileBrowser(1);
                    this.folderBrowser.setCallback(this);
                    this.folderBrowser.setTitle(Strings.selectFolderTitle);
                    this.folderBrowser.reload();
                }
            } else {
                if (command == Commands.open) {
                    // Open accepts audio or video that the media player can resolve, plus any text
                    // or image type, image file name or .txt name; every other attachment gets a
                    // dialog instead.
                    int attachmentIndex = choiceList.getSelectedIndex();
                    this.currentAttachment = new AttachmentSyncRecord((IntObjectMap) this.attachments.elementAt(attachmentIndex));
                    boolean openable = false;
                    String mimeType = this.currentAttachment.getContentType().toLowerCase();
                    String name = this.currentAttachment.getFileName();
                    if ((mimeType.startsWith("audio") || mimeType.startsWith("video")) && FileUtil.isMediaFile(name) && MediaPlayerScreen.resolveContentType(name.toLowerCase()) != null) {
                        openable = true;
                    }

                    if (!openable && !mimeType.startsWith("text") && !mimeType.startsWith("image") && !FileUtil.isImageFile(name) && !name.toLowerCase().endsWith(".txt")) {
                        CommandCanvas.showInfoDialog(Strings.cannotOpenAttachment);
                        return;
                    }

                    AttachmentOpener opener = new AttachmentOpener(this);
                    DateUtil.startThread(opener);
                }
            }
        }
    }

    /**
     * Does nothing without a pending download. Under the task's lock it prepares the output stream
     * and submits the chunked transfer, then shows a progress dialog tied to the task.
     */
    private void startDownload() {
        if (this.download != null) {
	    DownloadTask task = this.download;
	    OutputStream outputStream = null;

            synchronized (task) {
                // In file-access mode with a folder URL, the target file is recreated: an existing
                // file is deleted first, and an open failure ends the method with a dialog and no
                // transfer. In every other case the bytes are collected in memory.
                if (Flags.flags[15] && Config.fileAccess && (task.url != null) && (task.url.length() > 0)) {
                    try {
                        FileHandle fs = CoreClient.getInstance().openFile(task.url + task.name, 3);
                        if (fs.exists()) {
                            fs.delete();
                        }
                        fs.create();
                        task.connection = fs;

                        outputStream = task.connection.openOutputStream();
                    } catch (IOException e) {
			Log.error("AD.startD", e);
			CommandCanvas.showInfoDialog(Strings.cannotWriteFile);
			return;
                    }
                } else {
                    outputStream = new ByteArrayStream();
                }

                Account account = task.account;
                AttachmentSyncRecord cd = task.notifier;
                ItemIdentifier itemId = task.options;

                DataTransferHandler notifier = account.getNotifier();
                EventSource callback = notifier.createCallback(itemId.contentType, (byte) account.accountId, account.accountId);

                PartialSyncState bi = cd.getDataInfo();
                String fileName = cd.getFileName();

                // uid receives the item's index in the sync store of its content type, which is
                // passed along in the options.
                int[] uid = new int[1];
                account.getEntry(itemId.contentType).getSyncStore().findIndex(itemId, uid);

                IntObjectMap options = new IntObjectMap();
                // Only the part of the file name after the last '/' is sent as the name.
                options.put(1051665, fileName.substring(fileName.lastIndexOf('/') + 1));
                options.put(1051698, new Integer(bi.getFullSize()));
                options.put(1051704, new Integer(bi.getEstSize()));
                options.put(1051649, new Integer(uid[0]));

                ChunkTransfer dataTransferer = new ChunkTransfer(callback, options);
                dataTransferer.upload = itemId;

                // Passes the larger of the full and estimated sizes; the returned token is stored
                // on both the task and the transfer, where the cancel branch of onDialogCommand
                // looks it up.
                task.taskToken = dataTransferer.taskToken = TaskScheduler.submitAttachmentDownload(dataTransferer, account, outputStream, 0, (bi.getFullSize() > bi.getEstSize() ? bi.getFullSize() : bi.getEstSize()), 32768, task);
            }

            // Progress dialog type 256 carries the download as its data: onEvent writes
            // percentages into it, and its secondary command cancels the transfer.
            InfoDialog progress = new InfoDialog(Strings.downloadingTitle, 256);
            progress.setMessage("(0%)");
            progress.setData(this.download);
            progress.setListener(this);
            CommandCanvas.pushDialog(progress);

            Z7Socrates.setCurrentDisplayable(this);
        }
    }

    public final void onDialogCommand(Command command, InfoDialog alert) {
        // OK on a dialog carrying a folder view only asks for the text to be laid out again.
        if (command == Commands.ok && alert.getData() instanceof EmailFolderView) {
            this.textLayout.needsRelayout = true;
        } else if (this.download != null && alert.getData() == this.download && command == alert.secondaryCommand) {
	    DownloadTask task = this.download;

            TaskScheduler.takeTaskById(task.taskToken);
            Task connState = TaskScheduler.getTaskById(task.taskToken);
            Task connState2 = connState;

            ChunkTransfer transfer;
	    transfer = connState == null ? null : (ChunkTransfer) connState.getExtra(8);

            if (transfer != null) {
                transfer.cancelTransfer();
            }

            if (connState2 != null) {
                TaskScheduler.finishTask(connState2, Result.CANCELLED);
            }

            CommandCanvas.removeDialog(alert);
            alert.setData(null);
            this.download = null;
        } else if (command == alert.primaryCommand) {
            // pendingKeys 1 marks the file-exists prompt; confirming overwrites the file, since
            // startDownload deletes an existing one.
            if (this.pendingKeys == 1) {
                CommandCanvas.removeDialog(alert);
                this.pendingKeys = 0;
                this.startDownload();
            } else if (this.pendingKeys == 2) {
                CommandCanvas.removeDialog(alert);
                this.pendingKeys = 0;

                try {
                    this.saveFileName = FileUtil.getAvailableName(this.saveDirectory, MessageViewer.baseName(this.currentAttachment.getFileName()));
		    DownloadTask task = this.download;
                    task.url = this.saveDirectory;
                    task.name = this.saveFileName;
                    this.startDownload();
                } catch (Exception e) {
                    CommandCanvas.removeDialog(alert);
                    Log.info("Failed new name save " + e);
                    CommandCanvas.showInfoDialog(Strings.saveFailed);
                }
            } else {
                // Other non-zero states belong to the inherited viewer.
                if (this.pendingKeys != 0) {
                    super.onDialogCommand(command, alert);
                }
            }

            // Confirming the delete dialog (type 2) calls the mail store for this header and
            // returns to the previous screen.
            if (alert.type == 2 && this.header.pendingDelete) {
                this.account.getDataStore().getMailStore().markHeaderUnread(this.header);
                CommandCanvas.removeDialog(alert);
                Z7Socrates.setCurrentDisplayable(this.previousScreen);
                return;
            }
        } else {
            // Declining the overwrite prompt asks next whether to save under a new name, and
            // download is kept for that answer.
            if (this.pendingKeys == 1) {
                this.pendingKeys = 2;
                CommandCanvas.removeDialog(alert);
                CommandCanvas.showDialog(Strings.saveAsNewPrompt, 64, this);
                return;
            } else if (this.pendingKeys == 2) {
                this.pendingKeys = 0;
                this.download = null;
            } else if (this.pendingKeys != 0) {
                super.onDialogCommand(command, alert);
                CommandCanvas.removeDialog(alert);
                return;
            }

            // Any other refusal, including one to the delete confirmation, closes the dialog and
            // clears pendingDelete.
            CommandCanvas.removeDialog(alert);
            this.header.pendingDelete = false;
        }
    }

    /**
     * Every soft key maps to delete, whatever n is.
     */
    protected final Command getSoftKeyCommand(int n) {
        return Commands.delete;
    }

    protected final boolean handleKey(int keyCode) {
        // The menu key acts as back and returns false.
        if (CommandCanvas.isMenuKey(keyCode)) {
            commandAction(Commands.back, this);
            return false;
        } else {
            int gameAction = this.getGameAction(keyCode);
            // Game action 8 (fire) acts on the selected row.
            if (gameAction == 8) {
                // Folders 2 and 5 draw no sender row, so their rows shift by one into folder-1
                // numbering: date 0, sender 1, To 2, Cc 3, attachments 4.
                int row = this.m_firstRow;
                if (this.header.folderId == 2 || this.header.folderId == 5) {
                    ++row;
                }

                // The attachment menu is built once per viewer and then reused. Sizes show in
                // rounded KB with a floor of 1; for example, 100 bytes give 1K and 2600 give (2600
                // + 512) / 1024 = 3K.
                if (this.header.hasAttachments && row == 4) {
                    this.attachments = this.message.getAttachments();
                    int amount = this.attachments.size();
                    if (amount > 0 && this.attachmentMenu == null) {
                        this.attachmentNames = new String[amount];
                        String[] info = new String[amount];

                        for (int i = 0; i < amount; ++i) {
			    AttachmentSyncRecord attachment = new AttachmentSyncRecord((IntObjectMap) this.attachments.elementAt(i));
                            PartialSyncState syncState = attachment.getDataInfo();
                            int size = Math.max(1, (Math.max(syncState.getFullSize(), syncState.getEstSize()) + 512) / 1024);
                            info[i] = String.valueOf(size) + "K";
                            this.attachmentNames[i] = attachment.getFileName();
                        }

                        this.attachmentMenu = new ElementScreen(this);
                        this.attachmentMenu.setTitle(Strings.attachmentsTitle);
                        FormItem item;
                        // With file access, outside folders 2 and 5, the list gets a marks array
                        // with its first entry set, plus save and open commands; otherwise it is a
                        // plain list with none.
                        if (Flags.flags[15] && Config.fileAccess && this.header.folderId != 2 && this.header.folderId != 5) {
                            boolean[] marked = new boolean[amount];
                            marked[0] = true;
                            item = new ChoiceList(Strings.attachmentsTitle, this.attachmentNames, info, marked, this.attachmentMenu.getElementWidth(true), 1);
                            this.attachmentMenu.addCommand(Commands.saveAttachment);
                            this.attachmentMenu.addCommand(Commands.open);
                        } else {
                            item = new ChoiceList(null, this.attachmentNames, info, 0, this.attachmentMenu.getElementWidth(true));
                        }

                        // The list goes into element 1, which commandAction and openAttachment
                        // read back with dispatchKey(1).
                        this.attachmentMenu.replaceElement(1, item);
                        this.attachmentMenu.addCommand(Commands.cancel);
                        this.attachmentMenu.setCommandListener(this);
                    }

                    Z7Socrates.setCurrentDisplayable(this.attachmentMenu);
                } else if (this.m_firstRow == this.lastLine) {
                    TextViewer.show(Strings.subjectTitle, Strings.subjectTitle + ":\n" + this.message.getSubject(), this);
                } else if (row == 1 || row == 2 || row == 3 || row == 0) {
                    TextViewer.show(Strings.detailsTitle, this.buildMessageText(), this);
                } else if (this.m_firstRow == this.m_headerFields) {
                    return super.handleKey(keyCode); // the body's selected link
                }

                return false;
            } else if (gameAction == 2) {
                EmailFolderView folderView = 
                    (EmailFolderView) SdccApplication.getInstance().folderViews.getFolder(account.accountId);
                if (folderView.hasPreviousMessage()) {
                    folderView.openPreviousMessage();
                }
            } 
            else if (gameAction == 5) {
                EmailFolderView folderView = 
                (EmailFolderView) SdccApplication.getInstance().folderViews.getFolder(account.accountId);
                if (folderView.hasNextMessage()) {
                    folderView.openNextMessage();
                }
            }
            else if (gameAction == 6) {
            
            	Log.warn("MV handleKeyAction Down " +
			    "m_firstRow:" + m_firstRow + " " +
			    "m_headerFields:" + m_headerFields + " " +
			    "m_scrollerOfHeaderFields:" + m_scrollerOfHeaderFields + " " +
			    "m_visibleLinesOfHeaderFields:" + m_visibleLinesOfHeaderFields);
            	
            	// Down moves through header rows only as far as the subject; from there the
            	// inherited handler takes the key. When the next row would pass the last visible
            	// line, the offset becomes visible - (row + 2); for example, 4 visible lines, 6
            	// header rows, row 3 and offset 0 give offset -1 and row 4.
            	if (m_firstRow < (m_headerFields - 1)) {
                    if ((m_firstRow+1+m_scrollerOfHeaderFields) >= m_visibleLinesOfHeaderFields)
                    if (m_scrollerOfHeaderFields > (m_visibleLinesOfHeaderFields-m_headerFields)) m_scrollerOfHeaderFields = (m_visibleLinesOfHeaderFields - (m_firstRow+2));
                    m_firstRow++;
            	}
            } 
            else if (gameAction == 1) {
            
            	Log.warn("MV handleKeyAction UP " +
			    "m_firstRow:" + m_firstRow + " " +
			    "m_headerFields:" + m_headerFields + " " +
			    "m_scrollerOfHeaderFields:" + m_scrollerOfHeaderFields + " " +
			    "m_visibleLinesOfHeaderFields:" + m_visibleLinesOfHeaderFields
		    );
            
            	// Up inside the header moves the selection; when the highlighted line reaches 0
            	// with a negative offset, the offset becomes 1 - row, so row 1 with offset -1 gets
            	// offset 0 before moving to row 0.
            	if (m_firstRow < m_headerFields) {
                        if ((m_firstRow+m_scrollerOfHeaderFields) <= 0)
                        if (m_scrollerOfHeaderFields < 0) m_scrollerOfHeaderFields = (-(m_firstRow-1));
                        if (m_firstRow > 0) m_firstRow--;
            	    
            	}
            	
            	  // On the first body row, when the text layout reports not valid, up reveals the
            	  // header from its top row and returns false without calling the inherited
            	  // handler.
            	  if (!this.textLayout.isValid()) {
                        if (m_firstRow == m_headerFields) {
                            this.m_firstRow = 0;
                            this.m_scrollerOfHeaderFields = 0;
                            return false;
                        }
                    }
            }
            return super.handleKey(keyCode);
        }
    }

    /**
     * Prepares the save of the attachment selected in the menu: stores the folder as setting 10,
     * checks the free space, creates the download, and then either starts it or asks about an
     * existing file.
     */
    public final void openAttachment(String folder) {
        FormItem item = this.attachmentMenu.dispatchKey(1);
        if (item instanceof ChoiceList) {
            if (Flags.flags[15] && Config.fileAccess) {
                CoreClient.getInstance().saveSetting(10, folder);
                this.saveDirectory = "file:///" + folder;
                if (!this.saveDirectory.endsWith("/")) {
                    this.saveDirectory = this.saveDirectory + "/";
                }
            } else {
                this.saveDirectory = "";
            }

            int index = ((ChoiceList) item).getSelectedIndex();
            this.currentAttachment = new AttachmentSyncRecord((IntObjectMap) this.attachments.elementAt(index));

	    long available;

            // Free space comes from the folder browser in file-access mode; otherwise it is the
            // free heap after a collection minus a 350 KB reserve. For example, 1,000,000 free
            // bytes leave 641,600, so a 700,000-byte attachment is refused and the menu is shown
            // again.
            if (Flags.flags[15] && Config.fileAccess) {
                available = this.folderBrowser.getSize();
            } else {
                System.gc();
                available = Runtime.getRuntime().freeMemory() - 350L * 1024L;
            }

	    PartialSyncState dataInfo = this.currentAttachment.getDataInfo();
	    int fullSize = dataInfo.getFullSize();
	    int estSize = dataInfo.getEstSize();
	    // The check uses the larger of the full and estimated sizes.
	    int maxSize = fullSize > estSize ? fullSize : estSize;

            Log.trace("Available size: " + available);
            Log.trace("Max size of est and full sizes: " + maxSize);
            boolean canProceed = true;
            if (maxSize > available) {
                Z7Socrates.setCurrentDisplayable(this.attachmentMenu);
                if (Flags.flags[15] && Config.fileAccess) {
                    CommandCanvas.showInfoDialog(Strings.notEnoughStorage);
                } else {
                    CommandCanvas.showInfoDialog(Strings.notEnoughMemory);
                }

                canProceed = false;
            }

            if (canProceed) {
                try {
                    this.saveFileName = MessageViewer.baseName(this.currentAttachment.getFileName());
                    // The task is created before the checks, so the prompt answers in
                    // onDialogCommand find it in download.
                    this.download = new DownloadTask(this.saveDirectory, this.saveFileName, this.account, this.currentAttachment, this.header.toItemId(), this);
                    // A file type other than 1 for the target path stops the save with a
                    // cannot-write dialog.
                    if (Config.fileAccess && FileUtil.getFileType(this.saveDirectory + this.saveFileName, 3) != 1) {
                        CommandCanvas.showInfoDialog(Strings.cannotWriteFile);
                        return;
                    }

                    // An existing file sets pendingKeys to 1 and asks whether to overwrite;
                    // onDialogCommand continues from that answer.
                    if (Flags.flags[15] && Config.fileAccess && FileUtil.fileExists(this.saveDirectory + this.saveFileName)) {
                        this.pendingKeys = 1;
                        CommandCanvas.showDialog(Strings.fileExistsPrompt, 64, this);
                    } else {
                        this.startDownload();
                    }
                } catch (SecurityException e) {
                    CommandCanvas.showInfoDialog(Strings.accessDenied);
                } catch (NullPointerException e) {
                    Log.error("NPE!!!", e);
                }
            }
        } else {
            Log.error("ERROR: Cannot open attachments");
        }

    }

    /**
     * Fetches the attachment chosen in the attachment menu into a folder, as openAttachment does for a folder
     * picked in the file browser; when it is in, onEvent offers to open it.
     */
    final void fetchAttachment(String folder) {
        // the browser is not shown: it only tells the free space in the folder
        this.folderBrowser = new FileBrowser(1);
        openAttachment(folder);
    }

    /** The body's link of type 8, its "more" hint: the next chunk of the body is fetched */
    protected final void onLinkAction(int linkType) {
        loadNextChunk(linkType);
    }

    /**
     * Requests the next 5120 bytes of body after those already held; for example, an estimate of
     * 6000 and two fetched chunks give offset 16240. It shows a type-256 progress dialog tied to
     * the returned id, and case 29 of taskFinished handles the result.
     */
    protected final void loadNextChunk(int count) {
        int len = this.estimatedSize + this.chunkCount * 5120;
        int progressId = TaskScheduler.submitMailBodyDownload(new ByteArrayStream(), this.account, this.header, this.message, len, 5120, this);
        InfoDialog progress = new InfoDialog(Strings.loadingMoreTitle, 256, progressId);
        CommandCanvas.pushDialog(progress);
    }

    /**
     * Keeps only the last path part after '/' or '\', and replaces '.' or '..' with '_'; for
     * example, 'a/b\c.txt' gives 'c.txt', and null stays null.
     */
    private static String baseName(String fileName) {
        if (fileName == null) {
            return null;
        }
        int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        String name = fileName.substring(slash + 1);
        if (name.equals("..") || name.equals(".")) {
            name = "_";
        }
        return name;
    }

    /**
     * Returns the calendar data's attachment data, falling back to that of the first exception; it
     * is null when the message has no calendar map or neither holds data.
     */
    private static AttachmentData findAttachmentData(MailMessage message) {
        if (!message.containsKey(1054745)) {
            return null;
        } else {
            CalendarEvent attr;
            CalendarEvent defItem = new CalendarEvent(message.getMap(1054745));
            AttachmentData data;
            if ((data = defItem.getAttachmentData()) == null && (attr = defItem.getExceptionAt(0)) != null) {
                data = attr.getAttachmentData();
            }

            return data;
        }
    }

    /**
     * Task changes go through the same handler as finished tasks.
     */
    public final void onChange(Task task, Result result) {
        taskFinished(task, result);
    }

    /**
     * Dispatches on task type: 27 only closes the output stream held as extra 6, while 29 is a
     * body chunk.
     */
    public final void taskFinished(Task connState, Result result) {
        switch (connState.getType()) {
            case 27:
                Log.warn(" !!! Attachment download task notification in MessageViewer - wrong place!");
                OutputStream os = (OutputStream) connState.getExtra(6);

                try {
                    os.close();
                } catch (IOException e) {
		    e.printStackTrace();
		}
                break;
            case 29:
                // On success the chunk is counted first, so the hint check below and later offsets
                // already include it; on failure only the progress dialogs are removed.
                if (Result.isSuccess(result)) {
                    ++this.chunkCount;
                    ByteArrayStream stream = (ByteArrayStream) connState.getExtra(6);

                    String content;
                    if ((content = this.message.getBody()) == null) {
                        content = "";
                    }

                    byte[] bytes = stream.getBuffer();
                    int size = stream.size();
		    // Each char takes two bytes, so an odd trailing byte is dropped; for example, bytes
		    // 0x41 0x00 give 'A'.
		    char[] dataArr = new char[size >> 1];
		    int idx = 0;
                    int numChars = dataArr.length;
                    // decode little-endian byte pairs into chars
		    for (int byteIdx = 0; byteIdx < numChars; idx = ++byteIdx << 1) {
                    	dataArr[byteIdx] =  (char) ((bytes[idx] & 0xFF) + ((bytes[idx + 1] & 0xFF) << 8));
	        }

		    String newChunk = new String(dataArr);

                    try {
                        stream.close();
                    } catch (IOException e) {
			e.printStackTrace();
		    }

                    String body;
                    StringBuffer bodyBuilder = new StringBuffer(content.length() + newChunk.length());

		    bodyBuilder.append(content);
                    bodyBuilder.append(newChunk);
                    body = bodyBuilder.toString();
                    // The full size is read again from the message's stored body info.
                    int newFullSize = this.message.getBodyInfo().getFullSize();

                    try {
                        this.message.setBody(body);
                        // The truncated flag is cleared once the body's bytes, two per char, reach
                        // the full size. Store failures are only logged, and the new text is still
                        // shown.
                        if (newFullSize <= body.length() << 1) {
                            this.header.truncated = false;
                        }

                        this.account.getDataStore().getMailStore().saveMessage(this.header, this.message);
                        this.account.getDataStore().getMailStore().updateHeaderRecord(this.header);
                        Log.info("Mail body chunk downloaded and saved to MailDataStore");
                    } catch (Exception e) {
                        Log.error("MessageViewer.chunkDownloaded, m_fullSize=" + newFullSize + " m_currChunk=" + this.chunkCount,
				e);
                    }

                    StringBuffer chunkText = new StringBuffer(newChunk);
                    // The hint is added again while bytes remain. With estimate 6000 and full size
                    // 20000, it shows after one chunk (11120) but not after three (21360).
                    if (this.fullSize > this.estimatedSize + this.chunkCount * 5120) {
                        chunkText.append("\n").append(Strings.moreTextHint);
                    }

                    this.appendText(chunkText.toString(), true);
                    CommandCanvas.clearDialogs();
                } else {
                    CommandCanvas.removeDialogsOfTypes(new int[]{256});
                }
        }

    }

    /**
     * Receives the completion and progress of the attachment download.
     */
    public final void onEvent(Result result, int arg1, ItemIdentifier arg2, int completed, int total) {
        if (result == Result.SUCCESS) {
            CommandCanvas.clearDialogs();
            // On success an opener is built for the saved path, with the current screen to return
            // to; kind 0 reports where the file was saved, and any other kind asks whether to open
            // it, with the opener as the dialog's listener.
            AttachmentOpener player = new AttachmentOpener(this.currentAttachment.getContentType(), this.saveDirectory + this.saveFileName, Z7Socrates.getCurrentDisplayable());
            if (player.getKind() == 0) {
                CommandCanvas.showDialog(StringUtils.format(Strings.savedToFormat, new String[]{player.uri.substring(player.uri.lastIndexOf(47) + 1), player.uri.substring("file:///".length(), player.uri.lastIndexOf(47))}), 512, null);
            } else {
                CommandCanvas.showDialog(Strings.openFilePrompt, 16, player);
            }
        } else {
            InfoDialog alert;
            if (result == Result.IN_PROGRESS) {
                // Progress goes into the top dialog only if it is of type 256; for example, 16384
                // of 65536 bytes shows (25%).
                alert = CommandCanvas.getTopDialog();
                if (alert.type == 256) {
                    alert.setMessage("(" + Integer.toString(completed * 100 / total) + "%)");
                }
            } else if (result != Result.CANCELLED && Result.isError(result)) {
                CommandCanvas.removeDialogsOfTypes(new int[]{256});
            }
        }

    }
}
