/*
 * Formats dates, times and weekday names through one shared instance that owns a single Calendar
 * in the default zone. Each public method first loads its date into that calendar with setTime and
 * then reads fields from it, so all calls share that state; formatWithYear instead changes only
 * the year field. Numbers are padded by a two-digit DigitPadder, and fields are joined with the
 * separators from Strings.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public final class DateFormatter {
	private final String dateOrder;
	private final DigitPadder numberFormat;
	private final Calendar calendar;
	private static final DateFormatter instance = new DateFormatter();
	private static final String [] dayNames = {
		Strings.sunday,
		Strings.monday,
		Strings.tuesday,
		Strings.wednesday,
		Strings.thursday,
		Strings.friday,
		Strings.saturday
	};

	private DateFormatter() {
		String ldo = Strings.dateOrder;
		// Any order other than the four known codes, including null, falls back to month, day,
		// year.
		if (!"mdy".equals(ldo) && !"dmy".equals(ldo) && !"ymd".equals(ldo) && !"ydm".equals(ldo)) {
			ldo = "mdy";
		}
		dateOrder = ldo;
		numberFormat = new DigitPadder();
		numberFormat.setDigits(2);
		calendar = Calendar.getInstance(DateUtil.defaultZone());
	}

	public final String formatDateTime(Date date) {
		calendar.setTime(date);
		StringBuffer buf = new StringBuffer();
		// Year-first orders put the year before day and month; the other two put it last.
		if ("ymd".equals(dateOrder) || "ydm".equals(dateOrder)) {
			buf.append(formatYear());
			buf.append(Strings.dateSeparator);
			appendDate(buf);
		} else {
			appendDate(buf);
			buf.append(Strings.dateSeparator);
			buf.append(formatYear());
		}
		return buf.toString();
	}

	public final String formatDate(Date date) {
		calendar.setTime(date);
		StringBuffer buf = new StringBuffer();
		appendDate(buf);
		return buf.toString();
	}

	private void appendDate(StringBuffer buf) {
		// Day comes before month for dmy and ydm, month first otherwise; MONTH is zero-based,
		// hence the plus one.
		if ("dmy".equals(dateOrder) || "ydm".equals(dateOrder)) {
			buf.append(numberFormat.padNumber(calendar.get(Calendar.DAY_OF_MONTH)));
			buf.append(Strings.dateSeparator);
			buf.append(numberFormat.padNumber(calendar.get(Calendar.MONTH) + 1));
		} else {
			buf.append(numberFormat.padNumber(calendar.get(Calendar.MONTH) + 1));
			buf.append(Strings.dateSeparator);
			buf.append(numberFormat.padNumber(calendar.get(Calendar.DAY_OF_MONTH)));
		}
	}

    


	public final String getShortDayName(Date date) {
		calendar.setTime(date);
		// DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting one indexes dayNames, which
		// starts at Sunday.
		return dayNames[calendar.get(Calendar.DAY_OF_WEEK) - 1];
	}

	public final String formatFull(Date date) {
		StringBuffer buf = new StringBuffer();
		calendar.setTime(date);
		// Weekday, then the date with year, then hours and minutes without seconds, separated by
		// spaces.
		buf.append(dayNames[calendar.get(Calendar.DAY_OF_WEEK) - 1]).append(" ");
		buf.append(formatDateTime(date)).append(" ");
		buf.append(formatTime(date, false));
		return buf.toString();
	}

	public final String formatTime(Date date, boolean includeSeconds) {
		calendar.setTime(date);
		StringBuffer buf = new StringBuffer();

		buf.append(numberFormat.padNumber(calendar.get(Calendar.HOUR_OF_DAY)));
		buf.append(Strings.timeSeparator);
		buf.append(numberFormat.padNumber(calendar.get(Calendar.MINUTE)));
		if (includeSeconds) {
			buf.append(Strings.timeSeparator);
			buf.append(numberFormat.padNumber(calendar.get(Calendar.SECOND)));
		}
		return buf.toString();
	}

	/**
	 *
	 * @param year
	 * @return the given year, padded
	 */
	public final String formatWithYear(int year) {
		// Sets the year on whatever date the calendar last held, then pads it.
		calendar.set(Calendar.YEAR, year);
		return formatYear();
	}

	/**
	 *
	 * @return the calendar's year, padded
	 */
	private final String formatYear() {
		int y = calendar.get(Calendar.YEAR);
		return numberFormat.padNumber(y);
	}

	/**
	 *
	 * @return DateFormatter instance
	 */
	public static DateFormatter getInstance() {
		return instance;
	}

	/**
	 * @param date
	 * @return String representing the name of the day of the system week
	 */
	public final String getWeekdayName(Date date) {
		calendar.setTime(date);
		return dayNames[calendar.get(Calendar.DAY_OF_WEEK) - 1];
	}

}
