/*
 * Settings page for one account's sync options, with every entry registered under type 257. The
 * constructor installs the default entries. onItemChanged answers edits to some properties by
 * asking the account to sync or refresh, or by updating reminders, and hands every other change to
 * the superclass. notifyOwner saves the page through the same account.
 */
package unnamed;

public final class SyncIntervalSetting extends PropertyPage {
    public static final Integer DEFAULT_VALUE = new Integer(Strings.DEFAULT_SYNC_VALUE);
    private Account settingsHolder;
    public static final int[] DAY_OPTIONS = new int[] {1, 7, 14, 30, 60, 90};
    public static final int[] INDEX_VALUES = new int[] {0, 1, 2, 3, 4, 5, 6, 7};
    
    /**
     * Looks the account up by id in the client database, then delegates to the other constructor.
     */
    public SyncIntervalSetting(int acctId) {
        this(CoreClient.getDatabase().getAccount(acctId));
    }
    
    public SyncIntervalSetting(Account holder) {
        settingsHolder = holder;
        // Range bounds come from INDEX_VALUES: first entry plus one gives 1, last entry plus one
        // gives 8.
        addSetting(new RangeSetting((short) 257, 0, 1, new Integer(INDEX_VALUES[0] + 1), new Integer(INDEX_VALUES[INDEX_VALUES.length - 1] + 1)));
        addSetting(new SettingValue((short) 257, 0, 1, new Integer(Strings.DEFAULT_SYNC_RANGE), (short) 64));
        addSetting(new SettingValue((short) 257, 0, 2, DEFAULT_VALUE, (short) 0));
        addSetting(new SettingValue((short) 257, 0, -2, new Integer(Strings.DEFAULT_SYNC_LOOKBACK), (short) 0));
        addSetting(new SettingValue((short) 257, 0, 3, Account.getSyncDateRange(DateUtil.defaultZone(), true)[1], (short) 0));
        addSetting(new SettingValue((short) 257, 0, -1, BoolValues.TRUE, (short) 64));
        addSetting(new SettingValue((short) 257, 0, -3, new Integer(56), (short) 64));
    }
    
    public final short getTypeId() {
        return 257;
    }
    
    /**
     * Accepts an item only when its content equals 257, the same id getTypeId returns; null is
     * rejected.
     */
    protected final boolean matchesType(Z7Setting item) {
        if (item == null) {
            return false;
        }
        return (((Z7Setting) item).content == 257);
    }
    
    /**
     * Changes handled here skip super.onItemChanged; other properties, and items that are not
     * SettingValue, take the superclass path.
     */
    protected final void onItemChanged(Z7Setting newItem, Z7Setting oldItem) {
        boolean syncTriggered = false;
        int propId;
        if (newItem instanceof SettingValue) {
            propId = newItem.property;
            switch (propId) {
                case -2:
                // Old and new values are cast to Integer, so oldItem must be a SettingValue. A
                // lower value requests a sync. A higher one requests a refresh only for property
                // 1: property 1 going from 3 to 5 calls requestRefresh(true), while property -2
                // doing the same does nothing more.
                case 1:
                    syncTriggered = true;
                    int oldValue = ((Integer) ((SettingValue) oldItem).value).intValue();
                    int newValue = ((Integer) ((SettingValue) newItem).value).intValue();
                    if (newValue < oldValue) {
                        settingsHolder.requestSync();
                    }
                    else {
                        if (newValue > oldValue) {
                            if (propId == 1) {
                                settingsHolder.requestRefresh(true);
                            }
                        }
                    }
                    break;
                case -1:
                    syncTriggered = true;
                    // Turning this flag off clears the account's reminders; turning it on
                    // refreshes reminders.
                    boolean newBool = ((Boolean) ((SettingValue) newItem).value).booleanValue();
                    ReminderManager reminderManager = ReminderManager.instance;
                    if (!newBool) {
                        reminderManager.clearReminders(settingsHolder.accountId, false);
                    }
                    else {
                        reminderManager.refresh(false);
                    }
                    break;
                default:
                    break;
            }
        }
        if (!syncTriggered) {
            super.onItemChanged(newItem, oldItem);
        }
    }
    
    protected final void notifyOwner() {
        settingsHolder.saveSettings(this);
    }
    
    public final int getMaxItems() {
        return settingsHolder.accountId;
    }
}
