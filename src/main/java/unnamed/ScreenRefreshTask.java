/*
 * Asks the browser's callback, cast to MessageViewer, to open the attachment at the browser's
 * current path.
 */
package unnamed;

final class ScreenRefreshTask implements Runnable {

   private final FileBrowser owner;

   ScreenRefreshTask(FileBrowser owner) {
      this.owner = owner;
   }

   public final void run() {
      ((MessageViewer) FileBrowser.getCallback(this.owner)).openAttachment(FileBrowser.getPath(this.owner));
   }
}
