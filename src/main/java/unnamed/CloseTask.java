/*
 * Updates reminders when the calendar is unchanged and reminders are enabled for the account, then
 * always requests an account refresh.
 */
package unnamed;

final class CloseTask implements Runnable {
   private final Account account;

   CloseTask(SdccApplication application, Account account) {
      this.account = account;
   }

   public final void run() {
      if(!CalendarManager.hasChanged() && ReminderManager.isEnabled(this.account)) {
         PimReminders.getInstance().update(false);
      }

      this.account.requestRefresh(false);
   }
}
