/*
 * Opens one message in a viewer on behalf of a folder screen. The header's unread flag is cleared
 * before opening. When opening succeeds, the task records which screen the viewer should return
 * to, refreshes the folder screen and passes the original unread state on to the folder view's
 * follow-up processing. The completion handler is attached whether opening succeeds or stops.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Displayable;

final class MessageViewerInit implements Runnable {

   private final EmailFolderView screen;
   private final MailHeader settingsRecord;
   private final MessageViewer viewer;
   private final InfoDialog completionHandler;

   MessageViewerInit(EmailFolderView screen, MailHeader settingsRecord, MessageViewer viewer, InfoDialog completionHandler, boolean flagA, boolean flagB) {
      this.screen = screen;
      this.settingsRecord = settingsRecord;
      this.viewer = viewer;
      this.completionHandler = completionHandler;
   }

   public final void run() {
      // The old flag must be saved here because it is cleared before open, yet processDelete below
      // still needs the original value.
      boolean wasLoading = this.settingsRecord.unread;
      this.settingsRecord.unread = false;
      // A false result means opening stopped; no return screen is set and the folder screen is not
      // refreshed.
      if (!this.viewer.open(this.settingsRecord, EmailFolderView.getFolderOf(this.screen))) {
         Log.info("MessageViewer initialization stopped");
         this.completionHandler.attach();
      } else {
         Displayable displayable = Z7Socrates.getCurrentDisplayable();
         // If the folder screen is showing, the viewer returns to the current displayable. If
         // another viewer is current, this one inherits that viewer's return screen, so stacked
         // viewers all go back to the same place. Otherwise previousScreen is left unchanged.
         if (this.screen.isShown()) {
            this.viewer.previousScreen = displayable;
         } else if (displayable instanceof MessageViewer) {
            this.viewer.previousScreen = ((MessageViewer) displayable).previousScreen;
         }
         this.screen.onEnter();
         this.completionHandler.attach();
         EmailFolderView.processDelete(this.screen, this.viewer, wasLoading, this.settingsRecord);
         return;
      }
   }
}
