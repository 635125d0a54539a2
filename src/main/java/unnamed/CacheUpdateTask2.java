/*
 * Refreshes the calendar after a cache update timer fires, and runs twice: the timer thread's call
 * marks the task and hands the same instance to the display's serial queue, and the UI thread's
 * call redraws the current view and clears the manager's pending task. Both calls hold the
 * calendar manager's lock.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.TimerTask;

import javax.microedition.lcdui.Display;

final class CacheUpdateTask2 extends TimerTask {
   private boolean uiPending;
   private final CalendarManager cache;

   private CacheUpdateTask2(CalendarManager ccache, byte unused) {
      this.cache = ccache;
      this.uiPending = false;
   }

   public final void run() {
      Log.debug("CM CacheUpdateTimerTask run");
      synchronized(this.cache) {
         // If wasShownOf is false, or this is no longer the manager's pending task, either call
         // returns at once.
         if(!CalendarManager.wasShownOf(this.cache) || CalendarManager.getPendingTask(this.cache) != this) {
            Log.debug("CM CacheUpdateTimerTask return");
            return;
         }

         Log.debug((new StringBuffer()).append("CM CacheUpdateTimerTask in ui thread?").append(this.uiPending).toString());
         if(!this.uiPending) {
            // first run comes from the timer; re-schedule on the UI thread
            this.uiPending = true;
            Display.getDisplay(Z7Socrates.instance).callSerially(this);
         } else {
            int currentView = CalendarManager.getCurrentView(this.cache);
            switch(currentView) {
            // View 1 first copies the agenda's selected date, then falls through to redisplay the
            // way view 2 does.
            case 1:
               if(CalendarManager.getAgendaView(this.cache) != null) {
                  CalendarManager.setSelectedDate(this.cache, CalendarManager.getAgendaView(this.cache).getSelectedDate());
               }
            case 2:
               CalendarManager.showViewById(this.cache, currentView);
               break;
            default:
               break;
            }
            CalendarManager.setPendingTask(this.cache, (CacheUpdateTask2)null);
         }

         return;
      }
   }

   CacheUpdateTask2(CalendarManager ccache) {
      this(ccache, (byte)0);
   }
}
