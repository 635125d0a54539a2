package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Serialised time-zone rule (DataSerializer type 33, twelve shorts):
 * first = bias (minutes to add to local time to get UTC), second = standard bias, third = daylight bias,
 * fourth..seventh = start of standard time (month 1-12, 0 = no daylight saving; week of the month 1-5,
 * 5 = last; day of the week 1-7 as Calendar.SUNDAY..SATURDAY; hour), eighth..eleventh = start of daylight
 * time (month, week, day of the week, hour), twelfth = minute of both changes.
 */
public final class TimeZoneInfo {
	public short first;
	public short second;
	public short third;
	public short fourth;
	public short fifth;
	public short sixth;
	public short seventh;
	public short eighth;
	public short ninth;
	public short tenth;
	public short eleventh;
	public short twelfth;

	/** A zone without daylight saving */
	public TimeZoneInfo(short bias) {
		this.first = bias;
	}

	public TimeZoneInfo(short first, short second, short third, short fourth, short fifth, short sixth,
			short seventh, short eighth, short ninth, short tenth, short eleventh, short twelfth) {
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
		this.fifth = fifth;
		this.sixth = sixth;
		this.seventh = seventh;
		this.eighth = eighth;
		this.ninth = ninth;
		this.tenth = tenth;
		this.eleventh = eleventh;
		this.twelfth = twelfth;
	}

	public final boolean sameAs(TimeZoneInfo o) {
		return o != null && first == o.first && second == o.second && third == o.third && fourth == o.fourth
				&& fifth == o.fifth && sixth == o.sixth && seventh == o.seventh && eighth == o.eighth
				&& ninth == o.ninth && tenth == o.tenth && eleventh == o.eleventh && twelfth == o.twelfth;
	}

	public final TimeZone standardZone() {
		return zoneWithBias(first + second);
	}

	public final TimeZone daylightZone() {
		return zoneWithBias(first + third);
	}

	/** @return the zone in force at the given time */
	public final TimeZone zoneFor(Date date) {
		if (fourth == 0 || eighth == 0) {
			return standardZone();
		}
		Calendar cal = Calendar.getInstance(standardZone());
		cal.setTime(date);
		return isDaylight(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)) ? daylightZone() : standardZone();
	}

	/**
	 * @param month 0-11 as Calendar.MONTH
	 * @return true if daylight saving time is in force at that local time
	 */
	public final boolean isDaylight(int year, int month, int day, int hour, int minute) {
		if (fourth == 0 || eighth == 0) {
			return false;
		}
		int now = (((month + 1) * 32 + day) * 24 + hour) * 60 + minute;
		int daylightStart = changeTime(year, eighth, ninth, tenth, eleventh);
		int standardStart = changeTime(year, fourth, fifth, sixth, seventh);
		if (daylightStart < standardStart) {
			return now >= daylightStart && now < standardStart;
		}
		// southern hemisphere: daylight time spans the turn of the year
		return now >= daylightStart || now < standardStart;
	}

	/** @return the change in the form ((month * 32 + day) * 24 + hour) * 60 + minute */
	private int changeTime(int year, int month, int week, int dayOfWeek, int hour) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.setTime(DateUtil.makeDate(year, month - 1, 1, 12, 0, 0, 0, TimeZone.getTimeZone("GMT")));
		int first = cal.get(Calendar.DAY_OF_WEEK);
		int day = 1 + (dayOfWeek - first + 7) % 7 + (week - 1) * 7;
		int[] lengths = { 31, (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) ? 29 : 28, 31, 30, 31, 30,
				31, 31, 30, 31, 30, 31 };
		while (day > lengths[month - 1]) {
			day -= 7;
		}
		return ((month * 32 + day) * 24 + hour) * 60 + twelfth;
	}

	private static TimeZone zoneWithBias(int bias) {
		int offset = -bias;
		if (offset == 0) {
			return TimeZone.getTimeZone("GMT");
		}
		int abs = offset < 0 ? -offset : offset;
		StringBuffer id = new StringBuffer("GMT").append(offset < 0 ? '-' : '+');
		id.append(abs / 60 < 10 ? "0" : "").append(abs / 60).append(':');
		id.append(abs % 60 < 10 ? "0" : "").append(abs % 60);
		return TimeZone.getTimeZone(id.toString());
	}
}
