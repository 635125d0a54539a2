/*
 * Shows a list of calendar events from a Cursor, one EventElement per item, and scrolls the
 * selected event's title and description when either is wider than its element. refreshScreen
 * measures the two strings in the small font and, if one overflows, starts this object as a
 * background thread whose run loop repaints every 300 ms and advances the static animationFrame.
 * resetAnimation stops that loop by clearing animating, then waits until run clears
 * animationThread. The FIRE, RIGHT and LEFT game actions are turned into the select, next and
 * previous commands.
 */
package unnamed;

import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

public final class CalAgendaDisplay extends ElementScreen implements Runnable {
   /**
    * Both fonts and their heights are fixed once, in the static initializer, and shared by every
    * instance.
    */
   private static final Font defaultFont;
   private static final Font smallFont;
   private static final int defaultFontHeight;
   private static final int smallFontHeight;
   private Cursor agenda;
   private Command selectCommand;
   private Command backCommand;
   /**
    * Volatile because the animation thread reads these flags while the UI thread writes them.
    */
   private volatile boolean animating;
   private volatile boolean needsRefresh;
   private boolean titleTruncated;
   private boolean descTruncated;
   /**
    * Static and public, so one counter is shared by every display: run resets it to 0 and adds 5
    * per 300 ms tick.
    */
   public static int animationFrame;
   /**
    * Set when refreshScreen starts the thread and cleared by run as its last step, so
    * resetAnimation can wait for it to become null.
    */
   private volatile Thread animationThread;
   /**
    * Index of the event whose text was last measured; -1 means none, so the next refreshScreen
    * measures again.
    */
   private int lastIndex;

   public CalAgendaDisplay(Displayable previous, Command backCommand) {
      super(previous);
      this.lastIndex = -1;
      this.backCommand = backCommand;
   }

   final Cursor getAgenda() {
      return this.agenda;
   }

   /**
    * Returns null when there is no cursor, no item vector or no items; otherwise the event at the
    * selected index.
    */
   public final CalendarEvent getCurrentItem() {
      return this.agenda != null && this.agenda.items != null && !this.agenda.items.isEmpty()?(CalendarEvent)this.agenda.items.elementAt(this.selectedIndex):null;
   }

   protected final Command getSoftKeyCommand(int key) {
      return Commands.optionsCommand;
   }

   protected final boolean consumesKey(int keyCode) {
      boolean consumed = true;
      int action = this.getGameAction(keyCode);
      // Game actions 8, 5 and 2 are FIRE, RIGHT and LEFT; FIRE with no select command returns
      // false so the key goes on to other handlers.
      if(action == 8) {
         if(this.selectCommand != null) {
            this.commandListener.commandAction(this.selectCommand, this);
         } else {
            consumed = false;
         }
      } else if(action == 5) {
         this.commandListener.commandAction(Commands.nextCommand, this);
      } else if(action == 2) {
         this.commandListener.commandAction(Commands.previousCommand, this);
      } else {
         consumed = super.consumesKey(keyCode);
      }

      return consumed;
   }

   public final void hideNotify() {
      CalendarManager.setVisible(0);
      super.hideNotify();
      // Forced stop, which blocks until the animation thread has exited, so nothing repaints while
      // hidden.
      this.resetAnimation(true);
   }

   protected final void showNotify() {
      CalendarManager.setVisible(1);
      this.refreshScreen();
      super.showNotify();
   }

   public final void handleSelect() {
      this.resetAnimation(true);
      super.handleSelect();
   }

   protected final Command getKeyCommand(int key) {
      return this.backCommand;
   }

   public final void dispatchCommand(Command command) {
      this.selectCommand = command;
   }

   public final void setAgenda(Cursor cursor) {
      // Stops any animation before the cursor is swapped. With a zero count nothing is replaced
      // and no refresh runs.
      this.handleSelect();
      this.agenda = cursor;
      int count = this.agenda != null && this.agenda.items != null?this.agenda.items.size():0;
      if(count > 0) {
         for(int i = 0; i < count; ++i) {
            this.replaceElement(i, new EventElement(this, i));
         }

         // Moves the selection to the cursor's saved position before measuring, so the right event
         // is animated.
         this.selectById(this.agenda.position);
         this.refreshScreen();
      }

   }

   public final void showMessage(String message) {
      this.handleSelect();
      // Clearing agenda makes getCurrentItem return null and makes refreshScreen force a stop.
      this.agenda = null;
      this.replaceElement(0, new MessageItem(this.getElementWidth(true), null, message, -1));
   }

