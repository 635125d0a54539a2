/*
 * Holds one account's settings handlers and its set of not-yet-sent setting changes, and moves
 * both into the per-content message queues of the base mediator. dispatch attaches PropertyPage
 * handlers to queues, caching them in handlers and registering this object as their listener.
 * setPending collects changes in pendingSettings, which is saved as a Persistence record whose
 * index is kept on the account. commit writes the pending values into the matching queues and
 * submits a sync, and onPair later drops entries and deletes the record once none remain. The
 * static methods send reads and writes to the first account's mediator or to AppSettings, and lock
 * guards pendingSettings in the writing paths.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class SettingsMediator extends Mediator implements PairCallback {

   Account account;
   /**
    * Content id to PropertyPage cache filled lazily by attachHandler; stays null until the first
    * handler is attached, so every reader checks for null.
    */
   private IntObjectMap handlers;
   /**
    * Pending changes keyed by the SettingValue itself; null when nothing is pending, and set back
    * to null by onPair once the last entry is removed.
    */
   private Hashtable pendingSettings;
   private Object lock = new Object();

   public SettingsMediator(Account account, NodeId peerAddress) {
      super((byte) account.accountId, peerAddress);
      StringBuffer prefix = (new StringBuffer()).append("SDSettingsMediator: localInstanceId=");
      Log.info((new StringBuffer(97)).append(prefix.append(account.accountId)).append(" peerAddress=").append(peerAddress).toString());
      this.account = account;
      int storedIndex;
      // An index of -1 means no saved record, matching the value onPair writes after deleting it;
      // a failed load only logs, leaving pendingSettings null.
      if ((storedIndex = this.account.getSettingInt()) != -1) {
         try {
            this.pendingSettings = (Hashtable) Persistence.load(8, 0, storedIndex);
         } catch (Exception e) {
            Log.warn("PEND_S load failure", e);
         }
      }
   }

   public final Result activate(String name, SecureSession session) {
      super.activate(name, session);
      // Obtains the queue for content 257 only when the account reports that content ready.
      if (this.account.isCalendarReady((short) 257)) {
         super.getQueue((short) 257);
      }
      return Result.OK;
   }

   /**
    * Content 0 also pulls in handler 256, and 256 falls through so it attaches handler 0 and then
    * its own id; ids not listed attach nothing.
    */
   protected final void dispatch(short id, MessageQueue queue) {
      switch (id) {
         case 0:
            this.attachHandler(queue, (short) 0);
            this.attachHandler(queue, (short) 256);
            return;
         case 256:
            this.attachHandler(queue, (short) 0);
         case 257:
         case 258:
         case 281:
            this.attachHandler(queue, id);
         default:
      }
   }

   /**
    * Writes to the account only on a change, so repeating the same status causes no store.
    */
   protected final void onServiceState(short content, byte status) {
      if (this.account.getServiceState(content) != status) {
         this.account.setServiceState(content, status);
      }
   }

   /**
    * Negative stored states are reported as 0.
    */
   protected final byte storedState(short content) {
      return (byte) Math.max(0, this.account.getServiceState(content));
   }

   /**
    * A handler that could not be created is not cached, so the next call for the same id tries to
    * create it again.
    */
   private void attachHandler(MessageQueue queue, short id) {
      PropertyPage handler = null;
      if (this.handlers != null && this.handlers.containsKey(id)) {
         handler = (PropertyPage) this.handlers.get2(id);
      } else {
         PropertyPage created = null;
         switch (id) {
            case 0:
               created = AppSettings.getInstance();
               break;
            case 256:
            case 257:
            case 258:
            case 281:
               created = this.account.loadSettings(id);
            default:
         }

         if (this.handlers == null) {
            this.handlers = new IntObjectMap();
         }

         // Each new handler gets this mediator as listener, which is how onPair learns about
         // handled pending values.
         if (created != null) {
            this.handlers.put((int) id, created);
            if (created instanceof PropertyPage) {
               ((PropertyPage) created).addListener(this);
            }
         }

         handler = created;
      }

      if (handler != null) {
         queue.addHandler(handler);
      }

   }

   /**
    * Builds the inherited settingsPackage, creating it on first use, from every cached handler's
    * items and ranges; only includeDefaults changes what is added.
    */
   public final Result collectSettings(boolean flagA, boolean flagB, boolean includeDefaults) {
      if (this.settingsPackage == null) {
         this.settingsPackage = new AccountServiceMessage();
      }

      Object[] value = new Object[1];
      short[] type = new short[1];
      Object[] rangeValue = new Object[1];
      Object[] rangeInfo = new Object[1];
      if (includeDefaults) {
         this.settingsPackage.addContent((short) 256, this.getContentState((short) 256));
         this.settingsPackage.addContent((short) 258, this.getContentState((short) 258));
         this.settingsPackage.addContent((short) 257, this.getContentState((short) 257));
         this.settingsPackage.addContent((short) 261, this.getContentState((short) 261));
         this.settingsPackage.addContent((short) 281, this.getContentState((short) 281));
      }

      // Only handlers already attached by dispatch contribute, so with none the package holds just
      // the defaults and the fixed entry below.
      int[] keys = this.handlers == null ? new int[0] : this.handlers.getKeys();

      for (int i = 0; i < keys.length; ++i) {
         PropertyPage page;
         page = (PropertyPage) this.handlers.get2(keys[i]);
         Object[] entries = page.getSettingKeys();

         for (int j = 0; j < entries.length; ++j) {
            // The holders are shared across entries, so they are cleared first to keep a value
            // from the previous entry out of a failed fill.
            value[0] = null;
            rangeInfo[0] = null;
            rangeValue[0] = null;
            type[0] = 0;
            if (Result.isSuccess(page.fillItemData((Z7Setting) entries[j], value, type))) {
               this.settingsPackage.addValue((Z7Setting) entries[j], value[0], type[0]);
            }

            if (Result.isSuccess(page.fillRangeData((Z7Setting) entries[j], rangeValue, rangeInfo))) {
               this.settingsPackage.addRange((Z7Setting) entries[j], rangeValue[0], rangeInfo[0]);
            }
         }
      }

      // Always adds a TRUE value for setting content 0, context 0, property 16, whatever the
      // handlers supplied.
      this.settingsPackage.addValue(new Z7Setting((short) 0, 0, 16), BoolValues.TRUE, (short) 0);
      return Result.OK;
   }

   /**
    * A delay of 0 or less sends at once and returns that result; a positive delay, such as 500,
    * schedules a resume task and reports PENDING.
    */
   protected final Result scheduleResume(int delay) {
      if (delay > 0) {
         Log.info((new StringBuffer()).append("Resuming settings package sending in ").append(delay).append("ms").toString());
         ResumeSettingsTask task = new ResumeSettingsTask(this);
         CoreClient.scheduleTask(task, delay);
         return Result.PENDING;
      } else {
         return this.sendPackage();
      }
   }

   /**
    * The first handler, in map index order, whose handles accepts the value applies it; if none
    * does, the result is UNHANDLED.
    */
   public final Result handleRequest(SettingValue value) {
      if (this.handlers != null) {
         for (int i = 0; i < this.handlers.size(); ++i) {
            PropertyPage page;
            if ((page = (PropertyPage) this.handlers.valueAt(i)) != null &&
                  page.handles(value)) {
               return page.apply(value);
            }
         }
      }

      return Result.UNHANDLED;
   }

   /**
    * Commits without adding the mediator itself, and only for accounts that have pending entries.
    */
   public static void flushAll() {
      AccountRegistry registry;
      TrackedSet accounts;
      if ((registry = CoreClient.getDatabase()) != null && (accounts = registry.getAccounts()) != null && accounts.size() > 0) {
         CacheIterator iterator = accounts.iterator();

         while (iterator.hasNext()) {
            Account account = (Account) iterator.next();
            SettingsMediator mediator;
            if ((mediator = account.serviceHandler) != null && mediator.hasPending()) {
               mediator.commit(false);
            }
         }
      }

   }

   public static Object getSetting(short content, int context, int property) {
      return getSettingValue(new Z7Setting(content, 0, property));
   }

   public static Object getSettingValue(Z7Setting setting) {
      Object result = null;
      ObjectList2 accountList = null;
      if (CoreClient.getDatabase() != null) {
         accountList = CoreClient.getDatabase().getAccounts();
      }

      // Only the first account in the list is consulted; negative properties, or no accounts, go
      // to AppSettings, where an unfilled item gives null.
      if (setting.property >= 0 && accountList != null && accountList.size() > 0) {
         Account account;
         result = (account = (Account) accountList.get(0)).serviceHandler.lookupSetting(setting);
      } else {
         Object[] value = new Object[1];
         short[] type = new short[1];
         AppSettings.getInstance().fillItemData(setting, value, type);
         result = value[0];
      }

      return result;
   }

   /**
    * With accounts present each mediator stores the value and persists at once; otherwise the
    * app-wide settings are updated and saved.
    */
   public static void putSetting(SettingValue value, boolean flag) {
      TrackedSet accounts = CoreClient.getDatabase().getAccounts();
      if (value.property >= 0 && accounts != null && accounts.size() > 0) {
         CacheIterator iterator = accounts.iterator();

         while (iterator.hasNext()) {
            Account account = (Account) iterator.next();
            if (account.serviceHandler != null) {
               account.serviceHandler.setPending(value, true);
            }
         }
      } else {
         AppSettings.getInstance().update((Z7Setting) value);
         AppSettings.getInstance().saveSettings();
      }

   }

   public final Object lookupSettingAt(short content, int context, int property) {
      return this.lookupSetting(new Z7Setting(content, context, property));
   }

   /**
    * A pending value wins over the queue's current value, so a changed but unsent setting reads
    * back as its new value.
    */
   public final Object lookupSetting(Z7Setting setting) {
      SettingValue entry;
      if (this.pendingSettings != null && (entry = (SettingValue) this.pendingSettings.get(setting)) != null) {
         return entry.value;
      } else {
         MessageQueue queue;
         if ((queue = super.getQueue(setting.content)) != null) {
            int context = setting.context;
            return queue.lookup(context, setting.property);
         } else {
            return null;
         }
      }
   }

   /**
    * Returns the first handler's data even when the fill call reports failure, leaving the holders
    * at their defaults (null and 0).
    */
   public final SettingValue getSettingRecord(Z7Setting setting) {
      if (this.handlers != null) {
         Object[] value = new Object[1];
         short[] type = new short[1];

         for (int i = 0; i < this.handlers.size(); ++i) {
            PropertyPage page;
            if ((page = (PropertyPage) this.handlers.valueAt(i)) != null &&
                  page.handles(setting)) {
               page.fillItemData(setting, value, type);
               short content = setting.content;
               int context = setting.context;
               return new SettingValue(content, context, setting.property, value[0], type[0]);
            }
         }
      }

      return null;
   }

   /**
    * Same search as getSettingRecord, but fills value and range data into a RangeSetting.
    */
   public final RangeSetting getSettingEntry(Z7Setting setting) {
      if (this.handlers != null) {
         Object[] value = new Object[1];
         Object[] range = new Object[1];

         for (int i = 0; i < this.handlers.size(); ++i) {
            PropertyPage page;
            if ((page = (PropertyPage) this.handlers.valueAt(i)) != null &&
                  page.handles(setting)) {
               page.fillRangeData(setting, value, range);
               short content = setting.content;
               int context = setting.context;
               return new RangeSetting(content, context, setting.property, value[0], range[0]);
            }
         }
      }

      return null;
   }

   /**
    * Reaches only handlers attached so far; handlers created later by attachHandler receive just
    * this mediator as listener.
    */
   public final void addListener(PairCallback listener) {
      if (this.handlers != null) {
         for (int i = 0; i < this.handlers.size(); ++i) {
            ((PropertyPage) this.handlers.valueAt(i)).addListener(listener);
         }
      }

   }

   public final void removeListener(PairCallback listener) {
      if (this.handlers != null) {
         for (int i = 0; i < this.handlers.size(); ++i) {
            ((PropertyPage) this.handlers.valueAt(i)).removeListener(listener);
         }
      }

   }

   /**
    * A non-negative property puts the value into the table, replacing any entry with an equal key;
    * flush then saves the whole table.
    */
   public final void setPending(SettingValue value, boolean flush) {
      synchronized (lock) {
         if (this.pendingSettings == null) {
            this.pendingSettings = new Hashtable();
         }

         MessageQueue queue;
         if (value != null) {
            // Negative properties are applied right away instead of being kept pending
            if (value.property < 0) {
               queue = super.getQueue(value.content);
               int context = value.context;
               int property = value.property;
               queue.dispatch(context, property, value.value, false);
            } else {
               this.pendingSettings.put(value, value);
            }
         }

         if (flush) {
            this.persistPending();
         }
      }

   }

   /**
    * Read under lock so it agrees with concurrent setPending and onPair calls.
    */
   public final boolean hasPending() {
      boolean result;
      synchronized (lock) {
         result = this.pendingSettings != null && this.pendingSettings.size() > 0;
      }

      return result;
   }

   private void persistPending() {
      synchronized (lock) {
         if (this.pendingSettings != null) {
            Log.debug((new StringBuffer(36)).append("PEND_S: Persisting ").append(this.pendingSettings.size()).append(" pending settings").toString());
            int storedIndex = this.account.getSettingInt();

            try {
               // The save returns the record index it used; a new index is stored on the account
               // so the constructor and commit can find it.
               int newIndex = Persistence.save(8, 0, storedIndex, this.pendingSettings);
               if (storedIndex != newIndex) {
                  this.account.setSettingInt(newIndex);
               }
            } catch (Exception e) {
               Log.error("PEND_S persisting failure", e);
            }
         }

      }
   }

   /**
    * Saves first, then enqueues only when a record index above 0 exists, so a failed save with no
    * record sends nothing. Entries stay pending until onPair removes them.
    */
   public final void commit(boolean includeSelf) {
      synchronized (lock) {
         Vector queues = new Vector();
         if (includeSelf) {
            queues.addElement(this);
         }

         this.persistPending();
         if (this.pendingSettings != null && this.pendingSettings.size() > 0 && this.account.getSettingInt() > 0) {
            Enumeration enumeration = this.pendingSettings.elements();
            while (enumeration.hasMoreElements()) {
               SettingValue value;
               if ((value = (SettingValue) enumeration.nextElement()) != null) {
                  MessageQueue queue;
                  if ((queue = super.getQueue(value.content)) != null) {
                     // Bit 1 of the value's flags becomes the boolean passed to the queue.
                     queue.enqueue(value.context, value.property, value.value, (value.flags & 1) != 0);
                     // Each queue is listed once: two values for content 257 and one for 258 give
                     // two queues, plus this mediator when includeSelf is set.
                     if (!queues.contains(queue)) {
                        queues.addElement(queue);
                     }
                  }
               }
            }
         }

         if (queues.size() > 0) {
            // Nothing is submitted when there are no pending values and includeSelf is false.
            TaskScheduler.submitSettingSync(queues, includeSelf, 100);
         }
      }

   }

   public final void refresh() {
      this.commit(false);
   }

   /**
    * Acts only when the second item is a SettingValue already held as pending; anything else
    * returns without changes.
    */
   public final void onPair(Z7Setting setting, Z7Setting other) {
      if (other instanceof SettingValue) {
         synchronized (lock) {
            if (this.pendingSettings == null || !this.pendingSettings.containsKey(other)) {
               return;
            }

            Log.info((new StringBuffer(40)).append("PEND_S: Removing ").append(other).toString());
            Object removed = this.pendingSettings.remove(other);
            // Removing the last entry deletes the saved record and resets the index to -1;
            // otherwise the smaller table is saved again.
            if (this.pendingSettings.size() == 0) {
               Log.info("PEND_S: None remaining, removing record");
               this.pendingSettings = null;
               int storedIndex;
               if ((storedIndex = this.account.getSettingInt()) > 0) {
                  Persistence.delete(8, 0, storedIndex);
                  this.account.setSettingInt(-1);
               }
            } else if (removed != null) {
               this.persistPending();
            }

            return;
         }
      }

   }
}
