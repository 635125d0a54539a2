/*
 * Draws and drives the mail-list screen for the current account's selected folder: a scrolling
 * list of message headers, a four-row folder popup, multi-select, and a marquee thread that
 * scrolls an overlong selected subject. The list position is firstIndex (first visible message in
 * the folder) plus selectedOffset (row within the page, -1 for no selection); reloadFolder
 * restores both from the account and onEnter writes them back. Three header pages (previous,
 * visible, next) are loaded together by fillHeaders and painted into one tall cached image, which
 * paintHeaders can slide by one row after a single scroll step. Key and tap input, soft commands,
 * dialog callbacks and store change callbacks all move that position, mark the image dirty or
 * stale and rebuild the soft commands through updateCommands. The field mode switches behaviour
 * between normal (0), move-to-folder (1), delete confirmation (2) and multi-select (3).
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.pelvitec.client.Z7Socrates;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class EmailFolderView extends BaseScreen implements ViewListener, Attachable, ChangeListener, Runnable, CommandListener {
   /**
    * True when the plain font is shorter than 16 pixels; rows then reserve 16 pixels for the icon
    * line, and multi-select draws prebuilt check images. Example: a font height of 14 gives true,
    * rowPadding 20, rowHeight 22 and itemHeight 40.
    */
   private static final boolean smallScreen = 16 > CommandCanvas.plainFontHeight;
   private static final int rowPadding = CommandCanvas.plainFontHeight + 6;
   /**
    * Height of one folder-popup row: 16 on small fonts, otherwise the font height, plus 6, so a
    * row is never shorter than 22 pixels.
    */
   private static final int rowHeight = (smallScreen ? 16 : CommandCanvas.plainFontHeight) + 6;
   /**
    * A message row holds two text lines (sender with date, then subject), so it is twice
    * rowPadding; a font height of 18 gives 2 × 24 = 48 pixels.
    */
   private static final int itemHeight = rowPadding * 2;
   /**
    * The only instance, since the constructor is private; getInstance returns it and read-receipt
    * dialogs use it as their listener.
    */
   private static final EmailFolderView instance = new EmailFolderView();
   /**
    * Set together by setVisibleCount; the header arrays are sized visibleCount + 1, so one extra
    * row below the page can be filled and drawn.
    */
   private static int visibleCount;
   private static int listHeight;
   private int folderIndex;
   private int firstIndex;
   /**
    * Row of the selection within the visible page, or -1 when nothing is selected; the absolute
    * message index in the folder is firstIndex + selectedOffset.
    */
   private int selectedOffset;
   /**
    * folderTop is the first folder shown in the four-row popup and folderCursor the highlighted
    * row within it (0 to 3); the folder picked is their sum.
    */
   private int folderTop;
   private int folderCursor;
   private boolean folderListOpen;
   private Vector selectedIds;
   /**
    * needsRedraw makes paintHeaders repaint all three pages into a new image; headersStale alone
    * asks for a rebuild that may reuse the old image shifted by one row.
    */
   private boolean needsRedraw = true;
   /**
    * Three page-tall strips stacked vertically: previousHeaders, headers, then nextHeaders;
    * paintHeaders positions it so only the middle strip lands on screen.
    */
   private Image cachedImage;
   private boolean headersStale = true;
   private int mode;
   /**
    * The three pages are windows of the folder starting at firstIndex - (visibleCount + 1),
    * firstIndex and firstIndex + visibleCount + 1; unfilled slots stay null.
    */
   private MailHeader[] headers;
   private MailHeader[] previousHeaders;
   private MailHeader[] nextHeaders;
   private AccountList folderHolder;
   /**
    * Screen rectangles recorded while painting; onSecondaryTap uses them to turn a tap into a
    * header row or a folder row.
    */
   private Rectangle headerArea;
   private Rectangle folderListArea;
   private Command markUnreadCommand;
   private Command composeCommand;
   /**
    * marqueeActive keeps the run loop going, marqueeRestart asks a running thread to start the
    * subject scroll over, and marqueeNeeded tells paintHeader to shift the selected subject.
    */
   private boolean marqueeActive;
   private boolean marqueeRestart;
   private boolean marqueeNeeded;
   /**
    * Pixels the selected subject has scrolled; run advances it by 5 per step and paintHeader reads
    * it when drawing the selected row.
    */
   private static int marqueeOffset;
   private Thread marqueeThread;
   /**
    * Absolute index (firstIndex + selectedOffset) the marquee was started for, or -1; startMarquee
    * compares it to avoid restarting on the same message.
    */
   private int marqueeIndex = -1;
   private int fillCount = 0;
   private int inputEvents;
   /**
    * Wait dialog pushed for a batch delete; onChange(Task, Result) removes it when a task of type
    * 12 reports back.
    */
   private InfoDialog pendingDialog;
   private Account pendingFolder;
   /**
    * Monitor for the marquee: start and stop synchronize on it, and run waits on it so that the
    * notify in stopMarquee wakes the thread at once.
    */
   private static byte[] marqueeLock = new byte[0];

   /**
    * Starts with no selection and a pending repaint, and routes soft-key commands to this object's
    * commandAction.
    */
   private EmailFolderView() {
      super((byte)0);
      this.setRepeatable(true);
      this.selectedOffset = -1;
      this.pendingRepaint = true;
      this.setCommandListener(this);
   }

   public static final EmailFolderView getInstance() {
      return instance;
   }

   /**
    * On a confirmed tab change, selects the account at the position its name holds in the name
    * list and reloads the view for it; an unconfirmed change only clears the tap counter that
    * onSecondaryTap raises.
    */
   public final void onTabChanged(int newTabIndex, boolean confirmed) {
      if(confirmed) {
         AccountList accounts = CoreClient.getStore();
         accounts.setSelectedIndex(accounts.accounts.getNames().indexOf(accounts.accounts.get(newTabIndex)));
         this.reloadFolder();
      } else {
         this.inputEvents = 0;
      }

   }

   /**
    * Writes the list position into the account and stops the marquee before the base class handles
    * hiding.
    */
   public final void hideNotify() {
      this.onEnter();
      super.hideNotify();
   }

   /**
    * Starts the marquee again on showing; startMarquee itself returns early while the canvas is
    * not shown or another view is current.
    */
   protected final void showNotify() {
      this.startMarquee();
      super.showNotify();
   }

   /**
    * Saves position into the account fields that reloadFolder reads back with the same mapping:
    * selectedIndex gets selectedOffset, mode gets firstIndex, nextHeaders gets mode. Both methods
    * must change together or the restored position will be wrong.
    */
   public final void onEnter() {
      Account active = CoreClient.getStore().getCurrentAccount();
      active.selectedIndex = this.selectedOffset;
      active.mode = this.firstIndex;
      active.selectedIds = this.selectedIds;
      active.nextHeaders = this.mode;
      active.isDefault = false;
      this.stopMarquee(true);
   }

   /**
    * Paints the header list, then, while the folder popup is open, renders the popup into its own
    * image and draws it under the selected tab.
    */
   protected final void paintContent(Graphics g) {
      this.paintHeaders(g);
      if(this.folderListOpen) {
         MailDataStore folderStore = this.getFolderContents();
         int count = folderStore.folders.size();
         int contentWidth = 0;

         // Popup width is the widest folder name plus 26 pixels for icon and margin; it stops
         // growing once it has reached the canvas width.
         for(int index = 0; index < count; ++index) {
            CharUtils folderData = (CharUtils)folderStore.folders.valueAt(index);
            int width = CommandCanvas.plainFont.stringWidth(folderData.getName()) + 16 + 10;
            if(contentWidth < width && contentWidth < this.canvasWidth) {
               contentWidth = width;
            }
         }

         // the folder popup shows four rows at a time
         Image img1 = Image.createImage(contentWidth, rowHeight << 2);
         Graphics g1 = img1.getGraphics();
         g1.setFont(CommandCanvas.plainFont);
         g1.setColor(16777215);
         g1.fillRect(0, 0, img1.getWidth(), img1.getHeight());
         g1.setColor(16776960);
         // Highlights the cursor row; folderCursor counts from folderTop, so the band sits at
         // folderCursor × rowHeight within the popup image.
         g1.fillRect(0, this.folderCursor * rowHeight, img1.getWidth(), rowHeight);
         g1.setColor(1144746);
         int count1 = 4;

         // Draws four folders starting at folderTop; subfolders get a leading dash, and top-level
         // ids 1, 2, 4 and 5 take localized names while any other id keeps its stored name.
         for(int shift = this.folderTop; shift < count1 + this.folderTop; ++shift) {
            Folder folder = (Folder)folderStore.folders.valueAt(shift);
            String name = folder.getName();
            if(folder.parentId != 0) {
               name = (new StringBuffer()).append("-").append(name).toString();
            } else {
               switch(folder.folderId) {
               case 1:
                  name = ResourceTable.getLocalizedOr("folder.inbox", this.getCurrentFolder().localeTag, Strings.FOLDER_INBOX);
                  break;
               case 2:
                  name = ResourceTable.getLocalizedOr("folder.outbox", this.getCurrentFolder().localeTag, Strings.FOLDER_OUTBOX);
                  break;
               case 3:
               default:
                  break;
               case 4:
                  name = ResourceTable.getLocalizedOr("folder.drafts", this.getCurrentFolder().localeTag, Strings.FOLDER_DRAFTS);
                  break;
               case 5:
                  name = ResourceTable.getLocalizedOr("folder.sent", this.getCurrentFolder().localeTag, Strings.FOLDER_SENT);
               }
            }

            int iconId = ImageLoader.folderIcon(folder.folderId);
            img1.getWidth();
            ImageLoader.drawIcon(g1, iconId, UiUtils.identity(2), (shift - this.folderTop) * rowHeight + 1);
            img1.getWidth();
            g1.drawString(name, UiUtils.identity(20), (shift - this.folderTop) * rowHeight + 1, 20);
         }

         // A scroll bar is added only when there are more than the four visible folders.
         if(folderStore.folders.size() > count1) {
            UiUtils.drawScrollBar(g1, folderStore.folders.size(), count1, this.folderTop, 0, img1.getHeight());
         }

         g1.setColor(1144746);
         g1.drawRect(0, 0, img1.getWidth() - 1, img1.getHeight() - 1);
         // Records the popup area in canvas coordinates by adding the current translation, because
         // taps arrive untranslated, while the image itself is drawn at y 0 of the translated
         // content.
         int translateY = g.getTranslateY();
         this.folderListArea = new Rectangle(this.parent.selectedTabX, translateY, img1.getWidth(), img1.getHeight());
         g.drawImage(img1, this.parent.selectedTabX, 0, 20);
      }

   }

   /**
    * Paints the list from the cached three-strip image, rebuilding the image when it is dirty or
    * stale, then repaints the selected row on top and adds the empty-folder text and scroll bar.
    */
   private synchronized void paintHeaders(Graphics g) {
      int rowH = 0 / itemHeight;
      int selectedY = 0;
      g.setFont(CommandCanvas.plainFont);
      Account account = CoreClient.getStore().getCurrentAccount();
      boolean isDirty = this.needsRedraw;
      this.needsRedraw = false;
      selectedY += 4;
      int areaTop = g.getTranslateY() + 4;
      this.headerArea = new Rectangle(0, areaTop, this.canvasWidth - 5, listHeight + itemHeight);
      int textX = UiUtils.identity(20);
      Image[] checkImages = null;

      try {
         // Prebuilt check images are needed only in multi-select mode on small screens;
         // paintHeader otherwise draws its own box.
         if(this.mode == 3 && smallScreen) {
            checkImages = new Image[]{CheckBoxItem.createCheckImage(16777215, false), CheckBoxItem.createCheckImage(16777215, true)};
         }

         // A dirty image is rebuilt from all three pages; a stale but not dirty one is rebuilt
         // from the old image shifted by one row, which needs focusIndex from the last key step.
         if(this.headersStale || isDirty) {
            Log.debug("EFV dHL refreshing headers");
            // the cached image stacks the previous, visible and next pages of headers
            int sectionHeight = listHeight + itemHeight;
            Image image = Image.createImage(this.canvasWidth, sectionHeight * 3);
            Graphics vis = image.getGraphics();
            vis.setFont(CommandCanvas.plainFont);
            vis.setColor(15662846);
            vis.fillRect(0, 0, this.canvasWidth, image.getHeight());
            // last is the index of the extra row, so each loop below paints visibleCount + 1 rows
            // per strip.
            int last = visibleCount;
            // The previous page is drawn slot by slot, skipping nulls, while the visible and next
            // pages stop at their first null slot.
            if(isDirty) {
               int itemY = 0;

               for(int index = 0; index <= last; ++index) {
                  if(this.previousHeaders[index] != null) {
                     this.paintHeader(vis, checkImages, this.previousHeaders[index], textX, itemY, false);
                  }

                  itemY += itemHeight;
               }

               itemY = sectionHeight;

               for(int index = 0; index <= last && this.headers[index] != null; ++index) {
                  this.paintHeader(vis, checkImages, this.headers[index], textX, itemY, false);
                  itemY += itemHeight;
               }

               itemY = sectionHeight << 1;

               for(int index = 0; index <= last && this.nextHeaders[index] != null; ++index) {
                  this.paintHeader(vis, checkImages, this.nextHeaders[index], textX, itemY, false);
                  itemY += itemHeight;
               }
            } else {
               // After one step down (game action 6) the old strip is shifted up by one row and
               // only the new bottom row of the middle strip is painted, at 2 × sectionHeight -
               // itemHeight.
               if(this.focusIndex == 6) {
                  if(this.cachedImage != null) {
                     vis.drawImage(this.cachedImage, 0, -itemHeight, 20);
                  }

                  if(this.headers[last] != null) {
                     this.paintHeader(vis, checkImages, this.headers[last], textX, (sectionHeight << 1) - itemHeight, false);
                  }
               }

               // After one step up (game action 1) the new top row of the middle strip is painted
               // at sectionHeight and the old strip is drawn shifted down by one row.
               if(this.focusIndex == 1) {
                  this.paintHeader(vis, checkImages, this.headers[0], textX, sectionHeight, false);
                  if(this.cachedImage != null) {
                     vis.drawImage(this.cachedImage, 0, itemHeight, 20);
                  }
               }
            }

            this.cachedImage = image;
            this.headersStale = false;
         }

         // Cleared after every paint so a later rebuild does not reuse a stale scroll direction.
         this.focusIndex = -1;
         if(this.cachedImage != null) {
            // Drawing at 4 - sectionHeight puts the middle strip at y 4. Example: itemHeight 40
            // and visibleCount 6 give sectionHeight 280, so the image is drawn at -276.
            g.drawImage(this.cachedImage, 0, 4 - (listHeight + itemHeight), 20);
            selectedY = 4 + this.selectedOffset * itemHeight;
         }

         // The selected row is repainted over the cached image with the highlight and the marquee
         // shift, so the cache never holds selection state.
         MailHeader selected = this.currentHeader();
         if(this.selectedOffset >= 0 && selected != null) {
            this.paintHeader(g, checkImages, selected, textX, selectedY, true);
         }
      } catch (Throwable e) {
         throw e;
      }

      MailDataStore folderStore = this.getFolderContents();
      Folder folder = (Folder)folderStore.folders.valueAt(this.folderIndex);
      boolean emptyFolder = folder.messageIds == null || folder.messageIds.isEmpty();
      // With an empty visible page, a missing sync time shows the loading text and schedules a
      // wait task two minutes later; otherwise the no-messages text appears only when the folder
      // has no ids.
      if(this.headers[0] == null) {
         g.setColor(1144746);
         if(account.lastSyncTime == 0L) {
            g.drawString(Strings.loadingMoreTitle, this.canvasWidth / 2, this.getContentHeight() / 2, 17);
            CoreClient.scheduleTask(new SyncWaitTask(this), 120000L);
         } else if(emptyFolder) {
            g.drawString(Strings.NO_MESSAGES_TEXT, this.canvasWidth / 2, this.getContentHeight() / 2, 17);
         }
      }

      // The scroll bar is sized by the folder's message count and positioned by firstIndex.
      if(!emptyFolder && isScrollable(folder.messageIds.size(), visibleCount)) {
         UiUtils.drawScrollBar(g, folder.messageIds.size(), visibleCount, this.firstIndex + rowH, 0, this.getContentHeight());
      }

   }

   /**
    * A list scrolls only when it holds more messages than the visibleCount + 1 drawable rows.
    * Example: with 6 visible, 7 messages give false and 8 give true; the -1 from countHeaders for
    * an empty folder gives false.
    */
   private static boolean isScrollable(int total, int visible) {
      return total > 0 && visible + 1 < total;
   }

   /**
    * Draws one message row at itemY: status and overlay icons at the left, sender and date on the
    * first line, the clipped and possibly scrolled subject on the second, then a separator line.
    */
   private void paintHeader(Graphics g, Image[] checkImages, MailHeader msg, int textX, int itemY, boolean selected) {
      int iconX = UiUtils.identity(2);
      // Rows stop 5 pixels short of the right edge when a scroll bar is shown.
      int scrollInset = !isScrollable(this.countHeaders(), visibleCount)?0:5;
      if(selected) {
         g.setColor(5066061);
         g.fillRect(0, itemY - 2, this.canvasWidth - scrollInset, itemHeight + 1);
      }

      itemY += 2;
      int iconId = Config.ICON_HEADER_NONE;
      // Importance values 3, 4 or 6, 5 and any other map to their own icons; with importance -1 a
      // read message gets ICON_HEADER_UNREAD_OFF and an unread one keeps ICON_HEADER_NONE.
      if(msg.importance != -1) {
         switch(msg.importance) {
         case 3:
            iconId = Config.ICON_HEADER_THREE;
            break;
         case 4:
         case 6:
            iconId = Config.ICON_HEADER_SIX_FOUR;
            break;
         case 5:
            iconId = Config.ICON_HEADER_FIVE;
            break;
         default:
            iconId = Config.ICON_HEADER_OTHER;
         }
      } else if(!msg.unread) {
         iconId = Config.ICON_HEADER_UNREAD_OFF;
      }

      g.setFont(msg.unread?CommandCanvas.boldFont:CommandCanvas.plainFont);
      ImageLoader.drawIcon(g, iconId, iconX, itemY);
      // An expanded message gets a triangle drawn over the icon's lower left corner in the row's
      // background colour.
      if(msg.expanded) {
         int previousColor = g.getColor();
         g.setColor(selected?5066061:15662846);
         g.fillTriangle(iconX, itemY + 16, iconX + 8, itemY + 16, iconX, itemY + 16 - 8);
         g.setColor(previousColor);
      }

      if(msg.flagged) {
         ImageLoader.drawIcon(g, Config.ICON_FLAGGED, iconX, itemY);
      }

      // Replied and forwarded overlays are mutually exclusive: both flags together use the
      // combined icon.
      if(msg.replied && msg.forwarded) {
         ImageLoader.drawIcon(g, Config.ICON_REPLIED_ATTACHED, iconX, itemY);
      } else if(msg.forwarded) {
         ImageLoader.drawIcon(g, Config.ICON_ATTACHMENT, iconX, itemY);
      } else if(msg.replied) {
         ImageLoader.drawIcon(g, Config.ICON_REPLIED, iconX, itemY);
      }

      // In multi-select mode the check state comes from selectedIds holding the message's localId;
      // small screens centre a prebuilt image on the icon (anchor 3 is HCENTER|VCENTER), larger
      // ones draw a 16-pixel box rowPadding below the row top.
      if(this.mode == 3) {
         boolean checked = this.selectedIds.contains(new Integer(msg.localId));
         if(smallScreen && checkImages != null) {
            g.drawImage(checkImages[checked?1:0], iconX + 8, itemY + 8, 3);
         } else {
            int boxY = itemY + rowPadding;
            g.setColor(selected?16777215:0);
            g.drawRect(iconX, boxY, 16, 16);
            if(checked) {
               g.drawImage(ImageLoader.loadIcon(Config.ICON_CHECKED), iconX, boxY, 20);
            }
         }
      }

      // Priority is measured against 5: above it gets the high icon, below it the low icon, and
      // exactly 5 gets none.
      if(msg.priority > 5) {
         ImageLoader.drawIcon(g, Config.ICON_PRIORITY_HIGH, iconX, itemY);
      } else if(msg.priority < 5) {
         ImageLoader.drawIcon(g, Config.ICON_PRIORITY_LOW, iconX, itemY);
      }

      String dateText = AddressFormatter.formatRelativeDate(msg.date);
      int dateWidth = g.getFont().stringWidth(dateText);
      g.setColor(selected?16777215:0);
      // Right text margin of 7 pixels; the date is right-aligned there (anchor 24 is TOP|RIGHT)
      // and the sender is ellipsized to fit the space left of the date.
      int textRight = this.canvasWidth - 2 - 5;
      g.drawString(UiUtils.ellipsize(msg.sender, textRight - textX - dateWidth, g.getFont()), textX, itemY, 20);
      g.setColor(selected?15662846:1144746);
      g.drawString(dateText, UiUtils.identity(textRight), itemY, 24);
      int cutoff = 0;
      // The subject shift cycles through overflow + 20 offsets and holds at overflow for the last
      // 20. Example: overflow 50 scrolls for offsets 0 to 50, holds at 50 for 55 to 65 and
      // restarts at 70.
      if(selected && this.marqueeNeeded) {
         int overflow = g.getFont().stringWidth(msg.subject) - textRight + 16 + 2;
         if((cutoff = marqueeOffset % (overflow + 20)) > overflow) {
            cutoff = overflow;
         }
      }

      int subjectY = itemY + (CommandCanvas.plainFontHeight + 4);
      int prevClipX = g.getClipX();
      int prevClipWidth = g.getClipWidth();
      // Clips the subject to start at textX so the shifted text does not overwrite the icons, then
      // restores the previous clip.
      g.setClip(textX, g.getClipY(), prevClipWidth - textX - scrollInset, g.getClipHeight());
      g.drawString(msg.subject, textX - cutoff, subjectY, 20);
      g.setClip(prevClipX, g.getClipY(), prevClipWidth, g.getClipHeight());
      g.setColor(5066061);
      int separatorY = subjectY + (CommandCanvas.plainFontHeight + 4);
      g.drawLine(6, separatorY, this.canvasWidth - scrollInset, separatorY);
   }

   /**
    * Returns the localized or stored folder name with the folder's count in brackets when
    * positive, for example a folder named Work with count 3 gives Work(3); with no item store it
    * returns an empty title.
    */
   public final String getTitle() {
      MailDataStore folderStore = this.getFolderContents();
      if(folderStore == null) {
         return "";
      } else {
         Folder folder = folderStore.getFolder(this.folderIndex);
         String name = folder.getName();
         if(folder.parentId == 0) {
            switch(folder.folderId) {
            case 1:
               name = ResourceTable.getLocalizedOr("folder.inbox", this.getCurrentFolder().localeTag, Strings.FOLDER_INBOX);
               break;
            case 2:
               name = ResourceTable.getLocalizedOr("folder.outbox", this.getCurrentFolder().localeTag, Strings.FOLDER_OUTBOX);
               break;
            case 3:
            default:
               break;
            case 4:
               name = ResourceTable.getLocalizedOr("folder.drafts", this.getCurrentFolder().localeTag, Strings.FOLDER_DRAFTS);
               break;
            case 5:
               name = ResourceTable.getLocalizedOr("folder.sent", this.getCurrentFolder().localeTag, Strings.FOLDER_SENT);
            }
         }

         StringBuffer title = (new StringBuffer()).append(name);
         String unreadText;
         if(folder.count > 0) {
            unreadText = (new StringBuffer()).append("(").append(folder.count).append(")").toString();
         } else {
            unreadText = "";
         }

         return title.append(unreadText).toString();
      }
   }

   /**
    * Rebuilds the view for the current account: resizes the pages, resets the folder to index 0,
    * loads the saved position from the account, refills all three pages and rebuilds the commands.
    */
   public final synchronized void reloadFolder() {
      setVisibleCount(this.getContentHeight() / itemHeight);
      this.firstIndex = 0;
      this.folderIndex = 0;
      this.folderCursor = 0;
      this.folderTop = 0;
      Account ai = CoreClient.getStore().getCurrentAccount();
      Log.debug((new StringBuffer()).append("ACTIVE:").append(ai.accountName).toString());
      this.needsRedraw = true;
      SyncMapStore ds = this.getFolderContents();
      // Registers this view for header change callbacks from the item store.
      ds.listener = this;
      // All three pages get visibleCount + 1 slots, matching what paintHeaders draws per strip.
      this.headers = new MailHeader[visibleCount + 1];
      this.previousHeaders = new MailHeader[visibleCount + 1];
      this.nextHeaders = new MailHeader[visibleCount + 1];
      // preservedOffset is the selection before the reload; -1 there forces no selection
      // afterwards, whatever the account saved.
      int preservedOffset = this.selectedOffset;
      this.selectedOffset = ai.selectedIndex;
      this.firstIndex = ai.mode;
      this.mode = ai.nextHeaders;
      this.selectedIds = ai.selectedIds;
      // reload set to true bypasses the cached pages, so every header comes fresh from the store.
      this.refreshHeaders((Value)null, true);
      // A saved -1 becomes row 0 when the folder has messages, but the next check clears it again
      // if the previous offset was -1.
      if(this.selectedOffset == -1 && this.headers[0] != null) {
         this.selectedOffset = 0;
      }

      // An empty first page also clears the selection and scrolls back to the top, since a saved
      // offset would point at nothing.
      if(preservedOffset == -1 || this.selectedOffset != -1 && this.headers[0] == null) {
         this.selectedOffset = -1;
         if(this.headers[0] == null) {
            this.firstIndex = 0;
         }
      }

      Log.debug((new StringBuffer()).append("EFV initCurAcctVw firstIndex:").append(this.firstIndex).append(" selectedOffset:").append(this.selectedOffset).toString());
      // Command labels come from the account, so they are rebuilt for each account on reload.
      this.composeCommand = new Command(ai.getMenuLabel("commandCompose"), 1, 3);
      this.markUnreadCommand = new Command(ai.getMenuLabel("commandMarkUnread"), 1, 8);
      ai.isDefault = false;
      this.updateCommands();
   }

   /**
    * Refreshes the pages for a header change only when it concerns the shown folder, this view is
    * current in its parent, and the account is null or the current one; then it clears the
    * account's pending change list.
    */
   public final synchronized void onHeadersChanged(Account account, int folderId, Value changeItem, boolean refresh) {
      Log.debug((new StringBuffer()).append("EmailFolderView.updateVisibleHeaders folderId:").append(folderId).append(" changeItem:").append(changeItem).append(" bRefresh:").append(true).toString());
      if(folderId != this.getFolderContents().getFolderId(this.folderIndex)) {
         return;
      }

      if(this.parent == null || this.parent.getCurrentView() != this) {
         return;
      }

      if(account != null && !account.equals(this.getCurrentFolder())) {
         return;
      }

      // Passing changeItem makes loadHeaders refetch only the changed header and reuse every other
      // one already held.
      this.refreshHeaders(changeItem, false);
      CommandCanvas.painted = false;
      Account ai = this.getCurrentFolder();
      ai.changedItems = new Vector();
   }

   /**
    * Does nothing before reloadFolder has created the pages or when they are empty.
    */
   private void refreshHeaders(Value changeItem, boolean reload) {
      if(this.headers != null && this.headers.length != 0) {
         this.fillHeaders(changeItem, reload, this.headers.length);
      }
   }

   /**
    * Loads the three pages from the current folder, each count slots long, and marks the image
    * dirty. Example: visibleCount 6 and firstIndex 10 read indices 3 to 9, 10 to 16 and 17 to 23.
    */
   private void fillHeaders(Value changeItem, boolean reload, int count) {
      Folder currentFolder = (Folder)this.getFolderContents().folders.valueAt(this.folderIndex);
      this.fillCount = 0;
      this.previousHeaders = this.loadHeaders(-(visibleCount + 1), currentFolder, reload, count, changeItem);
      this.headers = this.loadHeaders(0, currentFolder, reload, count, changeItem);
      this.nextHeaders = this.loadHeaders(visibleCount + 1, currentFolder, reload, count, changeItem);
      this.needsRedraw = true;
   }

   /**
    * Fills count slots starting at firstIndex + offset; indices outside the folder give -1 ids and
    * leave their slots null.
    */
   private MailHeader[] loadHeaders(int offset, Folder currentFolder, boolean reload, int count, Value changeItem) {
      int actualOffset = offset + this.firstIndex;
      MailHeader[] loaded = new MailHeader[count];
      int len = loaded.length;

      for(int index = 0; index < len; ++index) {
         int headerId = currentFolder.getMailId(index + actualOffset);
         if(-1 != headerId) {
            MailHeader header = null;
            if(!reload) {
               // reuse headers already held by the three pages unless this one changed
               if((header = findCachedHeader(headerId, changeItem, this.headers)) == null) {
                  header = findCachedHeader(headerId, changeItem, this.previousHeaders);
               }

               if(header == null) {
                  header = findCachedHeader(headerId, changeItem, this.nextHeaders);
               }
            }

            // Falls back to the store when reloading, when the header was the changed item, or
            // when no page held it.
            if(header == null) {
               header = this.getFolderContents().getHeaderById(headerId);
            }

            loaded[index] = header;
         }
      }

      return loaded;
   }

   /**
    * Searches one page for the id, but returns null for the changed item so that it is read again
    * from the store.
    */
   private static MailHeader findCachedHeader(int headerId, Value changeItem, MailHeader[] cache) {
      if(changeItem == null || headerId != ((ItemIdentifier)changeItem).getIntId()) {
         int index = cache.length;

         while(--index >= 0) {
            MailHeader header;
            if((header = cache[index]) != null && header.localId == headerId) {
               return header;
            }
         }
      }

      return null;
   }

   /**
    * True when the selected message is not the folder's last.
    */
   public final boolean hasNextMessage() {
      Folder folder = (Folder)this.getFolderContents().folders.valueAt(this.folderIndex);
      return this.firstIndex + this.selectedOffset < folder.messageIds.size() - 1;
   }

   /**
    * Moves the selection to the next message, scrolling the page when the selection is on the last
    * regular row. Example: visibleCount 6 and selectedOffset 5 raise firstIndex instead; the
    * header is opened even when there is no next message.
    */
   public final void openNextMessage() {
      Folder folder = (Folder)this.getFolderContents().folders.valueAt(this.folderIndex);
      if(this.firstIndex + this.selectedOffset < folder.messageIds.size() - 1) {
         if(this.selectedOffset < visibleCount - 1) {
            ++this.selectedOffset;
         } else {
            ++this.firstIndex;
            this.headersStale = true;
         }

         Log.debug((new StringBuffer()).append("EFV openNxtMsg firstIndex:").append(this.firstIndex).append(" selectedOffset:").append(this.selectedOffset).toString());
      }

      this.openHeader(true, false);
   }

   public final boolean hasPreviousMessage() {
      if(this.firstIndex + this.selectedOffset > 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Moves the selection up one message, scrolling the page from row 0, then opens it with the
    * backwards flag set.
    */
   public final void openPreviousMessage() {
      if(this.firstIndex + this.selectedOffset > 0) {
         if(this.selectedOffset > 0) {
            --this.selectedOffset;
         } else {
            --this.firstIndex;
            this.headersStale = true;
         }

         Log.debug((new StringBuffer()).append("EFV openPrvMsg firstIndex:").append(this.firstIndex).append(" selectedOffset:").append(this.selectedOffset).toString());
      }

      this.openHeader(true, true);
   }

   /**
    * Reads from the visible page, so the result is null when nothing is selected or the slot is
    * empty.
    */
   private MailHeader currentHeader() {
      return this.selectedOffset < 0?null:this.headers[this.selectedOffset];
   }

   /**
    * Builds the tab's icon list: a second icon marks a default account when it is not the current
    * account on the current view. For the generic account icon a free slot is assigned when
    * lastError is 0, and lastError is packed into bits 16 and up.
    */
   public final int[] getTabIcons(int tabIndex) {
      Account account = CoreClient.getStore().accounts.get(tabIndex);
      int[] tabs;
      if(account.isDefault && (CoreClient.getStore().getCurrentAccount() != account || SdccApplication.getInstance().tabs.getCurrentView() != this)) {
         tabs = new int[2];
         tabs[1] = Config.ICON_CURRENT_ACCOUNT;
      } else {
         tabs = new int[1];
      }

      tabs[0] = ResourceTable.getIconId(account.localeTag);
      if(tabs[0] == ResourceTable.getIconId("generic_isp.png")) {
         if(account.lastError == 0) {
            UiUtils.assignFreeSlot(CoreClient.getStore().accounts.getNames(), account);
         }

         // the generic icon carries the account colour in its upper bits
         tabs[0] |= account.lastError << 16;
      }

      return tabs;
   }

   /**
    * Opens the selected header: a message in folder 4, which the title code labels drafts, is
    * marked read and reopened for editing; any other is loaded by a background MessageViewerInit
    * while a wait dialog is shown.
    */
   private void openHeader(boolean animate, boolean backwards) {
      MailDataStore mailDataStore = this.getFolderContents();
      if(this.headersStale) {
         this.refreshHeaders((Value)null, false);
      }

      Folder folder = (Folder)mailDataStore.folders.valueAt(this.folderIndex);
      MailHeader cur = this.currentHeader();
      // Outside folder 2 (labelled outbox), opening an unread message swaps the mark-read command
      // for mark-unread.
      if(folder.folderId != 2 && cur.unread) {
         this.removeCommand(Commands.markRead);
         this.addCommand(this.markUnreadCommand);
      }

      if(cur.folderId == 4) {
         if(cur.unread) {
            cur.unread = false;
            folder.decrementUnread();
            mailDataStore.saveFolder(folder);
            mailDataStore.updateHeader(cur, false);
         }

         Z7Socrates.setCurrentDisplayable(new ComposeScreen(cur, mailDataStore));
      } else {
         // The viewer is created here but shown by onMessageOpened when the background loader
         // finishes.
         MessageViewer msgView = new MessageViewer();
         InfoDialog dialog = CommandCanvas.showDialog(Strings.PLEASE_WAIT, 256, msgView);
         dialog.enabled = true;
         dialog.setData((Object)this);
         DateUtil.startThread(new MessageViewerInit(this, cur, msgView, dialog, animate, backwards));
      }
   }

   /**
    * Rebuilds the soft commands from scratch: multi-select gets only the batch commands, normal
    * mode gets the general ones plus selection-dependent ones while a row is selected.
    */
   private void updateCommands() {
      this.clearCommands();
      if(this.mode == 3) {
         this.addCommand(Commands.deleteSelected);
         this.addCommand(Commands.moveToFolder);
         this.addCommand(Commands.cancel);
      } else {
         this.addCommand(Commands.sync);
         this.addCommand(this.composeCommand);
         this.addCommand(Commands.settings);
         if(Config.enabled) {
            this.addCommand(Commands.help);
         }

         if(this.selectedOffset > -1) {
            this.addCommand(Config.useAltCommand?Commands.deleteAlt:Commands.delete);
            Folder folder = (Folder)this.getFolderContents().folders.valueAt(this.folderIndex);
            if(folder.folderId != 2) {
               this.addCommand(Commands.reply);
               // Reply and the read toggle are skipped in folder 2; mark-unread is offered only
               // for a selected header that is already read.
               MailHeader header = visibleCount + 1 > this.selectedOffset?this.currentHeader():null;
               this.addCommand(header != null && !header.unread?this.markUnreadCommand:Commands.markRead);
            }

            this.addCommand(Commands.markMultiple);
            this.addCommand(Commands.blockSender);
         }

         this.addCommand(Commands.about);
      }
   }

   /**
    * Adds or removes the selected message's id; removing the last id leaves multi-select mode and
    * rebuilds the commands.
    */
   private void toggleSelection() {
      Integer headerId = new Integer(this.currentHeader().localId);
      if(!this.selectedIds.contains(headerId)) {
         this.selectedIds.addElement(headerId);
      } else {
         this.selectedIds.removeElement(headerId);
         if(this.selectedIds.isEmpty()) {
            this.mode = 0;
            this.selectedIds = null;
            this.updateCommands();
         }
      }

   }

   /**
    * The soft key maps to delete whenever a row is selected, and to nothing otherwise.
    */
   protected final Command getSoftKeyCommand(int id) {
      return this.selectedOffset >= 0?Commands.delete:null;
   }

   /**
    * Handles a key by MIDP game action (1 up, 6 down, 8 fire, 2 left, 5 right): with the popup
    * open it moves the folder cursor or picks a folder and always returns true; otherwise it moves
    * the selection and returns true only after a move that updated the read commands.
    */
   public final boolean handleKey(int keyCode) {
      boolean moved = false;
      int gameAction = this.getGameAction(keyCode);
      if(this.folderListOpen) {
         MailDataStore folderStore = this.getFolderContents();
         // Down moves the cursor to row 3, then scrolls the popup, and stops at the last folder.
         if(gameAction == 6 && this.folderTop + this.folderCursor < folderStore.folders.size() - 1) {
            if(this.folderCursor < 3) {
               ++this.folderCursor;
            } else {
               ++this.folderTop;
            }
         } else if(gameAction == 1 && (this.folderTop > 0 || this.folderCursor >= 0)) {
            if(this.folderCursor > 0) {
               --this.folderCursor;
            } else if(this.folderTop > 0) {
               --this.folderTop;
            }
         } else if(gameAction == 8) {
            if(this.folderIndex != this.folderCursor + this.folderTop) {
               // In move mode the picked folder becomes the target for the selected ids, moved by
               // a background PendingRunnable behind a wait dialog; the shown folder does not
               // change.
               if(this.mode == 1) {
                  SyncDataStore dataStore = CoreClient.getStore().getCurrentAccount().getDataStore();
                  short targetFolderId = dataStore.getItemStore().getFolderId(this.folderCursor + this.folderTop);
                  if(this.selectedIds != null && this.selectedIds.size() > 0) {
                     CommandCanvas.showDialog(Strings.PLEASE_WAIT, 256, null);
                     this.selectedOffset = -1;
                     DateUtil.startThread(new PendingRunnable(this, dataStore, targetFolderId));
                  }

                  this.mode = 0;
                  this.needsRedraw = true;
               } else {
                  this.folderIndex = this.folderCursor + this.folderTop;
                  this.refreshHeaders((Value)null, true);
                  this.needsRedraw = true;
                  Log.debug((new StringBuffer()).append("Folder Changed to ").append(this.getTitle()).toString());
               }
            }

            this.updateCommands();
            this.folderListOpen = false;
         } else if(gameAction != 2 && gameAction != 5) {
            if(CommandCanvas.isMenuKey(gameAction)) {
               this.folderListOpen = false;
               this.updateCommands();
            }
         } else {
            this.folderListOpen = false;
            this.mode = 0;
            if(this.selectedIds != null) {
               this.selectedIds.removeAllElements();
               this.selectedIds = null;
            }

            this.updateCommands();
         }

         return true;
      } else {
         MailDataStore mailDataStore = this.getFolderContents();
         Folder folder = (Folder)mailDataStore.folders.valueAt(this.folderIndex);
         if(gameAction == 6) {
            // Down on the folder's last message wraps to the top and forces a full redraw.
            if(this.selectedOffset + this.firstIndex >= folder.messageIds.size() - 1 && this.headers[0] != null) {
               this.firstIndex = 0;
               this.selectedOffset = 0;
               this.needsRedraw = true;
               this.headersStale = true;
            } else if(this.selectedOffset < visibleCount - 1) {
               // Down does not move onto an empty slot; on the last regular row it scrolls the
               // page instead.
               if(this.headers[this.selectedOffset + 1] == null) {
                  return true;
               }

               ++this.selectedOffset;
               // Reaching row 0 here means the selection came from -1, so the selection-dependent
               // commands are added.
               if(this.selectedOffset == 0) {
                  this.updateCommands();
               }
            } else {
               ++this.firstIndex;
               this.headersStale = true;
            }

            // Records the direction so paintHeaders can shift the cached image by one row.
            this.focusIndex = gameAction;
            moved = true;
         } else if(gameAction == 1 && (this.firstIndex > 0 || this.selectedOffset >= 0)) {
            if(this.selectedOffset > 0) {
               --this.selectedOffset;
            } else if(this.firstIndex > 0) {
               --this.firstIndex;
               this.headersStale = true;
            } else if(this.selectedOffset == 0 && this.mode != 3) {
               --this.selectedOffset;
               this.updateCommands();
               this.stopMarquee(true);
               return true;
            }

            this.focusIndex = gameAction;
            moved = true;
         } else if(gameAction == 8) {
            Log.debug((new StringBuffer()).append("SELECTED HEADER=").append(this.selectedOffset).toString());
            if(this.selectedOffset > -1) {
               if(this.mode == 3) {
                  this.toggleSelection();
                  this.needsRedraw = true;
               } else {
                  this.openHeader(false, false);
               }
            } else {
               this.clearCommands();
               this.addCommand(Commands.cancel);
               this.folderListOpen = true;
            }

            Log.debug((new StringBuffer()).append("FolderList Open:").append(this.folderListOpen).toString());
            return true;
         }

         // Pages are refilled here after a scroll step, before the marquee reads the new selected
         // header.
         if(this.headersStale) {
            this.refreshHeaders((Value)null, false);
         }

         this.startMarquee();
         // Outside folder 2, with a selection, no dialog and normal mode, a move swaps the read
         // commands to match the new message.
         if(folder.folderId != 2 && moved && this.selectedOffset != -1 && !CommandCanvas.hasDialogs() && this.mode == 0) {
            if(this.currentHeader().unread) {
               this.addCommand(Commands.markRead);
               this.dropCommand(this.markUnreadCommand);
            } else {
               this.dropCommand(Commands.markRead);
               this.addCommand(this.markUnreadCommand);
            }

            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Returns the folder's message count, or -1 when the folder has none.
    */
   private int countHeaders() {
      MailDataStore mailDataStore = this.getFolderContents();
      Folder folder = (Folder)mailDataStore.folders.valueAt(this.folderIndex);
      boolean emptyFolder = folder.messageIds == null || folder.messageIds.isEmpty();
      return emptyFolder?-1:folder.messageIds.size();
   }

   /**
    * Maps a tap to key actions: a tap on a tab clears the selection or toggles the folder popup, a
    * tap in the popup moves the cursor or picks a folder, and a tap on a header row selects or
    * opens it.
    */
   protected final boolean onSecondaryTap(int pressX, int pressY) {
      for(int i = 0; i < this.parent.tabRegions.length; ++i) {
         if(this.parent.tabRegions[i].contains(pressX, pressY)) {
            ++this.inputEvents;
            // Example: with a selection, row 0 is selected and Up is sent, which scrolls up from a
            // scrolled page or clears the selection at the top; without one, fire opens the popup,
            // and with the popup open the menu key closes it.
            if(!this.folderListOpen && this.selectedOffset != -1) {
               this.selectedOffset = 0;
               this.handleKey(this.getKeyCode(1));
            } else {
               this.handleKey(this.folderListOpen?CommandCanvas.menuKey:this.getKeyCode(8));
            }

            return true;
         }
      }

      if(this.folderListOpen) {
         if(this.folderListArea != null && this.folderListArea.contains(pressX, pressY)) {
            // Each of the popup's four rows is a quarter of its height; the row counts from
            // folderTop, so it matches folderCursor directly.
            int rowSize = (this.folderListArea.bottom - this.folderListArea.top) / 4;
            int row = (pressY - this.folderListArea.top) / rowSize;
            if(this.folderCursor == row) {
               this.handleKey(this.getKeyCode(8));
            } else {
               this.folderCursor = row;
            }
         } else {
            this.folderListOpen = false;
            this.updateCommands();
         }

         return true;
      } else if(this.headerArea.contains(pressX, pressY)) {
         // The row is the tap's distance below the list top divided by the row height; a tap on
         // the selected row opens it like fire.
         int row = (pressY - 0 % itemHeight - this.headerArea.top) / itemHeight;
         if(row == this.selectedOffset) {
            this.handleKey(this.getKeyCode(8));
         } else if(this.headers[row] != null) {
            // move next to the tapped row and let the key handler do the step
            if(this.selectedOffset < row) {
               int previousOffset = this.selectedOffset;
               this.selectedOffset = row - 1;
               if(previousOffset < 0) {
                  this.updateCommands();
               }

               this.handleKey(this.getKeyCode(6));
            } else {
               this.selectedOffset = row + 1;
               this.handleKey(this.getKeyCode(1));
            }
         }

         return true;
      } else {
         return super.onSecondaryTap(pressX, pressY);
      }
   }

   /**
    * Dispatches the soft commands; delete, move and multi-select set mode and open a dialog or the
    * popup, while the read toggles update the header, the folder's count and the store at once.
    */
   public final void commandAction(Command cmd, Displayable d) {
      MailDataStore mailDataStore = this.getFolderContents();
      if(cmd == Commands.settings) {
         Z7Socrates.setCurrentDisplayable(new SettingsDisplay());
      } else if(cmd == Commands.sync) {
         Account account = CoreClient.getStore().getCurrentAccount();
         // A sync is submitted only when the account is not already syncing; otherwise a
         // sync-in-progress notice is shown.
         if(!AccountRegistry.isSyncing(account)) {
            CommandCanvas.showDialog(Strings.PLEASE_WAIT, 128, null);
            TaskScheduler.submitCheckForUpdates(account, null);
            return;
         }

         CommandCanvas.showDialog(Strings.syncInProgressMessage, 512, null);
      } else if(cmd == Commands.reply) {
         // Replies are built from a copy of the selected header with folderId -1 and replyType 2,
         // leaving the shown header unchanged.
         MailHeader reply = new MailHeader(this.currentHeader());
         reply.folderId = -1;
         reply.replyType = 2;
         Z7Socrates.setCurrentDisplayable(new ComposeScreen(reply, mailDataStore));
      } else if(cmd == this.composeCommand) {
         Z7Socrates.setCurrentDisplayable(new ComposeScreen(null, mailDataStore));
      } else if(cmd == Commands.delete || cmd == Commands.deleteAlt) {
         // Mode 2 tells onDialogCommand that the confirmation answers a delete.
         this.mode = 2;
         CommandCanvas.showDialog(Strings.deleteConfirm, 2, this);
      } else if(cmd == Commands.moveToFolder || cmd == Commands.moveToFolderAlt) {
         // Move mode opens the folder popup; the move itself happens when fire picks a folder in
         // handleKey.
         this.mode = 1;
         this.folderListOpen = true;
         this.clearCommands();
         this.addCommand(Commands.cancel);
      } else if(cmd == Commands.cancel) {
         // Cancel discards the multi-selection or closes the popup and always returns to normal
         // mode.
         if(this.mode == 3) {
            if(this.selectedIds != null) {
               this.selectedIds.removeAllElements();
               this.selectedIds = null;
            }
         } else if(this.mode == 1 || this.folderListOpen) {
            this.folderListOpen = false;
         }

         this.needsRedraw = true;
         this.mode = 0;
         this.updateCommands();
      } else if(cmd == Commands.markRead) {
         // The read toggles change the header in memory, adjust the folder's count, save the
         // folder and refresh the header in the store.
         MailHeader header = this.currentHeader();
         Folder folder = (Folder)mailDataStore.folders.valueAt(this.folderIndex);
         header.unread = false;
         folder.decrementUnread();
         mailDataStore.saveFolder(folder);
         mailDataStore.refreshHeader(header);
         this.needsRedraw = true;
         this.addCommand(this.markUnreadCommand);
         this.dropCommand(Commands.markRead);
      } else if(cmd == this.markUnreadCommand) {
         MailHeader header = this.currentHeader();
         header.unread = true;
         this.needsRedraw = true;
         Folder folder = (Folder)mailDataStore.folders.valueAt(this.folderIndex);
         folder.incrementUnread();
         mailDataStore.saveFolder(folder);
         mailDataStore.refreshHeader(header);
         this.dropCommand(this.markUnreadCommand);
         this.addCommand(Commands.markRead);
      } else if(cmd == Commands.markMultiple) {
         // Multi-select starts with the current message already checked.
         this.mode = 3;
         this.selectedIds = new Vector();
         this.toggleSelection();
         this.updateCommands();
         this.needsRedraw = true;
      } else if(cmd == Commands.deleteSelected) {
         this.mode = 2;
         // The confirmation text carries the number of checked messages.
         String[] texts = new String[]{Integer.toString(this.selectedIds.size())};
         CommandCanvas.showDialog(StringUtils.format(Strings.SELECTED_COUNT_FORMAT, texts), 2, this);
      } else if(cmd == Commands.blockSender) {
         // pendingKeys 10001 marks the confirmation as a block-sender prompt; the sender is
         // attached to the dialog as its data for onDialogCommand.
         this.pendingKeys = 10001;
         Vector blockedSenders = (ObjectList)SettingsMediator.getSetting((short)256, 0, 12);
         MailHeader header = this.currentHeader();
         String sender = mailDataStore.getMessage(header.mailId, header.folderId).getSender().getAddress();
         String[] params = new String[]{sender};
         if(blockedSenders.contains(sender)) {
            CommandCanvas.showInfoDialog(StringUtils.format(Strings.ALREADY_BLOCKED_FORMAT, params));
            return;
         }

         CommandCanvas.showDialog(StringUtils.format(Strings.BLOCK_CONFIRM_FORMAT, params), 64, this).setData((Object)sender);
      } else if(cmd == Commands.help) {
         CommandCanvas.showDialog(AddressFormatter.getHelpText(false), 1, null);
      } else if(cmd == Commands.about) {
         // When Config.enabled is set, about goes to checkAutoStartExit instead of showing the
         // about text.
         if(Config.enabled) {
            SdccApplication.checkAutoStartExit();
            return;
         }

         CommandCanvas.showDialog(AddressFormatter.getHelpText(true), 1, null);
      } else if(cmd == Commands.camera) {
         Log.error("Attempt to access camera, not supported in binary");
      }
   }

   /**
    * Handles answers to this view's dialogs; pendingKeys 10002 is a read-receipt prompt, 10001 a
    * block-sender prompt, and mode 2 a delete confirmation.
    */
   public final void onDialogCommand(Command action, InfoDialog src) {
      // The read-receipt answer updates the selected header with false for the primary command and
      // true otherwise.
      if(10002 == this.pendingKeys) {
         MailHeader item = this.currentHeader();
         MailDataStore store = this.getFolderContents();
         if(action == src.primaryCommand) {
            store.updateHeader(item, false);
         } else {
            store.updateHeader(item, true);
         }
      }

      if(action == src.primaryCommand) {
         if(this.mode == 2) {
            // A confirmed delete of checked messages is submitted as one batch task and replaced
            // by a wait dialog; without checked ids only the selected header is deleted.
            if(this.selectedIds != null && this.selectedIds.size() != 0) {
               this.pendingFolder = CoreClient.getStore().getCurrentAccount();
               int transactionId = TaskScheduler.submitBatchDelete(this.pendingFolder, (short)256, this.selectedIds, this);
               this.selectedIds = null;
               CommandCanvas.clearDialogs();
               this.pendingDialog = new InfoDialog(Strings.PLEASE_WAIT, 256, transactionId);
               CommandCanvas.pushDialog(this.pendingDialog);
            } else {
               // Single deletes are done directly on the item store, and onChange then adjusts the
               // selection for the removal.
               this.getFolderContents().deleteHeader(this.currentHeader());
               CommandCanvas.removeDialog(src);
               this.needsRedraw = true;
               this.updateCommands();
            }

            this.mode = 0;
            UiBridge.notifyRepaint();
            this.startMarquee();
         } else {
            this.mode = 0;
            // A confirmed block adds the sender to the stored blocked list only when it is not
            // already on it.
            switch(this.pendingKeys) {
            case 10001:
               String sender = (String)src.getData();
               ObjectList blackList = (ObjectList)SettingsMediator.getSetting((short)256, 0, 12);
               if(!blackList.contains(sender)) {
                  blackList.add(sender);
                  EmailBlackListScreen.saveBlackList(blackList);
               }
               break;
            default:
               break;
            }

            this.pendingKeys = 0;
            CommandCanvas.removeDialog(src);
         }
      } else {
         // Declining a delete returns to multi-select when ids are still checked, otherwise to
         // normal mode.
         if(this.mode == 2) {
            if(this.selectedIds != null && this.selectedIds.size() > 0) {
               this.mode = 3;
            } else {
               this.mode = 0;
            }
         }

         this.pendingKeys = 0;
         CommandCanvas.removeDialog(src);
      }

      // For a dialog whose check is set, confirming also marks it as seen.
      if(action == src.primaryCommand && src.isChecked()) {
         src.markSeen();
      }

   }

   /**
    * Keeps the same message selected while the store adds (operation 0) or removes (operation 1)
    * items in the shown folder; for changes from elsewhere it only pulls a selection that is past
    * the end back into range.
    */
   public final synchronized void onChange(int accountId, PendingChange item, int operation) {
      MailDataStore store = this.getFolderContents();
      Folder currentFolder = (Folder)store.folders.valueAt(this.folderIndex);
      int adjustedIndex = -1;
      if(item != null && currentFolder != null && accountId == CoreClient.getStore().getCurrentAccount().accountId && currentFolder.folderId == item.getKind()) {
         MailHeader header;
         if((header = store.getHeaderFromSyncItem(item)) != null) {
            Folder headerFolder = (Folder)store.folders.get(header.folderId);
            adjustedIndex = headerFolder.containsId(header.localId);
            // At the very top a removal keeps row 0 selected only when hasNextMessage says at
            // least two messages remain.
            if(this.selectedOffset == 0 && this.firstIndex == 0) {
               if(operation == 1) {
                  this.selectedOffset = this.hasNextMessage()?0:-1;
               }
            } else if(this.selectedOffset == -1 && headerFolder.messageIds.size() > 0) {
               if(operation == 0) {
                  this.selectedOffset = 0;
               }
            } else if(this.selectedOffset > -1) {
               switch(operation) {
               case 0:
                  // an item was added above the selection
                  if(adjustedIndex <= this.firstIndex + this.selectedOffset) {
                     // Example: firstIndex 0, selectedOffset 2 and a new message at index 0 give
                     // selectedOffset 3, so the same message stays selected; a scrolled page
                     // raises firstIndex instead.
                     if(this.firstIndex > 0) {
                        ++this.firstIndex;
                        this.headersStale = true;
                     } else if(this.selectedOffset < visibleCount - 1) {
                        ++this.selectedOffset;
                     } else {
                        ++this.firstIndex;
                        this.headersStale = true;
                     }
                  }
                  break;
               case 1:
                  // an item was removed above the selection or the selected last one went away
                  if(adjustedIndex < this.firstIndex + this.selectedOffset || adjustedIndex == headerFolder.messageIds.size() - 1 && adjustedIndex == this.firstIndex + this.selectedOffset) {
                     if(this.firstIndex > 0) {
                        --this.firstIndex;
                        this.headersStale = true;
                     } else if(this.selectedOffset > -1) {
                        --this.selectedOffset;
                     }
                  }
                  break;
               default:
                  break;
               }
            }
         }
      } else if(currentFolder != null) {
         if(this.selectedOffset + this.firstIndex >= currentFolder.messageIds.size()) {
            if(this.firstIndex > 0) {
               --this.firstIndex;
               this.headersStale = true;
            } else if(this.selectedOffset > -1) {
               --this.selectedOffset;
            }
         }
      }

      Log.debug((new StringBuffer()).append("EFV cacheChanged to:").append(adjustedIndex).append(" firstIndex:").append(this.firstIndex).append(" selectedOffset:").append(this.selectedOffset).toString());
      // Every change ends with a full redraw, new commands, a marquee check and a repaint request.
      this.needsRedraw = true;
      this.updateCommands();
      this.startMarquee();
      UiBridge.notifyRepaint();
   }

   /**
    * Opens the message named by a new-mail notification, whose data is an int array of account id,
    * folder id and header id, after switching to that account's tab and folder.
    */
   public final synchronized void onEvent(Object eventData) {
      if(Flags.flags[10] && Config.notificationsEnabled) {
         if(eventData instanceof int[]) {
            int folderId = ((int[])eventData)[1];
            int headerId = ((int[])eventData)[2];
            int accountId = ((int[])eventData)[0];
            Log.debug((new StringBuffer()).append("Event notification: a=").append(accountId).append(" f=").append(folderId).append(" h=").append(headerId).toString());
            this.parent.selectTabById(accountId);
            MailDataStore mailDataStore = this.getFolderContents();
            short folderIndex = mailDataStore.getFolderIndex(folderId);
            Folder target = mailDataStore.getFolder(folderIndex);
            this.folderIndex = folderIndex;
            int index2 = target.containsId((short)headerId);
            if(index2 > -1) {
               this.selectedOffset = index2;
               this.firstIndex = 0;
               // Positions past the page move their excess into firstIndex. Example: index 10 with
               // visibleCount 6 gives firstIndex 4 and selectedOffset 6.
               if(this.selectedOffset > visibleCount) {
                  this.firstIndex += this.selectedOffset - visibleCount;
                  this.selectedOffset -= this.selectedOffset - visibleCount;
               }

               Log.debug((new StringBuffer()).append("EFV evNotif to:").append(index2).append(" firstIndex:").append(this.firstIndex).append(" selectedOffset:").append(this.selectedOffset).toString());
               // The position is saved into the account before opening, as if the view had been
               // left.
               this.onEnter();
               this.needsRedraw = true;
               this.openHeader(false, false);
            }
         } else {
            Log.warn((new StringBuffer()).append("Wrong type of eventData for new mail notification: ").append(eventData.getClass().getName()).toString());
         }
      } else {
         Log.error("Event called but events are diabled or not supported!");
      }

   }

   /**
    * Caches the store holder on first use and returns its current account.
    */
   private Account getCurrentFolder() {
      if(this.folderHolder == null) {
         this.folderHolder = CoreClient.getStore();
      }

      return this.folderHolder.getCurrentAccount();
   }

   /**
    * Goes from the current account through its data store to the item store that holds folders and
    * headers.
    */
   private MailDataStore getFolderContents() {
      return this.getCurrentFolder().getDataStore().getItemStore();
   }

   /**
    * Alerts the user about new mail using the account's notification bits: 4 triggers
    * showMessageDialog, 2 flashes the backlight for 1000 ms and 1 vibrates for 1000 ms.
    */
   public static void notifyNewMail(Account item) {
      int notifyPrefs = ((Integer)item.serviceHandler.lookupSettingAt((short)256, 0, -1)).intValue();
      boolean playSound = (notifyPrefs & 4) != 0;
      boolean flashLight = (notifyPrefs & 2) != 0;
      boolean vibrate = (notifyPrefs & 1) != 0;
      if(playSound || flashLight || vibrate) {
         // With any alert set, asks to bring the MIDlet to the foreground; the lights call is
         // reached only when the class lookup succeeds, and any exception here is ignored.
         try {
            ((MIDlet)Z7Socrates.instance).resumeRequest();
            if(!Config.useDeviceLights) {
               Class.forName("com.nokia.mid.ui.DeviceControl");
               DeviceControl.setLights(0, 100);
            }
         } catch (Exception e) {
         }
      }

      if(playSound) {
         UiUtils.showMessageDialog(item);
      }

      if(flashLight) {
         Display.getDisplay(Z7Socrates.instance).flashBacklight(1000);
      }

      if(vibrate) {
         UiUtils.alertVibrateOrTone(1000, true);
      }

      // Passes the account to the display manager after every alert, including when no bits are
      // set.
      Z7Socrates.getDisplayManager().handleResult(item);
   }

   public final boolean isFolderListOpen() {
      return this.folderListOpen;
   }

   public final boolean hasSelection() {
      return this.selectedOffset > -1;
   }

   /**
    * Starts or restarts the subject marquee for the selected message when it does not fit; it
    * stops the marquee whenever the view is hidden or not current.
    */
   private void startMarquee() {
      synchronized(marqueeLock) {
         try {
            if(!((CommandCanvas)this.parent).isShown() || this.parent.getCurrentView() != this) {
               if(this.marqueeActive) {
                  this.stopMarquee(true);
               }

               return;
            }

            MailHeader current = this.currentHeader();
            if(this.headers != null && (!this.hasSelection() || current != null && current.subject != null)) {
               // A dirty redraw stops the marquee even on the same message; otherwise stopMarquee
               // only stops it when the selection has moved.
               this.stopMarquee(this.needsRedraw);
               int index = this.selectedOffset + this.firstIndex;
               if(this.marqueeIndex != index) {
                  String subject = current.subject;
                  int textRight = this.canvasWidth - 2 - 5;
                  // Example: a canvas width of 240 gives textRight 233 and 215 pixels of subject
                  // space, so a 260-pixel subject needs the marquee.
                  int available = textRight - 18;
                  this.marqueeNeeded = subject != null && CommandCanvas.plainFont.stringWidth(subject) > available;
                  this.marqueeIndex = index;
                  if(this.marqueeNeeded) {
                     this.marqueeActive = true;
                     // A live thread is told to restart rather than a second thread being started.
                     if(this.marqueeThread != null && this.marqueeThread.isAlive()) {
                        this.marqueeRestart = true;
                     } else {
                        this.marqueeThread = DateUtil.startThread(this);
                     }
                  }
               }
            } else {
               this.stopMarquee(true);
            }
         } catch (Exception e) {
            Log.error((new StringBuffer()).append("startMrq e=").append(e).toString());
         }

      }
   }

   /**
    * Stops the marquee when forced or when the selection has moved away from marqueeIndex,
    * resetting the offset and waking the thread so it sees marqueeActive cleared.
    */
   private void stopMarquee(boolean force) {
      synchronized(marqueeLock) {
         Log.trace((new StringBuffer()).append("stopMarquee [").append(this.marqueeThread).append("] ").append(force).append(" index:").append(this.marqueeIndex).append(" != ").append(this.selectedOffset + this.firstIndex).toString());

         try {
            // An index of -1 means no marquee runs, so an unforced call then does nothing.
            if(force || this.marqueeIndex >= 0 && this.marqueeIndex != this.selectedOffset + this.firstIndex) {
               this.marqueeActive = false;
               this.marqueeNeeded = false;
               marqueeOffset = 0;
               this.marqueeIndex = -1;
               marqueeLock.notify();
               Log.trace((new StringBuffer()).append("notify :").append(this.marqueeThread).toString());
            }
         } catch (Exception e) {
            Log.error((new StringBuffer()).append("stopMrq e=").append(e).toString());
         }

      }
   }

   /**
    * Marquee loop: each step waits up to 300 ms, skips three steps before scrolling, then adds 5
    * pixels and requests a repaint; after 200 steps it resets and waits until notified.
    */
   public final void run() {
      Log.trace((new StringBuffer()).append("marquee thread started ").append(this.marqueeThread).toString());
      marqueeOffset = 0;
      int delay = 3;
      int remainingSteps = 200;

      while(this.marqueeActive) {
         try {
            // While a dialog or menu is open, the scroll is reset and the thread checks again
            // every 900 ms.
            if(CommandCanvas.hasDialogs() || ((CommandCanvas)Z7Socrates.getCurrentDisplayable()).menuOpen) {
               marqueeOffset = 0;
               remainingSteps = 200;
               synchronized(marqueeLock) {
                  Log.trace("Marquee - waiting...");
                  marqueeLock.wait(900L);
               }
            } else {
               // A restart from startMarquee resets the offset, the step budget and the initial
               // delay.
               if(this.marqueeRestart) {
                  marqueeOffset = 0;
                  remainingSteps = 200;
                  this.marqueeRestart = false;
                  delay = 3;
               }

               // after the step budget runs out the thread sleeps until notified
               if(remainingSteps-- <= 0) {
                  marqueeOffset = 0;
                  UiBridge.notifyRepaint();
                  synchronized(marqueeLock) {
                     Log.trace("Marquee - halted.");
                     marqueeLock.wait(0L);
                  }
               } else {
                  synchronized(marqueeLock) {
                     marqueeLock.wait(300L);
                  }
               }

               if(this.marqueeActive) {
                  // With delay 3 and 300 ms steps, the subject holds still for about 900 ms before
                  // it starts moving.
                  if(delay == 0) {
                     marqueeOffset += 5;
                     UiBridge.notifyRepaint();
                  } else {
                     --delay;
                  }
               }
            }
         } catch (Exception e) {
            Log.error((new StringBuffer()).append("EmailFolderView: exception in marquee thread:").append(e.toString()).toString());
         }
      }

      Log.trace((new StringBuffer()).append("marquee thread exit ").append(this.marqueeThread).toString());
      // Cleared on exit so startMarquee starts a new thread next time.
      this.marqueeThread = null;
   }

   /**
    * Removes the batch-delete wait dialog when a task of type 12 completes; the reference is
    * cleared for any task.
    */
   public final void onChange(Task req, Result result) {
      if(req.getType() == 12) {
         CommandCanvas.removeDialog(this.pendingDialog);
      }

      this.pendingDialog = null;
   }

   /**
    * Recomputes how many rows fit after a layout change, keeps the selected message on screen, and
    * reloads the pages at the new size.
    */
   public final void updateTopDialog() {
      super.updateTopDialog();
      this.stopMarquee(true);
      Log.debug((new StringBuffer()).append("layout in EFV with m_width:").append(this.canvasWidth).append(" m_height:").append(this.canvasHeight).toString());
      int rows = (this.canvasHeight - CommandCanvas.softKeyBarHeight - this.getHeaderHeight() - ((CommandCanvas)this.parent).getHeaderHeight()) / itemHeight;
      // When rows grow, firstIndex is pulled back so the page stays full. Example: 20 messages, 8
      // rows and firstIndex 15 give firstIndex 12 and selectedOffset raised by 3.
      if(rows > visibleCount) {
         int maxFirst = this.countHeaders() - rows;
         if(maxFirst < 0) {
            maxFirst = 0;
         }

         if(this.firstIndex > maxFirst) {
            this.selectedOffset += this.firstIndex - maxFirst;
            this.firstIndex = maxFirst;
         }
      } else if(this.selectedOffset > rows - 1) {
         int shift = this.selectedOffset - (rows - 1);
         this.firstIndex += shift;
         this.selectedOffset = rows - 1;
      }

      setVisibleCount(rows);
      // Pages are refilled with rows + 1 slots, reusing headers already held.
      this.fillHeaders((Value)null, false, rows + 1);
      this.needsRedraw = true;
   }

   /**
    * Keeps listHeight equal to count × itemHeight; both are static, so every paint uses the latest
    * size.
    */
   private static void setVisibleCount(int count) {
      visibleCount = count;
      listHeight = count * itemHeight;
   }

   /**
    * Static helpers that give other classes access to this view's private state and methods.
    */
   static Vector getSelectedIds(EmailFolderView view) {
      return view.selectedIds;
   }

   /**
    * Always marks the view dirty and returns true; the dirty argument is not used.
    */
   static boolean setDirty(EmailFolderView view, boolean dirty) {
      view.needsRedraw = true;
      return true;
   }

   static void refreshCommands(EmailFolderView view) {
      view.updateCommands();
   }

   static Account getFolderOf(EmailFolderView view) {
      return view.getCurrentFolder();
   }

   /**
    * Shows the loaded viewer and does the bookkeeping for opening: a calendar conflict notice for
    * importance other than -1, 4 and 6 when the account has calendars, and read handling when
    * markRead is set.
    */
   static void onMessageOpened(EmailFolderView view, MessageViewer viewer, boolean markRead, MailHeader header) {
      Z7Socrates.setCurrentDisplayable(viewer);
      MailDataStore mailDataStore = view.getFolderContents();
      Folder folder = (Folder)mailDataStore.folders.valueAt(view.folderIndex);
      if(header.importance != -1 && view.getCurrentFolder().isCalendarEnabled() && header.importance != 6 && header.importance != 4 && ((CalendarStore)view.getCurrentFolder().getDataStore().get(257)).hasConflict(new CalendarEvent(viewer.message.getMap(1054745)))) {
         CommandCanvas.showDialog(Strings.CALENDAR_CONFLICT_TEXT, 512, null);
      }

      // The folder's count is lowered at once, but the header update waits for the read-receipt
      // answer when a receipt is requested and not yet handled.
      if(markRead) {
         folder.decrementUnread();
         mailDataStore.saveFolder(folder);
         if(viewer.message.isReadReceiptRequested() && !viewer.message.isReadReceiptHandled()) {
            String[] params = new String[]{header.sender};
            String msg = StringUtils.format(Strings.readReceiptPrompt, params);
            InfoDialog dialog = new InfoDialog(msg, 64);
            // pendingKeys 10002 lets onDialogCommand recognise the answer, with the single
            // instance as listener.
            view.pendingKeys = 10002;
            dialog.setListener(instance);
            CommandCanvas.pushDialog(dialog);
         } else {
            mailDataStore.updateHeader(header, false);
         }

         view.needsRedraw = true;
      }
   }

   // The same members as MessageViewer and MessageViewerInit name them
   public final boolean hasUnread() { return hasNextMessage(); }
   /**
    * Returns hasSelection, true while any row is selected.
    */
   public final boolean isSelectedAny() { return hasSelection(); }
   /**
    * Delegates to onMessageOpened, so it shows the viewer and applies the read bookkeeping rather
    * than deleting anything.
    */
   static void processDelete(EmailFolderView view, MessageViewer viewer, boolean markRead, MailHeader header) { onMessageOpened(view, viewer, markRead, header); }
}
