package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A page of settings of one content (0 application, 256 mail, 257 calendar): the values with their
 * defaults, their ranges, and the listeners told of each change. Stored as serial type 38.
 *
 * The subclasses name the same hooks differently (type code, version, settable check, change hook,
 * persistence, value getter); each name is declared here and passes on to the next one by default.
 */
public abstract class PropertyPage {
	/** Setting values by key (SettingValue) */
	protected final ObjectMap settings = new ObjectMap();
	/** Setting ranges by key (RangeSetting) */
	protected final ObjectMap ranges = new ObjectMap();
	private final Vector keys = new Vector();
	private final Vector listeners = new Vector();

	public final void add(Z7Setting setting) {
		if (setting instanceof RangeSetting) {
			ranges.put(setting, setting);
		} else {
			settings.put(setting, setting);
		}
		if (!keys.contains(setting)) {
			keys.addElement(setting);
		}
	}

	public final void addSetting(Z7Setting setting) {
		add(setting);
	}

	public final Object[] getSettingKeys() {
		Object[] result = new Object[keys.size()];
		keys.copyInto(result);
		return result;
	}

	public final void addListener(PairCallback listener) {
		if (!listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	public final void removeListener(PairCallback listener) {
		listeners.removeElement(listener);
	}

	// ---- type code and version (written in front of the page by DataSerializer)

	/** Key of the page among an account's settings records */
	public final int getKey() {
		return getTypeCode();
	}

	public final short getTypeCode() {
		return getType();
	}

	public short getType() {
		return getTypeId();
	}

	public short getTypeId() {
		return getFlags();
	}

	public short getFlags() {
		return 0;
	}

	public int getVersion() {
		return getMaxItems();
	}

	public int getMaxItems() {
		return getCount();
	}

	public int getCount() {
		return 0;
	}

	// ---- which keys this page keeps

	public final boolean handles(Z7Setting key) {
		return isSettable(key);
	}

	protected boolean isSettable(Z7Setting key) {
		return matchesType(key);
	}

	protected boolean matchesType(Z7Setting key) {
		return isEditable(key);
	}

	protected boolean isEditable(Z7Setting key) {
		return key != null && key.content == getTypeCode();
	}

	// ---- reading values

	public final Result load(Z7Setting key, Object[] value, short[] flags) {
		if (!handles(key)) {
			return Result.UNHANDLED;
		}
		return fillItemData(key, value, flags);
	}

	public synchronized Result fillItemData(Z7Setting key, Object[] value, short[] flags) {
		return getPropertyValue(key, value, flags);
	}

	public synchronized Result getPropertyValue(Z7Setting key, Object[] value, short[] flags) {
		SettingValue setting = (SettingValue) settings.get(key);
		if (setting == null) {
			return Result.NOT_FOUND;
		}
		value[0] = setting.value;
		flags[0] = setting.flags;
		return Result.SUCCESS;
	}

	public synchronized Result fillRangeData(Z7Setting key, Object[] lower, Object[] upper) {
		RangeSetting range = (RangeSetting) ranges.get(key);
		if (range == null) {
			return Result.NOT_FOUND;
		}
		lower[0] = range.lowerLimit;
		upper[0] = range.upperLimit;
		return Result.SUCCESS;
	}

	public final Result getRange(SettingValue cell, Object[] lower, Object[] upper) {
		return fillRangeData(cell, lower, upper);
	}

	// ---- writing values

	public final Result save(Z7Setting key, Object value, short flags) {
		if (!handles(key)) {
			return Result.UNHANDLED;
		}
		return getItemValue(key, value, flags);
	}

	public synchronized Result getItemValue(Z7Setting key, Object value, short flags) {
		SettingValue old = (SettingValue) settings.get(key);
		SettingValue changed = new SettingValue(key.content, key.context, key.property, value, old != null ? old.flags : flags);
		Result result = checkSizeLimit(changed);
		if (Result.isError(result)) {
			return result;
		}
		add(changed);
		if (old == null || old.value == null ? value != null : !old.value.equals(value)) {
			onSettingChanged(changed, old);
			for (int i = listeners.size() - 1; i >= 0; i--) {
				((PairCallback) listeners.elementAt(i)).onPair(changed, old);
			}
		}
		return Result.OK;
	}

	public Result checkSizeLimit(SettingValue cell) {
		return Result.OK;
	}

	/** Checks a value against the page's range for it (SettingsMediator.handleRequest); the page keeps its value */
	public final Result apply(SettingValue value) {
		return checkSizeLimit(value);
	}

	public final void update(Z7Setting setting) {
		if (setting instanceof SettingValue) {
			SettingValue value = (SettingValue) setting;
			if (Result.OK.equals(save(value, value.value, value.flags))) {
				onSaved();
			}
		}
	}

	public final void onSaved() {
		saveSettings();
	}

	// ---- hooks: a value changed (new, old), the page should be stored

	protected void onSettingChanged(Z7Setting changed, Z7Setting old) {
		onItemChanged(changed, old);
	}

	protected void onItemChanged(Z7Setting changed, Z7Setting old) {
		applyChange(changed, old);
	}

	protected void applyChange(Z7Setting changed, Z7Setting old) {
	}

	protected void saveSettings() {
		notifyOwner();
	}

	protected void notifyOwner() {
		register();
	}

	protected void register() {
	}

	// ---- stored form: the values (ranges and defaults come from the subclass)

	public final synchronized void writeTo(DataOutputStream out) throws IOException {
		Vector values = new Vector();
		for (Enumeration e = keys.elements(); e.hasMoreElements();) {
			Object value = settings.get(e.nextElement());
			if (value != null) {
				values.addElement(value);
			}
		}
		out.writeShort(values.size());
		for (int i = 0; i < values.size(); i++) {
			Result result = ((SettingValue) values.elementAt(i)).writeTo(out);
			if (Result.isError(result)) {
				throw new IOException("setting not written: " + values.elementAt(i));
			}
		}
	}

	public final synchronized void readFrom(DataInputStream in) throws IOException {
		int count = in.readShort();
		for (int i = 0; i < count; i++) {
			SettingValue value = new SettingValue();
			Result result = value.readFrom(in);
			if (Result.isError(result)) {
				throw new IOException("setting not read: " + result);
			}
			add(value);
		}
	}

	public static long toLong(Object value) {
		if (value instanceof Integer) {
			return ((Integer) value).intValue();
		} else if (value instanceof Short) {
			return ((Short) value).shortValue();
		} else if (value instanceof Long) {
			return ((Long) value).longValue();
		} else if (value instanceof Byte) {
			return ((Byte) value).byteValue();
		}
		throw new IllegalArgumentException("not a number: " + value);
	}
}