   // stops the scrolling text; unless forced, only when the selection has changed
   private void resetAnimation(boolean force) {
      // Unless forced, it only stops when something was measured and the selection has moved off
      // it.
      if(!force && (this.lastIndex < 0 || this.lastIndex == this.selectedIndex)) {
         return;
      }

      this.animating = false;
      this.titleTruncated = false;
      this.descTruncated = false;

      // Polls in 100 ms steps until run notices animating is false; this can take up to about 1.3
      // s, because run may be in its 1000 ms and 300 ms sleeps.
      while(this.animationThread != null) {
         try {
            DateUtil.sleepMillis(100L);
         } catch (InterruptedException e) {
            Log.error("CalAgendaDisplay: unexpected interruption (1)");
         }
      }

      this.needsRefresh = false;
      animationFrame = 0;
      // Resetting lastIndex makes the next refreshScreen measure the selected event again.
      this.lastIndex = -1;
   }

   private void refreshScreen() {
      if(this.agenda != null && this.agenda.items != null && !this.agenda.items.isEmpty()) {
         // Stops an animation that belongs to a previous selection; for the same selection it
         // keeps running.
         this.resetAnimation(false);
         int index = this.selectedIndex;
         if(this.lastIndex != index) {
            CalendarEvent event;
            String title = (event = (CalendarEvent)this.agenda.items.elementAt(index)).getString(1055745, null);
            String description = event.getString(1055748, null);
            int width = this.getElementAt(index).getWidth();
            // For example, a title 150 px wide in the small font inside a 120 px element is marked
            // truncated and starts the animation.
            this.titleTruncated = title != null && smallFont.stringWidth(title) > width;
            this.descTruncated = description != null && smallFont.stringWidth(description) > width;
            this.lastIndex = index;
            if(this.titleTruncated || this.descTruncated) {
               this.animating = true;
               // If a thread is still alive, needsRefresh makes it restart at frame 0 instead of a
               // second thread being started.
               if(this.animationThread == null || !this.animationThread.isAlive()) {
                  this.animationThread = DateUtil.startThread(this);
                  return;
               }

               this.needsRefresh = true;
            }

         }
      } else {
         this.resetAnimation(true);
      }
   }

   public final void run() {
      animationFrame = 0;
      while(this.animating) {
         try {
            if(this.needsRefresh) {
               animationFrame = 0;
               this.needsRefresh = false;
            }

            // At frame 0 it waits an extra second, so the text holds still before each scroll
            // begins; ten ticks later the frame is 50.
            if(animationFrame == 0) {
               DateUtil.sleepMillis(1000L);
            }

            DateUtil.sleepMillis(300L);
            this.repaint();
            animationFrame += 5;
         } catch (InterruptedException e) {
            Log.error("CalAgendaDisplay: unexpected interruption (2)");
         }
      }

      // Clearing this is the signal resetAnimation waits for.
      this.animationThread = null;
   }

   static {
      defaultFont = CommandCanvas.plainFont;
      smallFont = CommandCanvas.boldFont;
      defaultFontHeight = defaultFont.getHeight();
      smallFontHeight = smallFont.getHeight();
   }

   /**
    * Appends to the buffer without clearing it. Across days the output is "date time - date time",
    * with the times left out for all-day events; on one day an all-day event gets
    * Strings.allDayText only, and any other gets "start - end" times. The zone is used both for
    * the day comparison and for the times.
    */
   public static void formatTimeRange(CalendarEvent event, TimeZone zone, StringBuffer buffer) {
      Date start = event.getDate(1055749);
      Date end = event.getDate(1055773);
      boolean allDay = event.getBoolean(1055757, false);
      if(DateUtil.isDifferentDay(start, end, zone)) {
         buffer.append(DateFormatter.getInstance().formatDate(start));
         if(!allDay) {
            buffer.append(" ");
            buffer.append(AddressFormatter.format(start, zone, true));
         }

         buffer.append(" - ");
         buffer.append(DateFormatter.getInstance().formatDate(end));
         if(!allDay) {
            buffer.append(" ");
            buffer.append(AddressFormatter.format(end, zone, true));
         }
      } else if(allDay) {
         buffer.append(Strings.allDayText);
      } else {
         buffer.append(AddressFormatter.format(start, zone, true));
         buffer.append(" - ");
         buffer.append(AddressFormatter.format(end, zone, true));
      }
   }

   /**
    * Static accessors that expose this display's state and fonts to other code in the package.
    */
   static Cursor agendaOf(CalAgendaDisplay display) {
      return display.agenda;
   }

   static void startAnimationOf(CalAgendaDisplay display) {
      // Only runs refreshScreen, which measures the selected event and starts or restarts the
      // animation if needed.
      display.refreshScreen();
   }

   static int getTitleHeight() {
      return defaultFontHeight;
   }

   static int getSmallFontHeight() {
      return smallFontHeight;
   }

   static Font getTitleFont() {
      return defaultFont;
   }

   static Font getSmallFont() {
      return smallFont;
   }

   static boolean isTitleTruncated(CalAgendaDisplay display) {
      return display.titleTruncated;
   }

   static boolean isDescTruncated(CalAgendaDisplay display) {
      return display.descTruncated;
   }
}
