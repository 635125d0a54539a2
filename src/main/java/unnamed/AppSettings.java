/*
 * Holds one shared settings page, created lazily. The constructor registers a default value for
 * each setting id. getInstance then swaps the defaults for the record saved in persistence store 8
 * when client property 10002 names one. saveSettings writes the shared instance back and stores
 * its record id in that property. fillItemData and getItemValue answer ITEM_SETTINGS_KEY here with
 * a map built on each call, and pass every other key to PropertyPage; onSettingChanged reacts to
 * two keys before always calling the superclass.
 */
package unnamed;

import java.util.Date;

public final class AppSettings extends PropertyPage {
  /**
   * Built with the same arguments as the ObjectList default that the constructor adds, and it is
   * one of the two kinds of key isSettable accepts.
   */
  protected static final Z7Setting PRIMARY_KEY = new Z7Setting((short)256, 0, 12);
  /**
   * Built with the same arguments as the setting the constructor adds without a value;
   * fillItemData builds that value on demand.
   */
  private static Z7Setting ITEM_SETTINGS_KEY = new Z7Setting((short)0, 0, 12);
  public static final Z7Setting LOG_LEVEL_KEY = new Z7Setting((short)0, 0, 14);
  /**
   * Built with the same arguments as the default derived from Strings.autoConnect.
   */
  public static final Z7Setting LOG_VALUE_KEY = new Z7Setting((short)0, 0, 1);
  protected static final Z7Setting NULL_KEY = new Z7Setting((short)0, 0, 0);

  public AppSettings() {
    // Every default carries policy 64 (0x40), the bit fillItemData clears for ITEM_SETTINGS_KEY,
    // except the UTC offset entry, which uses 0.
    this.addSetting((Z7Setting) new SettingValue((short) 0, 0, 8, BoolValues.FALSE, (short) 64));
    this.addSetting((Z7Setting) new SettingValue((short) 0, 0, 21, BoolValues.TRUE, (short) 64));
    this.addSetting((Z7Setting) new SettingValue((short) 0, 0, 22, BoolValues.FALSE, (short) 64));
    this.addSetting((Z7Setting) new SettingValue((short) 0, 0, 14, new Short((short) Strings.syncWindowDays), (short) 64));
    this.addSetting((Z7Setting) new SettingValue((short) 0, 0, 15, new Integer(57), (short) 64));
    this.addSetting((Z7Setting) new SettingValue((short) 0, 0, 7, new Short((short) Strings.fontSizeSetting), (short) 64));
    // Hour settings are stored as a Date of hours times 3,600,000 ms after the epoch; e.g. an hour
    // value of 8 gives new Date(28,800,000), 08:00 UTC on the epoch day.
    this.addSetting((Z7Setting) new SettingValue((short) 0, 0, 3, new Date(Strings.startHour * 60 * 60 * 1000), (short)64));
    this.addSetting((Z7Setting) new SettingValue((short) 0, 0, 4, new Date(Strings.endHour * 60 * 60 * 1000), (short)64));
    this.addSetting((Z7Setting) new SettingValue((short) 0, 0, 5, new Date(Strings.reminderHour * 60 * 60 * 1000), (short)64));
    this.addSetting((Z7Setting) new SettingValue((short) 0, 0, 6, new Date(Strings.quietHour * 60 * 60 * 1000), (short)64));
    this.addSetting((Z7Setting) new SettingValue((short) 0, 0, 1, Strings.autoConnect != 0 ? BoolValues.TRUE : BoolValues.FALSE, (short) 64));
    this.addSetting((Z7Setting) new SettingValue((short) 0, 0, 2, Strings.autoUpdate != 0 ? BoolValues.TRUE : BoolValues.FALSE, (short) 64));
    this.addSetting((Z7Setting) new SettingValue((short) 0, 0, 13, new Short((short) Strings.pollInterval), (short) 64));
    this.addSetting((Z7Setting) new SettingValue((short) 0, 0, 9, BoolValues.FALSE, (short) 64));
    this.addSetting((Z7Setting) new SettingValue((short) 0, 0, 10, new Short((short) 0), (short) 64));
    this.addSetting((Z7Setting) new SettingValue((short) 0, 0, 11, new Short((short) Strings.retryLimit), (short) 64));
    this.addSetting((Z7Setting) new SettingValue((short) 0, 0, 12));
    this.addSetting((Z7Setting) new SettingValue((short) 0, 0, 17, DateUtil.utcOffset(DateUtil.defaultZone()), (short)0));
    this.addSetting((Z7Setting) new SettingValue((short) 256, 0, 12, new ObjectList(), (short) 64));
    this.addSetting((Z7Setting) new SettingValue((short) 0, 0, -1, new Integer(0), (short) 64));
    this.addSetting((Z7Setting) new SettingValue((short) 0, 0, -2, "", (short) 64));
    this.addSetting((Z7Setting) new SettingValue((short) 0, 0, -3, new Integer(1), (short) 64));
  }

  public final short getType() {
    return 0;
  }

  public final int getVersion() {
    return 0;
  }

  private static AppSettings instance;

