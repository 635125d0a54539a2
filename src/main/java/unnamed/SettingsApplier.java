/*
 * Applies an account form's pending setting changes, commits them and returns to the form's
 * display. Entries with property -10001 turn service 257 on or off for the account. All other
 * entries go to the account's settings mediator, and only the last one triggers persistence. Each
 * entry is removed as it is handled, the table is then dropped, and commit is told whether any
 * service was switched.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Enumeration;

final class SettingsApplier implements Runnable {

   private final AccountEditForm target;

   SettingsApplier(AccountEditForm target) {
      this.target = target;
   }

   public final void run() {
      SettingsMediator mediator = this.target.account.serviceHandler;
      boolean changed = false;
      Enumeration enumeration = this.target.pendingChanges.keys();

      while (enumeration.hasMoreElements()) {
         Z7Setting setting = (Z7Setting) enumeration.nextElement();
         Object value = this.target.pendingChanges.get(setting);
         int property = setting.property;
         short content = setting.content;
         int context = setting.context;

         // -10001 marks a service on/off toggle. It applies only when the value is non-null and
         // the form accepts the content and context pair, and the value must then be a Boolean.
         if (property == -10001) {
            if (value != null && AccountEditForm.isDefaultAccountFlag(this.target, content, context)) {
               if (((Boolean) value).booleanValue()) {
                  this.target.account.activateService((short) 257, false);
                  changed = true;
               } else {
                  this.target.account.deactivateService((short) 257, false);
                  changed = true;
               }
            }
         } else {
            // flush is true only for the final element, so the mediator writes its pending table
            // once per run rather than once per entry.
            mediator.setPending(new SettingValue(content, context, property, value), !enumeration.hasMoreElements());
            // A -2 property on a content and context the form accepts also asks the account to
            // refresh, without the flag.
            if (AccountEditForm.isDefaultAccountFlag(this.target, content, context) && property == -2) {
               this.target.account.requestRefresh(false);
            }
         }

         this.target.pendingChanges.remove(setting);
      }

      if (!this.target.pendingChanges.isEmpty()) {
         Log.error("Pending settings not empty after processing! " + this.target.pendingChanges.size() + " items left. Dropping them.");
      }

      // The table is set to null so the form holds no pending changes afterwards; any leftovers
      // logged above are discarded here.
      this.target.pendingChanges = null;
      // The changed flag tells commit to include the mediator itself in the sync list when a
      // service was switched.
      mediator.commit(changed);
      // A SettingsDisplay has its state reinitialised before it becomes current again.
      if (((ElementScreen) this.target).getDisplayable() instanceof SettingsDisplay) {
         ((SettingsDisplay) ((ElementScreen) this.target).getDisplayable()).initState();
      }

      Z7Socrates.setCurrentDisplayable(((ElementScreen) this.target).getDisplayable());
   }
}
