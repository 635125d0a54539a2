/*
 * Builds a file browser's entry list for its current path, then updates the browser's title and
 * shows it. With no path it lists the file system roots. Otherwise it opens the directory as a
 * file URL, records its available size, and lists it behind a leading ".." entry. Entries and
 * their selection states are appended to two parallel vectors held by the browser, so each name
 * must be added together with exactly one state.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;

final class FileListingTask implements Runnable {
   private final String path;
   private final FileBrowser browser;

   FileListingTask(FileBrowser browser, String pathtoList) {
      this.browser = browser;
      this.path = pathtoList;
   }

   public final void run() {
      StringBuffer buf = new StringBuffer();

      try {
         FileConnection c = null;
         // The entry list is replaced before listing, so a failed listing leaves it empty apart
         // from anything added before the failure.
         FileBrowser.setEntries(this.browser, new Vector());
         Enumeration e;
         if(FileBrowser.getPath(this.browser) == null) {
            e = FileSystemRegistry.listRoots();
            // Commands are only removed here; this task never adds them back.
            if(FileBrowser.getMode(this.browser) == 1) {
               ((CommandCanvas)this.browser).removeCommand(Commands.okCommand);
               ((CommandCanvas)this.browser).removeCommand(FileBrowser.getSelectCommand(this.browser));
            }
         } else {
            buf.setLength(0);
            String occupiedPublic = buf.append("file:///").append(FileBrowser.getPath(this.browser)).toString();
            Log.info(buf.insert(0, "Accessing ").toString());
            c = (FileConnection)Connector.open(occupiedPublic);
            if(!c.exists()) {
               FileBrowser.clearPath(this.browser, (String)null);
               FileBrowser.startLoad(this.browser, this.path);
            }

            FileBrowser.setSelectionLimit(this.browser, (int)c.availableSize());
            if(FileBrowser.getSelectionLimitOf(this.browser) < 0) {
               FileBrowser.setSelectionLimit(this.browser, -FileBrowser.getSelectionLimitOf(this.browser));
            }

            e = c.list("*", true);
            FileBrowser.getEntries(this.browser).addElement("..");
            FileBrowser.getEntryStates(this.browser).addElement(BoolValues.UNSELECTED);
         }

         // sorted case-insensitively, directories first
         Vector sorted = new Vector();
         // Directories fill sorted[0..dirCount) and files follow them, and each part is kept in
         // order by an insertion search. For example, "b/", "a.txt", "A/" gives [b/], then [b/,
         // a.txt], then [A/, b/, a.txt].
         int dirCount = 0;

         while(e.hasMoreElements()) {
            String name = (String)e.nextElement();
            int pos;
            if(FileBrowser.isDirectoryPath(name)) {
               for(pos = 0; pos < dirCount && pos < sorted.size() && ((String)sorted.elementAt(pos)).toLowerCase().compareTo(name.toLowerCase()) < 0; ++pos) {
                  ;
               }

               ++dirCount;
            } else {
               for(pos = dirCount; pos < sorted.size() && ((String)sorted.elementAt(pos)).toLowerCase().compareTo(name.toLowerCase()) < 0; ++pos) {
                  ;
               }
            }

            if(pos >= sorted.size()) {
               sorted.addElement(name);
               continue;
            }

            sorted.insertElementAt(name, pos);
         }

         Enumeration sortedEntries = sorted.elements();

         while(sortedEntries.hasMoreElements()) {
            String entry = (String)sortedEntries.nextElement();
            // At the root level with Config.onlyOthers set, only the "Others/" root is listed.
            if(FileBrowser.getPath(this.browser) == null && Config.onlyOthers && !entry.equals("Others/")) {
               continue;
            }

            // A file whose file URL is already among the browser's selected paths starts out
            // SELECTED; directories always start UNSELECTED.
            if(!FileBrowser.isDirectoryPath(entry) && FileBrowser.getSelectedPaths(this.browser).contains(FileBrowser.toFileUrlOf(this.browser, entry))) {
               FileBrowser.getEntries(this.browser).addElement(entry);
               FileBrowser.getEntryStates(this.browser).addElement(BoolValues.SELECTED);
               continue;
            }

            FileBrowser.getEntries(this.browser).addElement(entry);
            FileBrowser.getEntryStates(this.browser).addElement(BoolValues.UNSELECTED);
         }

         if(c != null) {
            ((Connection)c).close();
         }
      } catch (SecurityException se) {
         CommandCanvas.showInfoDialog(Strings.FILE_ACCESS_DENIED);
         Z7Socrates.setCurrentDisplayable(FileBrowser.getParentDisplay(this.browser));
         return;
      } catch (Throwable t) {
         Log.fatal((new StringBuffer()).append("FileBrowser.doListing() caught a Throwable, currentDir=").append(FileBrowser.getPath(this.browser)).toString(), t);
         return;
      }

      Log.info("Listing done");
      // At the root the title is empty. For a directory path the trailing separator is dropped, so
      // "a/b/" becomes "a/b".
      if(FileBrowser.getPath(this.browser) == null) {
         FileBrowser.setTitle2(this.browser, "");
      } else if(FileBrowser.isDirectoryPath(FileBrowser.getPath(this.browser))) {
         FileBrowser.setTitle2(this.browser, FileBrowser.getPath(this.browser).substring(0, FileBrowser.getPath(this.browser).length() - 1));
      }

      if(!FileUtil.slashSeparator) {
         FileBrowser.setTitle2(this.browser, FileBrowser.toDisplaySeparators(FileBrowser.getTitle2(this.browser)));
      }

      int maxTitleWidth = ((CommandCanvas)this.browser).getWidth() - 8;

      // shorten the title until it fits the screen width
      String shortenedValue;
      while(true) {
         buf.setLength(0);
         shortenedValue = buf.append(FileBrowser.getTitle2(this.browser)).append(FileUtil.fileSeparator).toString();
         if(CommandCanvas.plainFont.stringWidth(shortenedValue) <= maxTitleWidth) {
            break;
         }

         // Each pass strips the getLabel2 prefix, drops everything up to the first separator and
         // puts the label back. For example, with label L, "a/b/c" becomes L + "b/c", then L +
         // "c".
         if(FileBrowser.getTitle2(this.browser).startsWith(FileBrowser.getLabel2())) {
            FileBrowser.setTitle2(this.browser, FileBrowser.getTitle2(this.browser).substring(FileBrowser.getLabel2().length()));
         }

         int separatorIndex = FileBrowser.getTitle2(this.browser).indexOf(FileUtil.fileSeparator);
         if(separatorIndex >= 0) {
            buf.setLength(0);
            FileBrowser.setTitle2(this.browser, buf.append(FileBrowser.getLabel2()).append(FileBrowser.getTitle2(this.browser).substring(separatorIndex + 1)).toString());
         } else {
            // With no separator left, the name is cut one character at a time with "..." appended,
            // until it fits or the cut length reaches 0. This exit leaves no trailing separator,
            // unlike the case where the title fits.
            int cutLength = FileBrowser.getTitle2(this.browser).length() - 1;

            do {
               buf.setLength(0);
               shortenedValue = buf.append(FileBrowser.getLabel2()).append(FileBrowser.getTitle2(this.browser).substring(0, cutLength)).append("...").toString();
               --cutLength;
            } while(cutLength > 0 && CommandCanvas.plainFont.stringWidth(shortenedValue) > maxTitleWidth);
            break;
         }
      }

      FileBrowser.setTitle2(this.browser, shortenedValue);
      // Cursor and scroll return to the top of the new list before the browser is shown.
      FileBrowser.resetCursor(this.browser, 0);
      FileBrowser.resetScroll(this.browser, 0);
      Z7Socrates.setCurrentDisplayable(this.browser);
      ((Canvas)this.browser).repaint();
   }
}
