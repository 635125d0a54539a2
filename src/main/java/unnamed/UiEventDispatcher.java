/*
 * Routes a UI event code to the target and data registered in EventMenuNotifier's event map. An
 * EmailFolderView target gets onEvent with the data, and any found entry is then removed, so each
 * registration fires once.
 */
package unnamed;

import com.sonyericsson.ui.UIEventListener;

final class UiEventDispatcher implements UIEventListener {

  UiEventDispatcher(EventMenuNotifier eventMenuNotifier) {
  }

  public final void eventAction(int eventCode) {
    Object[] targetAndData = (Object[]) EventMenuNotifier.getEventMap().get2(eventCode);
    if (targetAndData != null) {
      if ((targetAndData[0] != null) && (targetAndData[0] instanceof EmailFolderView)) {
        ((EmailFolderView) targetAndData[0]).onEvent(targetAndData[1]);
        Log.debug("UIEvent with Data:" + targetAndData[1]);
      }
      // Remove event reference from notifier
      EventMenuNotifier.getEventMap().remove(eventCode);
    }
  }
}
