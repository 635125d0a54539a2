/*
 * Shows the entries of one folder on the device file system as a list the user moves through by
 * keys or taps, entering folders and ticking files to hand to a compose screen as attachment
 * records. The browsed path lives in rootPath; changeDirectory rewrites it and starts a
 * FileListingTask thread that fills entries, and paintContent draws entries, cursor and ticks from
 * that shared state. Ticks are kept as file URLs built by toFileUrl, so painting, toggling and
 * collectSelectedRecords all compare the same URL form. refreshScreen rebuilds the commands after
 * each folder change.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public final class FileBrowser extends BaseScreen implements KeyValueListener, Attachable, BoolValues, CommandListener {
   /**
    * Folder being browsed, extended by changeDirectory with entry names that end in '/'; null
    * means the top level, where Back leaves the browser instead of going up.
    */
   private String rootPath;
   private String title;
   private Displayable parentDisplay;
   private static final String parentEntry = "..." + FileUtil.fileSeparator;
   private Image checkedIcon;
   private Image uncheckedIcon;
   private ObjectList selectedRecords;
   private ObjectList selectedPaths;
   /**
    * Names listed in the current folder; names ending in '/' are folders, and ".." is also treated
    * as one when painting and selecting.
    */
   private Vector entries;
   /**
    * Per-entry flags kept parallel to entries, set at the same absolute index when a file is
    * toggled.
    */
   private Vector entryStates;
   /**
    * Highlighted row counted from the first visible row, so the absolute entry index is always
    * cursorIndex + scrollIndex.
    */
   private int cursorIndex;
   private int scrollIndex;
   private int visibleRows;
   /**
    * 0 lets files be ticked; 1 shows no tick boxes, ignores select on files and offers the
    * new-folder command inside a folder.
    */
   private int mode = 0;
   private Object callback;
   private int selectionLimit;
   private Command selectCommand;
   private TextBox inputBox;
   private Rectangle listBounds;
   /**
    * Set just before a folder change so handleKey skips its repaint for that one key press.
    */
   private boolean suppressRepaint;
   /**
    * Rows are at least 16 pixels high, the width reserved for the folder icon, or the font height
    * if taller: a 14-pixel font gives 16, a 20-pixel font gives 20.
    */
   private static final int rowHeight = 0 + (16 > CommandCanvas.plainFont.getHeight()?16:CommandCanvas.plainFont.getHeight()) ;

   public FileBrowser(ObjectList selectedUrls) {
      this();
      this.setSelectedPaths(selectedUrls);
   }

   /**
    * Replaces the ticks with the file URLs stored under key 1051705 of each record, the same key
    * collectSelectedRecords writes, so a list returned earlier can be ticked again.
    */
   public final void setSelectedPaths(ObjectList selectedUrls) {
      this.selectedPaths = new ObjectList();
      CacheIterator it = selectedUrls.iterator();

      while(it.hasNext()) {
         IntObjectMap obj = (IntObjectMap)it.next();
         AttachmentSyncRecord sr = new AttachmentSyncRecord(obj);
         this.selectedPaths.add((String)sr.get2(1051705));
      }

   }

   public FileBrowser(int uiMode) {
      super((byte) 0);
      this.mode = uiMode;
      this.setTitle(Strings.fileBrowserTitle);
      String path;
      // A stored start folder opens the browser there; an absent or empty one starts at the top
      // level.
      if ((path = (String)CoreClient.getInstance().getGenericInfo(10)) != null && path.length() != 0) {
         this.rootPath = path;
      } else {
         this.rootPath = null;
      }

      this.selectedPaths = new ObjectList();
      this.entries = new Vector();
      this.entryStates = new Vector();
      this.cursorIndex = 0;
      this.scrollIndex = 0;
      this.parentDisplay = Z7Socrates.getCurrentDisplayable();
      // one row is taken by the title
      this.visibleRows = this.getContentHeight() / this.rowHeight - 1;
      // Tick images are cut once and cached under "cb_u" and "cb_s", so later browsers reuse them
      // instead of loading the source again.
      if (!ImageLoader.imageCache.contains("cb_u")) {
         // the source image holds the unchecked box on the left half and the checked box on the right half
         Image src = ImageLoader.loadImage("checkbox_onoff.png", "", false);
         Graphics g;
         (g = (this.uncheckedIcon = Image.createImage(src.getWidth() / 2, src.getHeight())).getGraphics()).setColor(16777215);
         g.fillRect(0, 0, this.uncheckedIcon.getHeight(), this.uncheckedIcon.getWidth());
         g.drawImage(src, 0, 0, 20);
         (g = (this.checkedIcon = Image.createImage(src.getWidth() / 2, src.getHeight())).getGraphics()).setColor(16777215);
         g.fillRect(0, 0, this.checkedIcon.getHeight(), this.checkedIcon.getWidth());
         // Drawing the source shifted left by half its width puts its right half into the new
         // image.
         g.drawImage(src, -src.getWidth() / 2, 0, 20);
         ImageLoader.imageCache.put("cb_u", this.uncheckedIcon);
         ImageLoader.imageCache.put("cb_s", this.checkedIcon);
      } else {
         this.uncheckedIcon = ImageLoader.getCachedImage("cb_u");
         this.checkedIcon = ImageLoader.getCachedImage("cb_s");
      }

      // Shown by refreshScreen only in mode 1 inside a folder; commandAction answers it by asking
      // for a folder name.
      this.selectCommand = new Command(Strings.newFolderLabel, 1, 3);
      // The list itself stays empty until reload or a folder change starts a listing.
      this.refreshScreen();
      this.setCommandListener(this);
   }

   public FileBrowser() {
      this(0);
   }

   /**
    * Draws the title row, then each entry from scrollIndex on until a row starts below the content
    * area. Entry i goes at (i - scrollIndex + 1) * rowHeight: with scrollIndex 3, cursorIndex 2
    * and 16-pixel rows, entry 5 is highlighted at y 48.
    */
   protected final void paintContent(Graphics g) {
      g.setColor(15662846);
      g.fillRect(0, 0, this.getWidth(), this.getContentHeight());
      g.setColor(0);
      g.setFont(CommandCanvas.plainFont);
      g.drawString(this.title, this.getWidth() / 2, 0, 17);
      int start = g.getTranslateY() + this.rowHeight;
      // The tap area runs from the first visible entry below the title to the end of the list;
      // onTapArea maps a tap inside it to a row.
      this.listBounds = new Rectangle(0, start, this.getWidth(), (this.entries.size() - this.scrollIndex) * this.rowHeight);
      if (this.entries != null) {
         for (int i = this.scrollIndex; i < this.entries.size(); i++) {
            String file = (String)this.entries.elementAt(i);
            if (i == this.cursorIndex + this.scrollIndex) {
               g.setColor(11842740);
               g.fillRect(0, (i - this.scrollIndex) * this.rowHeight + this.rowHeight, this.getWidth(), this.rowHeight);
               g.setColor(0);
            }

            int deltaY = (this.rowHeight - this.checkedIcon.getHeight()) / 2;
            // A file shows as ticked when its full URL is in selectedPaths, the same form
            // handleKey2 stores.
            Image icon = this.selectedPaths.contains(this.toFileUrl(file))?this.checkedIcon:this.uncheckedIcon;
            boolean isDirectory;
            if (isDirectory = isDirectory(file)) {
               // Folder names are shown with the platform separator when that is not '/'.
               if (!FileUtil.slashSeparator) {
                  file = replaceSeparators(file);
               }
            } else {
               isDirectory = file.equals("..");
            }

            int checkY;
            checkY = (i - this.scrollIndex) * this.rowHeight + deltaY + this.rowHeight;
            int iconW = icon.getWidth();
            // Folders and ".." get the folder icon and a 16-pixel text offset; files get a tick
            // box only in mode 0, though in mode 1 their text is still offset by the tick box
            // width.
            if (this.mode != 1 || isDirectory) {
               if (isDirectory) {
                  ImageLoader.drawIcon(g, Strings.folderIcon, 0, checkY);
                  iconW = 16;
               } else {
                  g.drawImage(icon, 0, checkY - deltaY, 20);
               }
            }

            g.drawString(file, iconW + 2, checkY, 20);
            if ((i - this.scrollIndex) * this.rowHeight + this.rowHeight > this.getContentHeight()) {
               break;
            }
         }

         // The scroll bar appears only when the list has more entries than visible rows.
         if (this.entries.size() > this.visibleRows) {
            UiUtils.drawScrollBar(g, this.entries.size(), this.visibleRows, this.scrollIndex, 0, this.getContentHeight());
         }
      }
   }

   /**
    * A trailing '/' marks a folder; null and empty names are not folders.
    */
   private static final boolean isDirectory(String fileName) {
      int len;
      if (fileName != null && (len = fileName.length()) > 0 && fileName.charAt(len - 1) == '/') {
         return true;
      } else {
         return false;
      }
   }

   // free space, in bytes, where the folder being browsed is; 0 when it can't be told
   public final long getSize() {
      FileConnection folder = null;
      try {
         folder = (FileConnection)Connector.open(this.toFileUrl(""), 1);
         return folder.availableSize();
      } catch (Exception e) {
         Log.warn("FB no free size for " + this.rootPath + ": " + e);
         return 0L;
      } finally {
         // The connection is closed whether or not the size could be read.
         if(folder != null) {
            try {
               folder.close();
            } catch (IOException e) {
            }
         }
      }
   }

   private String toFileUrl(String filePath) {
      StringBuffer fileUrl;
      (fileUrl = new StringBuffer("file://localhost/")).append(this.rootPath);
      fileUrl.append(filePath);
      return fileUrl.toString();
   }

   /**
    * Turns a tap into a visible row: with the list top at 16 and 16-pixel rows, y 50 gives (50 -
    * 16) / 16 = 2. Tapping the highlighted row acts like the select key, another row only moves
    * the highlight, and taps outside go to the base screen.
    */
   protected final boolean onTapArea(int x, int y) {
      if (this.listBounds.contains(x, y)) {
         int newCursor = (y - this.listBounds.top) / this.rowHeight;
         if (newCursor == this.cursorIndex) {
            this.handleKey(this.getKeyCode(8));
         } else {
            this.cursorIndex = newCursor;
         }

         return true;
      } else {
         return super.onTapArea(x, y);
      }
   }

   /**
    * Runs the key through handleKey2, then repaints unless a folder change asked to skip it; the
    * flag is cleared here so it affects only this key press.
    */
   protected final boolean handleKey(int keyCode) {
      boolean result = false;
      if (this.handleKey2(keyCode)) {
         result = true;
      }

      if (this.suppressRepaint) {
         this.suppressRepaint = false;
      } else {
         this.repaint();
      }

      return result;
   }

   /**
    * Game action 8 selects, 6 moves down and 1 moves up; every index into entries and entryStates
    * is cursorIndex + scrollIndex.
    */
   private boolean handleKey2(int keyCode) {
      if (this.getGameAction(keyCode) == 8) {
         String selDir;
         // Folders and ".." are entered; files are toggled only in mode 0, and otherwise the key
         // is not consumed.
         if (!isDirectory(selDir = (String)this.entries.elementAt(this.cursorIndex + this.scrollIndex)) && !selDir.equals("..")) {
            if (this.mode == 0) {
               String fileUrl = this.toFileUrl(selDir);
               // Removal succeeds only when the URL was ticked, so one call both tests and
               // un-ticks.
               if (this.selectedPaths.removeElement(fileUrl)) {
                  this.entryStates.setElementAt(BoolValues.FALSE, this.cursorIndex + this.scrollIndex);
               } else {
                  this.entryStates.setElementAt(BoolValues.TRUE, this.cursorIndex + this.scrollIndex);
                  this.selectedPaths.add(fileUrl);
               }

               return true;
            }
         } else {
            try {
               this.suppressRepaint = true;
               this.changeDirectory(selDir);
            } catch (IOException e) {
               e.printStackTrace();
            }

            return true;
         }

         return false;
      } else if (this.getGameAction(keyCode) == 6 && this.scrollIndex + this.cursorIndex < this.entries.size() - 1) {
         if (this.cursorIndex < this.visibleRows - 1) {
            ++this.cursorIndex;
         } else {
            ++this.scrollIndex;
         }

         return true;
      } else if (this.getGameAction(keyCode) == 1 && (this.scrollIndex > 0 || this.cursorIndex >= 0)) {
         // The cursor moves up to the top visible row first, then the list scrolls back until
         // scrollIndex is 0.
         if (this.cursorIndex > 0) {
            --this.cursorIndex;
         } else if (this.scrollIndex > 0) {
            --this.scrollIndex;
         }

         return true;
      } else {
         return false;
      }
   }

   private void createEntry(String absolutePath) {
      // Hands the folder name to a FolderCheckTask started on its own thread.
      DateUtil.startThread(new FolderCheckTask(this, absolutePath));
   }

   /**
    * Virtual keypad result: a non-empty key is used as the new folder's name.
    */
   public final void accept(String key, String text) {
      Log.warn("FileBrowser: virtualKeypadCompleted, text is " + key);
      if (!DateUtil.isEmpty(key)) {
         this.createEntry(key);
      }

   }

   public final void commandAction(Command c, Displayable dis) {
      // The name box is checked first because it shares the OK and Cancel commands with the
      // browser's own handling below.
      if (dis == this.inputBox) {
         if (c == Commands.okCommand) {
            this.createEntry(this.inputBox.getString());
         } else if (c == Commands.cancelCommand) {
            Z7Socrates.setCurrentDisplayable(this);
            this.inputBox = null;
         }

      } else if (c == Commands.backCommand) {
         // Back from another screen shown over the browser returns here, stopping a media player
         // first.
         if (dis != this) {
            if (dis instanceof MediaPlayerScreen) {
               ((MediaPlayerScreen)dis).releasePlayer();
            }

            Z7Socrates.setCurrentDisplayable(this);
            return;
         }

         // At the top level Back leaves the browser; inside a folder it goes up one level.
         if (this.rootPath == null) {
            Z7Socrates.setCurrentDisplayable(this.parentDisplay);
         } else {
            try {
               this.changeDirectory("..");
            } catch (IOException e) {
               e.printStackTrace();
            }

         }
      } else if (c == Commands.cancelCommand) {
         Z7Socrates.setCurrentDisplayable(this.parentDisplay);
      } else if (c == Commands.doneCommand) {
         // Only a compose parent receives attachment records; other parents are just returned to,
         // or refreshed through ScreenRefreshTask when the callback is a MessageViewer.
         if (!(this.parentDisplay instanceof ComposeScreen)) {
            if (this.callback instanceof MessageViewer) {
               DateUtil.startThread(new ScreenRefreshTask(this));
            } else {
               Z7Socrates.setCurrentDisplayable(this.parentDisplay);
            }

            return;
         }

         this.selectedRecords = this.collectSelectedRecords();
         long totalSize = 0L;
         CacheIterator it = this.selectedRecords.iterator();

         while(it.hasNext()) {
            totalSize += (long)((AttachmentSyncRecord)it.next()).getDataInfo().getFullSize();
         }

         // The size is confirmed in kilobytes from 1024 bytes up and in bytes below: 3000 bytes
         // shows 2, 500 shows 500. The dialog answers through onDialogCommand, which reads
         // selectedRecords; with nothing ticked the empty list goes straight to the compose
         // screen.
         if (totalSize / 1024L > 0L) {
            CommandCanvas.showDialog(Strings.attachConfirmText + " " + totalSize / 1024L + Strings.kilobyteUnit + "?", 16, this);
         } else if (this.selectedRecords.size() > 0) {
            CommandCanvas.showDialog(Strings.attachConfirmText + " " + totalSize + Strings.byteUnit + "?", 16, this);
         } else {
            ((ComposeScreen)this.parentDisplay).setHeaders(this.selectedRecords);
            ((ComposeScreen)this.parentDisplay).mode = 8;
            Z7Socrates.setCurrentDisplayable(this.parentDisplay);
         }
      } else if (c == Commands.refreshCommand) {
         ((MediaPlayerScreen)dis).refreshScreen();
      } else if (c == this.selectCommand) {
         // The name returns through accept on the virtual keypad path, or through the OK branch
         // above from the text box; both allow up to 128 characters.
         if (Config.useVirtualKeypad()) {
            new KeypadListener(this, Strings.folderNamePrompt, (String)null, 128, 524288);
         } else {
            this.inputBox = new TextBox(Strings.folderNamePrompt, "", 128, 524292);
            this.inputBox.addCommand(Commands.okCommand);
            this.inputBox.addCommand(Commands.cancelCommand);
            this.inputBox.setCommandListener(this);
            Z7Socrates.setCurrentDisplayable(this.inputBox);
         }
      }
   }

   /**
    * Turns each ticked URL into an attachment record named after the text past its last '/', with
    * the file size as both sizes and the URL under key 1051705 for setSelectedPaths. A file that
    * cannot be opened is left out; a refused access also shows a dialog.
    */
   private ObjectList collectSelectedRecords() {
      ObjectList result = new ObjectList();

      for(int i = 0; i < this.selectedPaths.size(); ++i) {
         String path = (String)this.selectedPaths.elementAt(i);

         try {
            FileConnection web = (FileConnection)Connector.open(path, 1);
            String fileName = path.substring(path.lastIndexOf(47) + 1);
            AttachmentSyncRecord obj;
            (obj = new AttachmentSyncRecord(fileName, (int)web.fileSize(), (int)web.fileSize(), "")).put(1051705, (Object)path);
            obj.setData(new byte[1]);
            result.add(obj);
         } catch (IOException e) {
            e.printStackTrace();
         } catch (SecurityException e) {
            CommandCanvas.showInfoDialog(Strings.fileAccessDenied);
         }
      }

      return result;
   }

   public final void reload() {
      this.loadEntries(this.rootPath);
   }

   private void loadEntries(String oldPath) {
      // Listing runs in a FileListingTask thread, given the path before the change.
      DateUtil.startThread(new FileListingTask(this, oldPath));
   }

   /**
    * Computes the new path, starts its listing and resets cursor, scroll and commands; the listing
    * finishes later on its own thread.
    */
   private void changeDirectory(String filename) throws IOException {
      String oldPath = this.rootPath;
      if (this.rootPath == null) {
         // From the top level the chosen entry becomes the whole path.
         this.rootPath = filename;
      } else if (filename.equals("..")) {
         if (this.rootPath == null) {
            return;
         }

         // drop the trailing slash, then cut after the previous one
         String sanitizedName;
         int lastIndex;
         // "E:/Photos/" becomes "E:/Photos", whose last '/' gives "E:/"; "E:/" becomes "E:", which
         // has no '/', so the path returns to null, the top level.
         if ((lastIndex = (sanitizedName = this.rootPath.substring(0, this.rootPath.length() - 1)).lastIndexOf(47)) != -1) {
            this.rootPath = this.rootPath.substring(0, lastIndex + 1);
         } else {
            this.rootPath = null;
         }
      } else {
         // Folder entry names end with '/', so appending keeps the path ending in '/'.
         this.rootPath = this.rootPath + filename;
      }

      this.loadEntries(oldPath);
      this.cursorIndex = 0;
      this.scrollIndex = 0;
      // Old commands are removed before refreshScreen adds those that fit the new path.
      this.clearCommands();
      this.refreshScreen();
   }

   /**
    * Back needs a folder to leave, Done shows in mode 0 or inside a folder, Cancel always, and the
    * new-folder command only in mode 1 inside a folder. It only adds, so callers clear first when
    * the set must shrink.
    */
   private void refreshScreen() {
      if (this.rootPath != null) {
         this.addCommand(Commands.backCommand);
      }

      if (this.mode == 0 || this.rootPath != null) {
         this.addCommand(Commands.doneCommand);
      }

      this.addCommand(Commands.cancelCommand);
      if (this.mode == 1 && this.rootPath != null) {
         this.addCommand(this.selectCommand);
      }

   }

   private static final String replaceSeparators(String path) {
      return path.replace('/', FileUtil.fileSeparator);
   }

   /**
    * On the primary command the confirmed records go to a compose parent, set to mode 8, and the
    * browser closes; any other command keeps the browser open. The dialog is removed either way.
    */
   public final void onDialogCommand(Command command, InfoDialog dialog) {
      if (command == dialog.primaryCommand) {
         if (dialog.isChecked()) {
            dialog.markSeen();
         }

         if (this.parentDisplay instanceof ComposeScreen) {
            ((ComposeScreen)this.parentDisplay).setHeaders(this.selectedRecords);
            ((ComposeScreen)this.parentDisplay).mode = 8;
         }

         Z7Socrates.setCurrentDisplayable(this.parentDisplay);
      }

      CommandCanvas.removeDialog(dialog);
   }

   public final void setCallback(Object callbackObj) {
      this.callback = callbackObj;
   }

   public final int getSelectionLimit() {
      return this.selectionLimit;
   }

   /**
    * Clears ticks only; entryStates keeps its flags.
    */
   public final void clearSelection() {
      this.selectedPaths.removeAllElements();
   }

   // Accessors for FileListingTask, FolderCheckTask and ScreenRefreshTask
   static String getPath(FileBrowser fb) { return fb.rootPath; }
   static void clearPath(FileBrowser fb, String path) { fb.rootPath = path; }
   static Vector getEntries(FileBrowser fb) { return fb.entries; }
   static void setEntries(FileBrowser fb, Vector entries) { fb.entries = entries; }
   static Vector getEntryStates(FileBrowser fb) { return fb.entryStates; }
   static int getMode(FileBrowser fb) { return fb.mode; }
   static Displayable getParentDisplay(FileBrowser fb) { return fb.parentDisplay; }
   static Command getSelectCommand(FileBrowser fb) { return fb.selectCommand; }
   static ObjectList getSelectedPaths(FileBrowser fb) { return fb.selectedPaths; }
   static int getSelectionLimitOf(FileBrowser fb) { return fb.selectionLimit; }
   static void setSelectionLimit(FileBrowser fb, int limit) { fb.selectionLimit = limit; }
   static String getTitle2(FileBrowser fb) { return fb.title; }
   static void setTitle2(FileBrowser fb, String title) { fb.title = title; }
   static void resetCursor(FileBrowser fb, int index) { fb.cursorIndex = index; }
   static void resetScroll(FileBrowser fb, int index) { fb.scrollIndex = index; }
   static Object getCallback(FileBrowser fb) { return fb.callback; }
   static void clearInputBox(FileBrowser fb, TextBox box) { fb.inputBox = box; }
   static void startLoad(FileBrowser fb, String path) { fb.loadEntries(path); }
   static String toFileUrlOf(FileBrowser fb, String path) { return fb.toFileUrl(path); }
   static boolean isDirectoryPath(String fileName) { return isDirectory(fileName); }
   static String getLabel2() { return parentEntry; }
   static String toDisplaySeparators(String path) { return path.replace('/', FileUtil.fileSeparator); }
}