  public static AppSettings getInstance() {
    if (instance == null) {
      instance = new AppSettings();
      try {
        // Property 10002 holds the record id that saveSettings writes after each save.
        Integer settingsId = (Integer) CoreClient.getInstance().getProperty(10002);
        // if settingsId is null, it means we have no persisted settings yet;
        // if we can't de-serialize them, we'll
        // retain the default ones applied on the app settings instance as created above
        if (settingsId != null) {
          instance = (AppSettings) Persistence.load(8, 0, settingsId.intValue());
        }
      }
      catch (Exception exception) {
        // ignore exception
      }
    }
    return instance;
  }

  /**
   * Settable keys: those with a zero content type other than the null key, and the primary key.
   */
  protected final boolean isSettable(Z7Setting key) {
    if (key != null) {
      if ((key.content == 0 && !NULL_KEY.equals(key)) || key.equals(PRIMARY_KEY)) {
        return true;
      }
    }
    return false;
  }

  public final synchronized Result fillItemData(Z7Setting key, Object[] value, short[] policy) {
    Result result = Result.SUCCESS;
    if (ITEM_SETTINGS_KEY.equals(key)) {
      // A new map is built on every call, so only entry 2 can change between calls, following
      // Config.debugFlag.
      value[0] = new IntObjectMap();
      ((IntObjectMap) value[0]).put(0, BoolValues.TRUE);
      ((IntObjectMap) value[0]).put(1, BoolValues.TRUE);
      ((IntObjectMap) value[0]).put(2, Config.debugFlag ? BoolValues.TRUE : BoolValues.FALSE);
      ((IntObjectMap) value[0]).put(3, BoolValues.TRUE);
      ((IntObjectMap) value[0]).put(4, BoolValues.TRUE);
      ((IntObjectMap) value[0]).put(5, BoolValues.FALSE);
      ((IntObjectMap) value[0]).put(6, BoolValues.FALSE);
      ((IntObjectMap) value[0]).put(7, BoolValues.TRUE);
      ((IntObjectMap) value[0]).put(22, BoolValues.TRUE);
      ((IntObjectMap) value[0]).put(21, BoolValues.TRUE);
      ((IntObjectMap) value[0]).put(8, BoolValues.TRUE);
      ((IntObjectMap) value[0]).put(9, BoolValues.TRUE);
      ((IntObjectMap) value[0]).put(10, BoolValues.FALSE);
      ((IntObjectMap) value[0]).put(11, BoolValues.TRUE);
      ((IntObjectMap) value[0]).put(12, BoolValues.TRUE);
      ((IntObjectMap) value[0]).put(13, BoolValues.TRUE);
      ((IntObjectMap) value[0]).put(14, BoolValues.TRUE);
      ((IntObjectMap) value[0]).put(15, BoolValues.TRUE);
      ((IntObjectMap) value[0]).put(17, BoolValues.TRUE);
      ((IntObjectMap) value[0]).put(18, BoolValues.FALSE);
      ((IntObjectMap) value[0]).put(19, BoolValues.FALSE);
      // Clears bit 0x40 from the caller's policy; e.g. the default policy 64 becomes 0. value and
      // policy must each have at least one slot.
      policy[0] &= ~0x40;
    }
    else {
      result = super.fillItemData(key, value, policy);
    }
    return result;
  }

  public final synchronized Result getItemValue(Z7Setting key, Object buffer, short policy) {
    if (ITEM_SETTINGS_KEY.equals(key)) {
      // The value of this key exists only as the map from fillItemData, so there is nothing to
      // copy into buffer.
      return Result.SUCCESS;
    }
    return super.getItemValue(key, buffer, policy);
  }

  protected final void saveSettings() {
    try {
      Integer settingsId = (Integer) CoreClient.getInstance().getProperty(10002);
      // Serializes the static instance rather than this object, reusing the stored record id or -1
      // when none is known yet.
      int id = Persistence.save(8, 0, (settingsId == null) ? -1 : settingsId.intValue(), instance);
      // The property is rewritten only when no id was stored or the save returned a different one,
      // so getInstance loads the latest record. Any failure is only printed, and the previous
      // record stays in effect.
      if (settingsId == null || id != settingsId.intValue()) {
        CoreClient.getInstance().setProperty(10002, new Integer(id));
      }
    }
    catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  protected final void onSettingChanged(Z7Setting key, Z7Setting setting) {
    if (LOG_LEVEL_KEY.equals(key)) {
      Object obj = key;
      // The key argument itself is read as a SettingValue carrying the new level.
      SettingValue logLevelSetting = (SettingValue) obj;

      Log.debug("Setting new Log level: " + logLevelSetting.value);
      Object obj2 = key;
      SettingValue logSetting = (SettingValue) obj2;
      // The Short value is narrowed to a byte for the logger; e.g. a value of 3 sets level 3.
      Log.logger.setLevel((byte) ((Short) logSetting.value).shortValue());
    }
    Object value1 = key;
    Object value2 = setting;
    if (LOG_VALUE_KEY.equals(key) && value1 instanceof SettingValue && value2 instanceof SettingValue) {
      Object settingValue = ((SettingValue) value1).value;
      Object type = ((SettingValue) value2).value;
      // When the two SettingValue payloads differ, an account setup is submitted with a null
      // account; equal payloads change nothing here.
      if (!settingValue.equals(type)) {
        TaskScheduler.submitAccountSetup((Account) null);
      }
    }

    super.onSettingChanged(key, setting);
  }
}
