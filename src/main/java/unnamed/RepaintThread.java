/*
 * Thread that repaints the current displayable when it is a CommandCanvas and does nothing for any
 * other displayable.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Displayable;

public final class RepaintThread extends Thread {
   public RepaintThread(ScreenEventHandler handler) {
   }

   public final void run() {
      Displayable displayable;
      if((displayable = Z7Socrates.getCurrentDisplayable()) instanceof CommandCanvas) {
         ((CommandCanvas)displayable).repaint();
      }

   }
}
