/*
 * Builds the mail settings page for one account, registering range and value settings with default
 * values, mostly under content value 256. getPropertyValue answers properties 8, 17 and 18 of that
 * content itself and passes every other key to the superclass. isEditable decides which keys may
 * change, applyChange reacts to a changed setting by updating or calling the account, and register
 * saves the page through the account. checkSizeLimit bounds property 1 by its range before the
 * superclass checks run.
 */
package unnamed;

public final class MailOptionsPage extends PropertyPage {
    private Account account;

    public MailOptionsPage(int accountId) {
        // Looks the account up in the client database by id, then runs the main constructor with
        // it.
        this(CoreClient.getDatabase().getAccount(accountId));
    }
    public MailOptionsPage(Account account) {
        this.account = account;


        RangeSetting obj = null;
        // Content value 256 is the same number that getFlags returns and that getPropertyValue and
        // isEditable test for.
        short f = (short) 256;
        
		obj = new RangeSetting(f, 0, 2, (new Integer(Config.SPAN_MAX)), (new Integer(Config.SPAN_MIN)));
		add(obj);

		obj = new RangeSetting(f, 0, 1, (new Integer(Config.RETRY_MAX)), (new Integer(Config.RETRY_MIN)));
		add(obj);
		obj = new RangeSetting(f, 0, 6, (null), new Integer(Config.DEFAULT_RETRY));
		add(obj);

        // typed as Setting so that add(Setting) is chosen
        Z7Setting value;
		value = new SettingValue(f, 0, 1, (new Integer(Config.SIZE_LIMIT)), (short) 64);
		add(value);
		value = new SettingValue(f, 0, 2, (new Integer(Config.SIZE_WARNING)), (short) 64);
		add(value);
		value = new SettingValue(f, 0, 4, (new Integer(0)), (short) 64);
		add(value);

        // The default signature is the localized resource for the account's locale tag, falling
        // back to the built-in default string.
        value = new SettingValue(f, 0, 6, ResourceTable.getLocalizedOr("settings.mail.signature", this.account.localeTag, Strings.DEFAULT_SIGNATURE), (short) 64);
		add(value);
        
        // A nonzero SHOW_FLAG gives a default of ON; zero gives OFF.
        value = new SettingValue(f, 0, 7, ((Config.SHOW_FLAG != 0) ? BoolValues.ON : BoolValues.OFF), (short) 64);
		add(value);
        value = new SettingValue(f, 0, 10, new Integer(-1), (short) 64);
		add(value);

		value = new SettingValue(f, 0, 11, BoolValues.OFF, (short) 64);
		add(value);
		value = new SettingValue(f, 0, 15, BoolValues.OFF, (short) 64);
		add(value);
	
		// Uses content 0 rather than f, so the content-256 test in isEditable does not match this
		// setting.
		value = new SettingValue((short) 0, 0, 0, BoolValues.OFF, (short) 64);
		add(value);
		
		// Properties 17 and 8 are stored with null values and flags 0, because getPropertyValue
		// returns fixed lists for them instead.
		value = new SettingValue(f, 0, 17, null, (short)0);
		add(value);
		value = new SettingValue(f, 0, 8, null, (short)0);
		add(value);
		
		 value = new SettingValue(f, 0, -1, new Integer(6), (short) 64);
			add(value);
			value = new SettingValue(f, 0, -2, new Integer(100), (short) 64);
			add(value);
			value = new SettingValue(f, 0, -3, "", (short) 64);
			add(value);
	
	
    }


    public final short getFlags() {
        return (256);
    }

    /**
     * Synchronized so lookups and the shared settings table are read one caller at a time; the
     * answer goes into valueOut[0].
     */
    public final synchronized Result getPropertyValue(Z7Setting key, Object[] valueOut, short[] flags) {
        if ((key.content == 256) && (key.property == 8)) {
            ObjectList formats = new ObjectList();
            formats.add("text/plain");
            valueOut[0] = formats;
            return Result.SUCCESS;
        }
        if ((key.content == 256) && (key.property == 17)) {
            ObjectList action = new ObjectList();
            action.add("read-receipt");
            action.add("reply-to");
            valueOut[0] = action;
            return Result.SUCCESS;
        }
        
        // Caps the stored number at 100, so 250 is returned as 100 and 40 as 40; with no stored
        // entry the result is 100.
        if ((key.content == 256) && (key.property == 18)) {
        	SettingValue value = (SettingValue) settings.get(key);
        	if (value != null) {
        		Integer num = (Integer) value.value;
        		valueOut[0] = (num.intValue() >= 100) ? new Integer(100) : num;
        	}
        	else valueOut[0] = new Integer(100);
            return Result.SUCCESS;
        }
        
        return super.getPropertyValue(key, valueOut, flags);
    }

    /**
     * A null key is never editable; NULL_KEY is editable whatever its content.
     */
    protected final boolean isEditable (Z7Setting key) {
        if (key != null) {
            if (((key.content == 256) && !AppSettings.PRIMARY_KEY.equals(key))
                || AppSettings.NULL_KEY.equals(key)) {
                return true;
            }
        }
        return false;
    }
    protected final void applyChange (Z7Setting key, Z7Setting value) {
        // Passes the booleans held by both key and value to the account.
        if ((key instanceof SettingValue) && (AppSettings.NULL_KEY.equals(key))) {
            boolean b1 = ((Boolean) ((SettingValue)key).value).booleanValue();
            boolean b2 = ((Boolean) ((SettingValue)value).value).booleanValue();
            account.applyExclusiveMode(b1, b2);
        }
        else if (((key instanceof SettingValue)) && key.property == 1) {
            // Requests a sync only when the key's number is smaller than the value's, e.g. 5
            // against 10.
            if (((Integer) ((SettingValue) key).value).intValue() < ((Integer) ((SettingValue)value).value).intValue()) {
                account.requestSync();
            }
        }
        else if ((key instanceof SettingValue) && key.property == 3) {
            account.userName = (String) ((SettingValue) key).value;
        }

    }

    protected final void register() {
        account.saveSettings(this);
    }
    /**
     * Returns the account id, not a count of settings.
     */
    public final int getCount() {
        return account.accountId;
    }
    public final Result checkSizeLimit(SettingValue cell) {
        if (((Z7Setting) cell).property == 1) {
            Object[] min = new Object[1];
            Object[] max = new Object[1];
            getRange(cell, min, max);
            try {
                long value = PropertyPage.toLong(cell.value);
                long maxValue;
                // a non-positive maximum means no upper limit
                if (((maxValue = PropertyPage.toLong(max[0])) > 0) && (value > maxValue)) return Result.TOO_LARGE;
                if (value < PropertyPage.toLong(min[0])) return Result.TOO_SMALL;
            } catch (IllegalArgumentException ae) {
            }
        }
    	return super.checkSizeLimit(cell);
    }
}
