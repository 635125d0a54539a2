package unnamed;

import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

public final class PimReminders2 {
	public static final boolean enabled;
	private static IntObjectMap dumpFields;

	static {
		boolean result = false;
		EventList eventList = null;
		try {
			eventList = PimReminders2.openPimList(false);
			result = eventList
					.isSupportedField(100);
		} catch (Exception e) {
			Log.error(
					"REM! FAILED to determine whether PIM reminders should be enabled",
					e);
			e.printStackTrace();
		} finally {
			if (eventList != null) {
				try {
					eventList.close();
				} catch (Exception ignored) {
				}
			}
		}
		enabled = result;

		PimReminders2.dumpFields = new IntObjectMap();
		if (PimReminders2.enabled) {
			eventList = null;
			try {
				eventList = PimReminders2.openPimList(false);
				PimReminders2.registerField(eventList, 108,
						BoolValues.STRING_TYPE, "UID");
				PimReminders2.registerField(eventList,
						107, BoolValues.STRING_TYPE,
						"Summary");
				PimReminders2.registerField(eventList, 106,
						PimReminders2.dumpFields, "Start");
				PimReminders2.registerField(eventList, 102,
						PimReminders2.dumpFields, "End");
				PimReminders2.registerField(eventList, 100,
						BoolValues.INT_TYPE, "Alarm");
				PimReminders2.registerField(eventList,
						103, BoolValues.STRING_TYPE,
						"Location");
			} catch (PIMException e) {
				Log.error("REM! FAILED to create DUMP_FIELDS", e);
				e.printStackTrace();
			} finally {
				if (eventList != null) {
					try {
						eventList.close();
					} catch (PIMException ignored) {
					}
				}
			}
		}
	}

	public static Event createStringEvent(EventList eventList,
			int eventIndex, String value) {
		Event event = eventList.createEvent();
		event.addString(eventIndex, 0,
				value);
		return event;
	}

	public static int indexOf(Object object, Object[] values) {
		if (values != null && object != null) {
			int i = values.length;
			while (--i >= 0) {
				if (object.equals(values[i])) {
					return i;
				}
			}
		}
		return -1;
	}

	public static EventList openPimList(boolean update) throws PIMException {
		return (EventList) PIM.getInstance().openPIMList(PIM.EVENT_LIST,
				update ? PIM.READ_WRITE : PIM.READ_ONLY);
	}

	private static void registerField(EventList eventList, int index,
			Object o, String key) {
		if (!PimReminders2.enabled) {
			return;
		}
		if (eventList.isSupportedField(index)) {
			PimReminders2.dumpFields.put(index, new Object[] { o, key });
		}
	}

	public static String dumpEvent(Event event, String prefix) {
		StringBuffer eventBuffer = new StringBuffer("PIM Event[");
		int step = 0;
		Object value = null;
		int code = -1;
		try {
			boolean flag = false;
			if (prefix != null) {
				flag = prefix.length() > 0;
			}
			step = 1;
			if (flag) {
				eventBuffer.append(prefix);
			}
			int fieldCount = PimReminders2.dumpFields.size();
			for (int i = 0; i < fieldCount; ++i) {
				code = PimReminders2.dumpFields.keyAt(i);
				if (event.countValues(code) > 0) {
					step = 2;
					if (flag == false) {
						flag = true;
					} else {
						eventBuffer.append(", ");
					}
					Object[] tokens = (Object[]) PimReminders2.dumpFields
							.valueAt(i);
					eventBuffer.append(tokens[1]).append("=\"");
					step = 3;
					value = tokens[0];
					step = 4;
					if (value == BoolValues.STRING_TYPE) {
						eventBuffer.append(event.getString(code, 0));
					} else if (value == PimReminders2.dumpFields) {
						eventBuffer.append(event.getDate(code, 0));
					} else if (value == BoolValues.INT_TYPE) {
						eventBuffer.append(event.getInt(code, 0));
					} else {
						eventBuffer.append("MIDLET ERROR");
					}
					step = 5;
					eventBuffer.append('"');
				}
			}
		} catch (Exception e) {
			Log.error(
					new StringBuffer().append(
							"REM! dumpEvent_PIM() FAILED for event: ")
							.append(event).append(", step: ").append(step)
							.append(", field: ").append(code).append(
									", valueType: ").append(value).append(
									", sb: ").append((Object) eventBuffer).toString(),
					e);
			e.printStackTrace();
		}
		return eventBuffer.append(']').toString();
	}
}
