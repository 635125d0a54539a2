/*
 * Routes three dialog commands: call dials the text in urlBox, go tries to open the emailBox text
 * as a platform URL and then shows the host again, and cancel only shows the host again.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class CommandActionHandler implements CommandListener {
   private final TextViewer host;

   CommandActionHandler(TextViewer host) {
      this.host = host;
   }

   public final void commandAction(Command command, Displayable displayable) {
      if (command == Commands.callCommand) {
         UiUtils.dialNumber(this.host.urlBox.getString());
      } else if (command == Commands.goCommand) {
         // When the open succeeds, 103 is stored in the host's pendingKeys before it is
         // redisplayed.
         if (UiUtils.openPlatformUrl(this.host.emailBox.getString(), this.host)) {
            ((CommandCanvas)this.host).pendingKeys = 103;
         }

         Z7Socrates.setCurrentDisplayable(this.host);
      } else if (command == Commands.cancelCommand) {
         Z7Socrates.setCurrentDisplayable(this.host);
      }

   }
}
