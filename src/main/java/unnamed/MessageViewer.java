package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class MessageViewer extends TextViewer implements ResultCallback, DialogListener, ChangeListener, CommandListener {
    private int m_scrollerOfHeaderFields = 0;
    private int m_visibleLinesOfHeaderFields = -1;

    Account account;
    MailHeader header;
    MailMessage message;
    private int estimatedSize;
    private int fullSize;
    private int lastLine;
    Displayable previousScreen;
    private AttachmentList attachments;
    private Display2 attachmentMenu;
    private DownloadTask download;
    private String[] attachmentNames;
    private FileBrowser folderBrowser;
    private AttachmentSyncRecord currentAttachment;
    private String saveDirectory;
    private String saveFileName;
    private int chunkCount;
    private Command markUnreadCommand;

    public MessageViewer() {
        super(true);
    }

    public final void updateTopDialog() {
    	if (this.m_firstRow < this.m_headerFields) {
    		this.m_visibleLinesOfHeaderFields = contentHeight() / (this.font.getHeight() + 2);
    		Logger.info("MV layout update m_visibleLinesOfHeaderFields:" + this.m_visibleLinesOfHeaderFields);
    		
    		if (this.m_visibleLinesOfHeaderFields < this.m_headerFields) {
    			this.m_firstRow = 0;
    			this.m_scrollerOfHeaderFields = 0;
    		}
    	}
    	super.updateTopDialog();
    }

    public final boolean open(MailHeader header, Account account) {
        this.m_lastVisibleRow = this.m_visibleLines - 1;
        this.header = header;
        this.account = account;
        this.message = account.getDataStore().getMailStore().getMessage(this.header.recordId, this.header.folderType);
        if (this.message == null) {
            Logger.error("Mail not available for MessageViewer");
        }
        String body;
        if ((body = this.message.getBody()) == null) {
            body = "";
        }
        if (this.message.isValid()) {
            PartialSyncState syncState = this.message.getBodyInfo();
            this.estimatedSize = body.length() << 1;
            this.fullSize = syncState.getFullSize();
            Logger.debug(
		"Message added. " + "Full size:" + this.fullSize + " " + "estimated " + "chunks #" + (this.fullSize / 5120)
	    );
            if (this.fullSize > this.estimatedSize) {
                body = body + "\n" + Strings.moreTextHint;
            }
        }

        if (!setTextInteractive(body, true)) {
            return false;
        }

        this.markUnreadCommand = new Command(account.getMenuLabel("commandMarkUnread"), 1, 8);

        String postfix = account.accountName;
        int availableWidth = (getWidth() - 
							  22 -
							  16) / 2;

            int maxWidth = availableWidth;
            if (account.userName != null && account.userName.length() > 5) {
                this.setTitle(account.userName);
            } else {
                String prefix = account.displayName.substring(0, account.displayName.indexOf('@') > 0 ? account.displayName.indexOf('@'):account.displayName.length());

                prefix = UiUtils.ellipsize(prefix, maxWidth, this.font);

                postfix = UiUtils.ellipsize("@" + postfix, maxWidth, this.font);
                setTitle(prefix + postfix);
            }

            ObjectList2 accounts = AccountManager.getDatabase().getAccounts();
            for(int i = 0; i < accounts.size(); i++) {
                if(accounts.get(i) != account) {
                    continue;
                }

                int icon = LocaleStrings.getIconId(account.localeTag);

                // the generic icon carries an extra per-account value in its upper bits
                if (icon == LocaleStrings.getIconId("generic_isp.png")) { 
                    if (account.lastError == 0) {
                        UiUtils.assignFreeSlot(
                            AccountManager.getDatabase().getAccounts(), account);
                    }
                    icon |= account.lastError << 16;
                }
                setTitleIcon(icon);
                break;
            }
        // setting commands 

        
        EmailFolderView folderView = 
            (EmailFolderView) SdccApplication.getInstance().folderViews.getFolder(account.mailboxId);

        if (folderView.isSelectedAny()) {
            addCommand(Commands.nextMessage);
        } else {
            addDisabledCommand(Commands.nextMessage);
        }
        if (folderView.hasUnread()) {
            addCommand(Commands.previousMessage);
        } else {
            this.addDisabledCommand(Commands.previousMessage);

        }
        if (header.folderType != 2) {
            this.addCommand(Commands.reply);
            this.addCommand(Commands.replyAll);
            this.addCommand(Commands.forward);
            this.addCommand(Commands.delete);
        }
        this.addCommand(AppFlags.useDoneCommand ? Commands.done : Commands.back);
        if (header.folderType != 2) {
            this.addCommand(header.readFlag ?
                            Commands.markRead :
                            markUnreadCommand);
            this.addCommand(Commands.addToContacts);
        }
        if (header.folderType == 1 && account.isCalendarEnabled() && message.hasAttribute(1054745)) {
            AttributeReader attr, defItem = new AttributeReader(message.getAttribute(1054745));
            if ((attr = defItem.getChild(0)) == null) {
                attr = defItem;
            }
            
            if (attr.hasAttribute(1055764)) {
                int calEntryType = attr.getValue();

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
        
        
        m_firstRow = m_headerFields = getHeaderLineCount();
        this.lastLine = this.m_headerFields - 1;
        previousScreen = Z7Socrates.getCurrentDisplayable();

        setCommandListener(this);

        Logger.trace("OPENED MESSAGE F:" + header.folderType + " ID:" + header.id);
        return true;
    }

    protected final void paintContent(Graphics g) {
        g.setColor(0xEEFEFE);
        g.fillRect(0, 0, getWidth(), this.contentHeight());

        getWidth();
        int m = UiUtils.identity(2);
 
        int line = 2;
        m_thumbRectangle = null;

        g.setColor(0x000000);
        int lineHeight = this.font.getHeight() + 2;
        g.setFont(this.font);
        m_visibleLines = contentHeight() / lineHeight;
         
        if (this.m_firstRow < this.m_headerFields) {
        	this.m_visibleLinesOfHeaderFields = contentHeight() / lineHeight;
        	
        	int initialY = g.getTranslateY() + m_scrollerOfHeaderFields * lineHeight;
        	
        	g.setColor(0xB4B4B4);
            g.fillRect(0, (m_firstRow+m_scrollerOfHeaderFields)*lineHeight, getWidth(), lineHeight);
            g.setColor(0x000000);
        	
            int headerOffset = 2 + m_scrollerOfHeaderFields * lineHeight;
            
        	g.drawString(AddressFormatter.formatSummary(this.header), m, headerOffset, Graphics.TOP | Graphics.LEFT);
            headerOffset += lineHeight;
            MailAddressProps sender = null;
            sender = this.message.getSender();
            
            if (this.header.folderType == 1) {
                g.drawString(UiUtils.ellipsize(Strings.fromLabel + ":" + (sender.getDisplayName() == null ? "" : (sender.getDisplayName() + " <" + sender.getAddress() + ">")), getWidth(), g.getFont()), m, headerOffset, Graphics.TOP | Graphics.LEFT);
                headerOffset += lineHeight;
            }

            g.drawString(UiUtils.ellipsize(Strings.toLabel + ":" + this.formatRecipients(0), getWidth(), g.getFont()), m, headerOffset, Graphics.TOP | Graphics.LEFT);
            headerOffset += lineHeight;
            g.drawString(UiUtils.ellipsize(Strings.ccLabel + ":" + this.formatRecipients(1), getWidth(), g.getFont()), m, headerOffset, Graphics.TOP | Graphics.LEFT);
            headerOffset += lineHeight;

            if (this.header.hasAttachments) {
                g.drawString(this.message.getAttachments().size() + " " + (this.message.getAttachments().size() == 1 ? Strings.attachmentSingular : Strings.attachmentPlural), m, headerOffset, Graphics.TOP | Graphics.LEFT);
                headerOffset += lineHeight;
            }

            String subj = this.message.getSubject() == null ? "" : this.message.getSubject();
            g.drawString(UiUtils.ellipsize(Strings.subjectLabel + ":" + subj, getWidth(), g.getFont()), m, headerOffset, Graphics.TOP | Graphics.LEFT);

            line = headerOffset + lineHeight;
            g.drawLine(0, line, getWidth(), line);

            line++;
            
            m_thumbRectangle = new HitRect(0, initialY, getWidth(),
                    (lineHeight * getHeaderLineCount()));

        } 
        
        this.paintLines(g, line+2, lineHeight, this.contentHeight());
    }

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

    private String buildMessageText() {
        StringBuffer content = new StringBuffer();
        content.append(Strings.summaryLabel).append(": ");
        content.append(AddressFormatter.formatSummary(this.header));
        content.append("\n\n");
        if (this.header.folderType == 1) {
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

    private int getHeaderLineCount() {
        int headerLineCount = 5;
        if (this.header.hasAttachments) {
            ++headerLineCount;
        }

        if (this.header.folderType != 1) {
            --headerLineCount;
        }

        return headerLineCount;
    }

    public final void commandAction(Command command, Displayable d) {
        if (command == Commands.done || command == Commands.cancel || command == Commands.back) {
            Z7Socrates.setCurrentDisplayable(d == this ? previousScreen : this);
        } else if (command == Commands.delete) {
            this.header.pendingDelete = true;
            AppCanvas.showDialog(Strings.deleteConfirm, 2, this);
        } else if (command == Commands.nextMessage) {
            EmailFolderView folderView = 
            (EmailFolderView) SdccApplication.getInstance().folderViews.getFolder(account.mailboxId);
            folderView.refreshCommands();
        } else if (command == Commands.help) {
            UiUtils.showFormattedMessage("help");
        } else if (command == Commands.previousMessage) {
            EmailFolderView folderView = 
            (EmailFolderView) SdccApplication.getInstance().folderViews.getFolder(account.mailboxId);
            folderView.openPreviousMessage();
        } else if (command == Commands.reply || command == Commands.replyAll || command == Commands.forward) {
            MailHeader replyHeader = new MailHeader(this.header);
            replyHeader.folderType = -1;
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
            if (this.fullSize > this.estimatedSize + this.chunkCount * 5120) {
                bodyBuffer.append("\r\n" + Strings.truncatedBodyNote);
            }
            bodyPlain = bodyBuffer.toString();
            compose.body = bodyPlain;
            Z7Socrates.setCurrentDisplayable(compose);
        } else if (command == Commands.addToContacts) {
            Contact2 item = ContactSelection.toContact(this.message.getSender());
            if (AccountManager.getInstance().getContactManager().isContact(item)) {
                AppCanvas.showWarningDialog(Strings.contactExists);
            } else if (AccountManager.getInstance().getContactManager().getStatus(item) == MailResult.SUCCESS) {
                AppCanvas.showWarningDialog(Strings.contactAdded);
            }
        } else if (command == Commands.markRead || command == this.markUnreadCommand) {
            this.header.readFlag = !this.header.readFlag;
            Folder folder = (Folder) this.account.getDataStore().getMailStore().getFolder(false).get(this.header.folderType);
            if (this.header.readFlag) {
                this.removeCommand(this.markUnreadCommand);
                this.addCommand(Commands.markRead);
                folder.markSeen();
            } else {
                this.addCommand(this.markUnreadCommand);
                this.removeCommand(Commands.markRead);
                folder.markUnseen();
            }

            this.account.getDataStore().getMailStore().updateFolder(folder);
            this.account.getDataStore().getMailStore().setHeaderRead(this.header);
        } else if ((command == Commands.accept || command == Commands.tentative || command == Commands.decline || command == Commands.removeFromCalendar) && this.account.isCalendarEnabled()) {
            if (command != Commands.removeFromCalendar && this.account.userName.equals(MessageViewer.findAttachmentData(this.message).getDisplayName())) {
                AppCanvas.showWarningDialog(Strings.ownMeetingWarning);
                return;
            }
            int entryType = -1;
            if (command == Commands.accept) {
                entryType = 3;
            } else if (command == Commands.tentative) {
                entryType = 5;
            } else if (command == Commands.decline || command == Commands.removeFromCalendar) {
                entryType = 4;
            }
            ActionRunnable run = new ActionRunnable(this, command, entryType);
            BackgroundTask.startThread(run);
        }

        FormItem display2item;
        if (FeatureFlags.enabled[15] && AppFlags.fileConnectionSupported && d == this.attachmentMenu && (display2item = this.attachmentMenu.getItem(1)) instanceof ChoiceList) {
            ChoiceList choiceList = (ChoiceList) display2item;
            if (command == Commands.saveAttachment) {
                if (choiceList.getFileName().indexOf(".jar") != -1 && AppFlags.restrictJarFiles) {
                    AppCanvas.showInfoDialog(Strings.jarNotAllowed);
                } else {
                    this.folderBrowser = new FileBrowser(1);
                    this.folderBrowser.setCallback(this);
                    this.folderBrowser.setTitle(Strings.selectFolderTitle);
                    this.folderBrowser.reload();
                }
            } else {
                if (command == Commands.open) {
                    int attachmentIndex = choiceList.getSelectedIndex();
                    this.currentAttachment = new AttachmentSyncRecord((IdMap) this.attachments.elementAt(attachmentIndex));
                    boolean openable = false;
                    String mimeType = this.currentAttachment.getContentType().toLowerCase();
                    String name = this.currentAttachment.getFileName();
                    if ((mimeType.startsWith("audio") || mimeType.startsWith("video")) && FileUtil.isMediaFile(name) && MediaFormats.resolveContentType(name.toLowerCase()) != null) {
                        openable = true;
                    }

                    if (!openable && !mimeType.startsWith("text") && !mimeType.startsWith("image") && !FileUtil.isImageFile(name) && !name.toLowerCase().endsWith(".txt")) {
                        AppCanvas.showInfoDialog(Strings.cannotOpenAttachment);
                        return;
                    }

                    AttachmentOpener opener = new AttachmentOpener(this);
                    BackgroundTask.startThread(opener);
                }
            }
        }
    }

    private void startDownload() {
        if (this.download != null) {
	    DownloadTask task = this.download;
	    OutputStream outputStream = null;

            synchronized (task) {
                if (FeatureFlags.enabled[15] && AppFlags.fileConnectionSupported && (task.url != null) && (task.url.length() > 0)) {
                    try {
                        FileHandle fs = AccountManager.getInstance().openFile(task.url + task.name, 3);
                        if (fs.exists()) {
                            fs.delete();
                        }
                        fs.create();
                        task.connection = fs;

                        outputStream = task.connection.openOutputStream();
                    } catch (IOException e) {
			Logger.error("AD.startD", e);
                    }
                } else {
                    outputStream = new ByteArrayStream();
                }

                Account account = task.account;
                AttachmentSyncRecord cd = task.options;
                ItemIdentifier itemId = task.notifier;

                Notifier2 notifier = account.getNotifier();
                StoreCallback callback = notifier.createCallback(itemId.storeType, (byte) account.mailboxId, account.accountId);

                PartialSyncState bi = cd.getDataInfo();
                String fileName = cd.getFileName();

                int[] uid = new int[1];
                account.getStore(itemId.storeType).getIndex().lookup(itemId, uid);

                IdMap options = new IdMap();
                options.put(1051665, fileName.substring(fileName.lastIndexOf('/') + 1));
                options.put(1051698, new Integer(bi.getFullSize()));
                options.put(1051704, new Integer(bi.getEstSize()));
                options.put(1051649, new Integer(uid[0]));

                ChunkTransfer dataTransferer = new ChunkTransfer(callback, options);
                dataTransferer.identifier = itemId;

                task.taskToken = dataTransferer.taskId = TaskScheduler.startTransfer(dataTransferer, account, outputStream, 0, (bi.getFullSize() > bi.getEstSize() ? bi.getFullSize() : bi.getEstSize()), 32768, task);
            }

            AlertScreen progress = new AlertScreen(Strings.downloadingTitle, 256);
            progress.setMessage("(0%)");
            progress.setData(this.download);
            progress.setListener(this);
            AppCanvas.pushDialog(progress);

            Z7Socrates.setCurrentDisplayable(this);
        }
    }

    public final void dialogAction(Command command, AlertScreen alert) {
        if (command == Commands.ok && alert.getData() instanceof EmailFolderView) {
            this.textLayout.needsRelayout = true;
        } else if (this.download != null && alert.getData() == this.download && command == alert.cancelCommand) {
	    DownloadTask task = this.download;

            TaskScheduler.cancelTask(task.taskToken);
            ConnectionState connState = TaskScheduler.getTask(task.taskToken);
            ConnectionState connState2 = connState;

            ChunkTransfer transfer;
	    transfer = connState == null ? null : (ChunkTransfer) connState.getExtra(8);

            if (transfer != null) {
                transfer.cancelTransfer();
            }

            if (connState2 != null) {
                TaskScheduler.finishTask(connState2, MailResult.CANCELLED);
            }

            AppCanvas.removeDialog(alert);
            alert.setData(null);
            this.download = null;
        } else if (command == alert.yesCommand) {
            if (this.pendingKeys == 1) {
                AppCanvas.removeDialog(alert);
                this.pendingKeys = 0;
                this.startDownload();
            } else if (this.pendingKeys == 2) {
                AppCanvas.removeDialog(alert);
                this.pendingKeys = 0;

                try {
                    this.saveFileName = FileUtil.getAvailableName(this.saveDirectory, MessageViewer.baseName(this.currentAttachment.getFileName()));
		    DownloadTask task = this.download;
                    task.url = this.saveDirectory;
                    task.name = this.saveFileName;
                    this.startDownload();
                } catch (Exception e) {
                    AppCanvas.removeDialog(alert);
                    Logger.info("Failed new name save " + e);
                    AppCanvas.showInfoDialog(Strings.saveFailed);
                }
            } else {
                if (this.pendingKeys != 0) {
                    super.dialogAction(command, alert);
                }
            }

            if (alert.type == 2 && this.header.pendingDelete) {
                this.account.getDataStore().getMailStore().markHeaderUnread(this.header);
                AppCanvas.removeDialog(alert);
                Z7Socrates.setCurrentDisplayable(this.previousScreen);
                return;
            }
        } else {
            if (this.pendingKeys == 1) {
                this.pendingKeys = 2;
                AppCanvas.removeDialog(alert);
                AppCanvas.showDialog(Strings.saveAsNewPrompt, 64, this);
                return;
            } else if (this.pendingKeys == 2) {
                this.pendingKeys = 0;
                this.download = null;
            } else if (this.pendingKeys != 0) {
                super.dialogAction(command, alert);
                AppCanvas.removeDialog(alert);
                return;
            }

            AppCanvas.removeDialog(alert);
            this.header.pendingDelete = false;
        }
    }

    protected final Command getSoftKeyCommand(int n) {
        return Commands.delete;
    }

    protected final boolean handleKey(int keyCode) {
        if (AppCanvas.isMenuKey(keyCode)) {
            commandAction(Commands.back, this);
            return false;
        } else {
            int gameAction = this.getGameAction(keyCode);
            if (gameAction == 8) {
                int row = this.m_firstRow;
                if (this.header.folderType == 2 || this.header.folderType == 5) {
                    ++row;
                }

                if (this.header.hasAttachments && row == 4) {
                    this.attachments = this.message.getAttachments();
                    int amount = this.attachments.size();
                    if (amount > 0 && this.attachmentMenu == null) {
                        this.attachmentNames = new String[amount];
                        String[] info = new String[amount];

                        for (int i = 0; i < amount; ++i) {
			    AttachmentSyncRecord attachment = new AttachmentSyncRecord((IdMap) this.attachments.elementAt(i));
                            PartialSyncState syncState = attachment.getDataInfo();
                            int size = Math.max(1, (Math.max(syncState.getFullSize(), syncState.getEstSize()) + 512) / 1024);
                            info[i] = String.valueOf(size) + "K";
                            this.attachmentNames[i] = attachment.getFileName();
                        }

                        this.attachmentMenu = new Display2(this);
                        this.attachmentMenu.setTitle(Strings.attachmentsTitle);
                        FormItem item;
                        if (FeatureFlags.enabled[15] && AppFlags.fileConnectionSupported && this.header.folderType != 2 && this.header.folderType != 5) {
                            boolean[] marked = new boolean[amount];
                            marked[0] = true;
                            item = new ChoiceList(Strings.attachmentsTitle, this.attachmentNames, info, marked, this.attachmentMenu.getElementWidth(true), 1);
                            this.attachmentMenu.addCommand(Commands.saveAttachment);
                        } else {
                            item = new SizeChoiceList(null, this.attachmentNames, info, 0, this.attachmentMenu.getElementWidth(true));
                        }

                        this.attachmentMenu.replaceElement(1, item);
                        this.attachmentMenu.addCommand(Commands.cancel);
                        this.attachmentMenu.setCommandListener(this);
                    }

                    Z7Socrates.setCurrentDisplayable(this.attachmentMenu);
                } else if (this.m_firstRow == this.lastLine) {
                    TextViewer.show(Strings.subjectTitle, Strings.subjectTitle + ":\n" + this.message.getSubject(), this);
                } else if (row == 1 || row == 2 || row == 3 || row == 0) {
                    TextViewer.show(Strings.detailsTitle, this.buildMessageText(), this);
                }

                return false;
            } else if (gameAction == 2) {
                EmailFolderView folderView = 
                    (EmailFolderView) SdccApplication.getInstance().folderViews.getFolder(account.mailboxId);
                if (folderView.hasUnread()) {
                    folderView.openPreviousMessage();
                }
            } 
            else if (gameAction == 5) {
                EmailFolderView folderView = 
                (EmailFolderView) SdccApplication.getInstance().folderViews.getFolder(account.mailboxId);
                if (folderView.isSelectedAny()) {
                    folderView.refreshCommands();
                }
            }
            else if (gameAction == 6) {
            
            	Logger.warn("MV handleKeyAction Down " +
			    "m_firstRow:" + m_firstRow + " " +
			    "m_headerFields:" + m_headerFields + " " +
			    "m_scrollerOfHeaderFields:" + m_scrollerOfHeaderFields + " " +
			    "m_visibleLinesOfHeaderFields:" + m_visibleLinesOfHeaderFields);
            	
            	if (m_firstRow < (m_headerFields - 1)) {
                    if ((m_firstRow+1+m_scrollerOfHeaderFields) >= m_visibleLinesOfHeaderFields)
                    if (m_scrollerOfHeaderFields > (m_visibleLinesOfHeaderFields-m_headerFields)) m_scrollerOfHeaderFields = (m_visibleLinesOfHeaderFields - (m_firstRow+2));
            	}
            } 
            else if (gameAction == 1) {
            
            	Logger.warn("MV handleKeyAction UP " +
			    "m_firstRow:" + m_firstRow + " " +
			    "m_headerFields:" + m_headerFields + " " +
			    "m_scrollerOfHeaderFields:" + m_scrollerOfHeaderFields + " " +
			    "m_visibleLinesOfHeaderFields:" + m_visibleLinesOfHeaderFields
		    );
            
            	if (m_firstRow < m_headerFields) {
                        if ((m_firstRow+m_scrollerOfHeaderFields) <= 0)
                        if (m_scrollerOfHeaderFields < 0) m_scrollerOfHeaderFields = (-(m_firstRow-1));
            	    
            	}
            	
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

    public final void openAttachment(String folder) {
        FormItem item = this.attachmentMenu.getItem(1);
        if (item instanceof ChoiceList) {
            if (FeatureFlags.enabled[15] && AppFlags.fileConnectionSupported) {
                AccountManager.getInstance().saveSetting(10, folder);
                this.saveDirectory = "file:///" + folder;
                if (!this.saveDirectory.endsWith("/")) {
                    this.saveDirectory = this.saveDirectory + "/";
                }
            } else {
                this.saveDirectory = "";
            }

            int index = ((ChoiceList) item).getSelectedIndex();
            this.currentAttachment = new AttachmentSyncRecord((IdMap) this.attachments.elementAt(index));

	    long available;

            if (FeatureFlags.enabled[15] && AppFlags.fileConnectionSupported) {
                available = this.folderBrowser.getSize();
            } else {
                System.gc();
                available = Runtime.getRuntime().freeMemory() - 350L * 1024L;
            }

	    PartialSyncState dataInfo = this.currentAttachment.getDataInfo();
	    int fullSize = dataInfo.getFullSize();
	    int estSize = dataInfo.getEstSize();
	    int maxSize = fullSize > estSize ? fullSize : estSize;

            Logger.trace("Available size: " + available);
            Logger.trace("Max size of est and full sizes: " + maxSize);
            boolean canProceed = true;
            if (maxSize > available) {
                Z7Socrates.setCurrentDisplayable(this.attachmentMenu);
                if (FeatureFlags.enabled[15] && AppFlags.fileConnectionSupported) {
                    AppCanvas.showInfoDialog(Strings.notEnoughStorage);
                } else {
                    AppCanvas.showInfoDialog(Strings.notEnoughMemory);
                }

                canProceed = false;
            }

            if (canProceed) {
                try {
                    this.saveFileName = MessageViewer.baseName(this.currentAttachment.getFileName());
                    this.download = new DownloadTask(this.saveDirectory, this.saveFileName, this.account, this.currentAttachment, this.header.getIdentifier(), this);
                    if (AppFlags.fileConnectionSupported && FileUtil.checkAccess(this.saveDirectory + this.saveFileName, 3) != 1) {
                        AppCanvas.showInfoDialog(Strings.cannotWriteFile);
                        return;
                    }

                    if (FeatureFlags.enabled[15] && AppFlags.fileConnectionSupported && FileUtil.fileExists(this.saveDirectory + this.saveFileName)) {
                        this.pendingKeys = 1;
                        AppCanvas.showDialog(Strings.fileExistsPrompt, 64, this);
                    } else {
                        this.startDownload();
                    }
                } catch (SecurityException e) {
                    AppCanvas.showInfoDialog(Strings.accessDenied);
                } catch (NullPointerException e) {
                    Logger.error("NPE!!!", e);
                }
            }
        } else {
            Logger.error("ERROR: Cannot open attachments");
        }

    }

    protected final void loadNextChunk(int count) {
        int len = this.estimatedSize + this.chunkCount * 5120;
        int progressId = TaskScheduler.requestBodyChunk(new ByteArrayStream(), this.account, this.header, this.message, len, 5120, this);
        AlertScreen progress = new AlertScreen(Strings.loadingMoreTitle, 256, progressId);
        AppCanvas.pushDialog(progress);
    }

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

    private static AttachmentData findAttachmentData(MailMessage message) {
        if (!message.hasAttribute(1054745)) {
            return null;
        } else {
            AttributeReader attr;
            AttributeReader defItem = new AttributeReader(message.getAttribute(1054745));
            AttachmentData data;
            if ((data = defItem.getAttachmentData()) == null && (attr = defItem.getChild(0)) != null) {
                data = attr.getAttachmentData();
            }

            return data;
        }
    }

    public final void taskFinished(ConnectionState connState, MailResult result) {
        switch (connState.getType()) {
            case 27:
                Logger.warn(" !!! Attachment download task notification in MessageViewer - wrong place!");
                OutputStream os = (OutputStream) connState.getExtra(6);

                try {
                    os.close();
                } catch (IOException e) {
		    e.printStackTrace();
		}
                break;
            case 29:
                if (MailResult.isSuccess(result)) {
                    ++this.chunkCount;
                    ByteArrayStream stream = (ByteArrayStream) connState.getExtra(6);

                    String content;
                    if ((content = this.message.getBody()) == null) {
                        content = "";
                    }

                    byte[] bytes = stream.getBuffer();
                    int size = stream.size();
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
                    int newFullSize = this.message.getBodyInfo().getFullSize();

                    try {
                        this.message.setBody(body);
                        if (newFullSize <= body.length() << 1) {
                            this.header.truncated = false;
                        }

                        this.account.getDataStore().getMailStore().saveMessage(this.header, this.message);
                        this.account.getDataStore().getMailStore().saveHeader(this.header);
                        Logger.info("Mail body chunk downloaded and saved to MailDataStore");
                    } catch (Exception e) {
                        Logger.error("MessageViewer.chunkDownloaded, m_fullSize=" + newFullSize + " m_currChunk=" + this.chunkCount,
				e);
                    }

                    StringBuffer chunkText = new StringBuffer(newChunk);
                    if (this.fullSize > this.estimatedSize + this.chunkCount * 5120) {
                        chunkText.append("\n").append(Strings.moreTextHint);
                    }

                    this.appendText(chunkText.toString(), true);
                    AppCanvas.clearDialogs();
                } else {
                    AppCanvas.removeDialogsOfTypes(new int[]{256});
                }
        }

    }

    public final void progressChanged(MailResult result, int arg1, ItemIdentifier arg2, int completed, int total) {
        if (result == MailResult.SUCCESS) {
            AppCanvas.clearDialogs();
            MediaPlayerScreen player = new MediaPlayerScreen(this.currentAttachment.getContentType(), this.saveDirectory + this.saveFileName, Z7Socrates.getCurrentDisplayable());
            if (player.getKind() == 0) {
                AppCanvas.showDialog(KeyHasher.format(Strings.savedToFormat, new String[]{player.uri.substring(player.uri.lastIndexOf(47) + 1), player.uri.substring("file:///".length(), player.uri.lastIndexOf(47))}), 512, null);
            } else {
                AppCanvas.showDialog(Strings.openFilePrompt, 16, player);
            }
        } else {
            AlertScreen alert;
            if (result == MailResult.IN_PROGRESS) {
                alert = AppCanvas.getTopDialog();
                if (alert.type == 256) {
                    alert.setMessage("(" + Integer.toString(completed * 100 / total) + "%)");
                }
            } else if (result != MailResult.CANCELLED && MailResult.isError(result)) {
                AppCanvas.removeDialogsOfTypes(new int[]{256});
            }
        }

    }
}
