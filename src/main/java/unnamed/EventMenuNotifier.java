/*
 * Posts new-mail and upgrade notices to the platform's activity menu, but only while the current
 * displayable is not shown. initialize must succeed first, because it sets the static available
 * flag that every notify and remove method checks. Mail events are recorded in a static map from
 * menu event id to an array holding the account's getDate result and the account, folder and
 * message ids. removeAccountEvents walks that map to drop one account's events. Upgrade events are
 * not recorded in the map.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;
import com.sonyericsson.ui.UIActivityMenu;
import com.sonyericsson.ui.UIEventListener;

import javax.microedition.lcdui.Image;

public final class EventMenuNotifier {
   /**
    * Set once any event is posted; removeAccountEvents does nothing until then.
    */
   public static boolean submitted = false;
   private static boolean available = false;
   private static final IntObjectMap eventQueue = new IntObjectMap();

   /**
    * Looks up the menu classes by name before touching them, registers a UiEventDispatcher as the
    * listener, and then calls its eventAction(0) once. Error is caught as well as Exception, so a
    * device where these classes cannot be loaded or linked leaves available false instead of
    * failing.
    */
   public final void initialize() {
      if(!available) {
         try {
            Class listenerClass = Class.forName("com.sonyericsson.ui.UIEventListener");
            Class menuClass = Class.forName("com.sonyericsson.ui.UIActivityMenu");
            if(listenerClass != null && menuClass != null) {
               UIEventListener el = new UiEventDispatcher(this);
               UIActivityMenu am = UIActivityMenu.getInstance(Z7Socrates.instance);
               am.setEventListener(el);
               available = true;
               el.eventAction(0);
            }
         } catch (Exception e) {
            Log.warn("Failed to initialize event menu", e);
         } catch (Error e) {
            Log.warn("Failed to initialize event menu", e);
         }

      }
   }

   /**
    * Priority above 5 gets the high icon, below 5 the low icon, and exactly 5 no icon. A sender
    * without a display name is posted with an empty title.
    */
   public static void notifyNewMail(Account acc, MailHeader mh, MailMessage mc) {
      if(available) {
         if(!Z7Socrates.getCurrentDisplayable().isShown()) {
            try {
               Image i = null;
               if(mh.priority > 5) {
                  i = ImageLoader.load("prio_high.png");
               } else if(mh.priority < 5) {
                  i = ImageLoader.load("prio_low.png");
               }

               Object o = null;
               MailAddressProps maps = mc.getSender();
               String accEmail = maps.getDisplayName();
               int[] fids = new int[]{acc.accountId, mh.folderId, mh.messageId};
               Object[] zids = new Object[]{SdccApplication.getInstance2().tabs.getDate(acc.accountId), fids};
               int id = UIActivityMenu.getInstance(Z7Socrates.instance).addEvent(accEmail != null?accEmail:"", mh.text, ImageLoader.getIcon(acc.localeTag), i);
               Log.info((new StringBuffer()).append("notifyNewMail :importance:").append(i).append("  eventId:").append(id).toString());
               Log.info("notifyNewMail :added");
               // The stored array's second element is the int[] whose index 0 removeAccountEvents
               // compares with an account id.
               eventQueue.put(id, zids);
               submitted = true;
               Log.debug("EM Mail menu event submitted");
            } catch (Exception e) {
               Log.info("EM! Notifying new mail in event menu failed", e);
               e.printStackTrace();
            } catch (Error e) {
               Log.fatal("EM! Notifying new mail in event menu failed", e);
               e.printStackTrace();
            }

         }
      }
   }

   public static void removeAccountEvents(Account selectedAccount) {
      if(available && submitted) {
         int idx = 0;

         while(idx < eventQueue.size()) {
            int eventId = eventQueue.keyAt(idx);
            Object[] e = (Object[])eventQueue.valueAt(idx);
            int[] aids = (int[])e[1];
            if(aids[0] == selectedAccount.accountId) {
               try {
                  // The map entry is dropped even if the menu rejects the removal, so a failed
                  // removal is never retried.
                  UIActivityMenu.getInstance(Z7Socrates.instance).removeEvent(eventId);
               } catch (RuntimeException re) {
                  Log.fatal("EM! removeNotificationForDeletedAccount failed:", re);
               }
               // removal shifts the following entries down, so the index stays
               eventQueue.removeAt(idx);
               continue;
            }

            ++idx;
         }

      }
   }

   public static void notifyUpgrade(boolean isMandatory) {
      if(available) {
         try {
            String ex = CoreClient.getInstance().getAppProperty("MIDlet-Icon");
            if(!Z7Socrates.getCurrentDisplayable().isShown()) {
               UIActivityMenu am = UIActivityMenu.getInstance(Z7Socrates.instance);
               am.addEvent(Strings.UPGRADE_TITLE, isMandatory?Strings.UPGRADE_MANDATORY:Strings.UPGRADE_OPTIONAL, ImageLoader.load(ex), (Image)null);
               submitted = true;
               Log.debug("EM Upgrade menu event submitted");
            }
         } catch (Exception e) {
            Log.info("EM! Notifying upgrade in event menu failed", e);
            e.printStackTrace();
         } catch (Error e) {
            // An Error disables the menu for all later notices; an Exception only skips this one.
            available = false;
            Log.info("EM! Notifying new mail in event menu failed", e);
            e.printStackTrace();
         }

      }
   }

   static IntObjectMap getEventQueue() {
      return eventQueue;
   }

   static IntObjectMap getEventMap() {
      return eventQueue;
   }
}
