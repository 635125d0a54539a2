/*
 * Creates a folder under the file browser's current path, then either reloads the listing or, on
 * failure, makes the browser current again and shows an error dialog. The browser's input box is
 * cleared in both cases.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.TextBox;

final class FolderCheckTask implements Runnable {

   private final String folderName;
   private final FileBrowser browser;

   FolderCheckTask(FileBrowser browser, String folderName) {
      this.browser = browser;
      this.folderName = folderName;
   }

   public final void run() {
      if (!FileUtil.createDirectory("file:///" + FileBrowser.getPath(this.browser) + this.folderName + "/")) {
         FileBrowser.clearInputBox(this.browser, (TextBox) null);
         Z7Socrates.setCurrentDisplayable(this.browser);
         CommandCanvas.showInfoDialog(Strings.folderCreateFailed);
      } else {
         this.browser.reload();
         FileBrowser.clearInputBox(this.browser, (TextBox) null);
      }
   }
}
