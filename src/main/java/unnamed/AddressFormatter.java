package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Static formatting helpers for dates and help text. Every method reads shared state, such as
 * DateFormatter.getInstance(), Config.vendor and DateUtil.defaultZone(), so output depends on
 * those values at call time.
 */
public final class AddressFormatter {

    /**
     * Month names, indexed from January (0) to December (11).
     */
    private static final String[] MONTH_NAMES =
        new String[]{
            Strings.JANUARY,
            Strings.FEBRUARY,
            Strings.MARCH,
            Strings.APRIL,
            Strings.MAY, Strings.JUNE, Strings.JULY, Strings.AUGUST,
            Strings.SEPTEMBER, Strings.OCTOBER, Strings.NOVEMBER, Strings.DECEMBER
    };


    /**
     * Return a date time in the following format:
     * day of week, followed by the full date and time.
     *
     * @param date A date object
     * @return A formatted String.
     */
    public static String formatDateTime(Date date){
        DateFormatter f = DateFormatter.getInstance();
        String[] params = new String[2];
        params[0] = f.getWeekdayName(date);
	    params[1] = f.formatDateTime(date);
	    return StringUtils.format(Strings.WEEKDAY_DATE_TIME_FORMAT, params);
    }

    /**
     * Return a date with the following time format:
     * The time plus time zone, unless time zones are turned off.
     *
     * @param date A date
     * @param timeZone A time zone
     * @param timeZonesTurnedOff true to show the time without the zone
     * @return A formatted String.
     */
    public static String formatDateInZone(Date date, TimeZone timeZone, boolean timeZonesTurnedOff){
        DateFormatter f = DateFormatter.getInstance();
        String s;

        if (timeZonesTurnedOff){
            s = f.formatTime(date, false);
        }else {
            String[] params = new String[2];
            params[0] = f.formatTime(date, false);
            // The zone id is read only when zones are on, so a null timeZone is accepted when
            // timeZonesTurnedOff is true.
            params[1] = timeZone.getID();
            s = StringUtils.format(Strings.TIME_WITH_ZONE_FORMAT, params);
        }

        return s;
    }

    /**
     * Formats a month together with a year.
     *
     * @param month The month, between 0-11.
     * @param year The Year.
     *
     * @return a String with the format "[month] [year]".
     */
    public static String formatMonthYear(int month, int year){
        String[] params = new String[2];
        // A month outside 0 to 11 passes null as the first parameter instead of throwing
        // ArrayIndexOutOfBoundsException.
        params[0] = (month >= 0 && month <= 11) ? MONTH_NAMES[month] : null;;
        params[1] = DateFormatter.getInstance().formatWithYear(year);
        return StringUtils.format(Strings.MONTH_YEAR_FORMAT, params);
    }

    /**
     *
     * A relative date is relative to the current day. For today only the time
     * is shown. If the date is from the last 7 days, the day of the week and
     * time are shown. For older dates, normal date formatting is applied.
     *
     *
     * @param date A date
     * @return  A formatted date String.
     */
    public static String formatRelativeDate(Date date){
        DateFormatter f = DateFormatter.getInstance();

        // first check that we are not 'today'
        Calendar dateCal = Calendar.getInstance(DateUtil.defaultZone());
        dateCal.setTime(date);

        // The cleared calendar is midnight today in the default zone. A date exactly at midnight
        // is not strictly after it, so it falls through to the seven-day check.
        if (dateCal.after(getClearedCalendar())){
            // declare 'today'
            return f.formatTime(date, false);
        }

        // not today. In the last calendar 7 days?
        int day = getClearedCalendar().get(Calendar.DAY_OF_MONTH) - 6;
        int month = getClearedCalendar().get(Calendar.MONTH);
        int year = getClearedCalendar().get(Calendar.YEAR);

        // Going back 6 days can cross into the previous month. For example, on 3 March day is -3,
        // and with daysInMonth giving 28 for February it becomes 25, which is 25 February.
        if (day < 1){
            // January (0) rolls back to December (11) of the previous year.
            if (month == 0){
                year--;
                month = 11;
            }else{
                month--;
            }
            day = DateUtil.daysInMonth(month, year) + day;
        }
        Calendar tempCal = Calendar.getInstance(DateUtil.defaultZone());
        tempCal.set(Calendar.YEAR, year);
        tempCal.set(Calendar.MONTH, month);
        tempCal.set(Calendar.DAY_OF_MONTH, day);
        // The shift is 4,320,000 ms, or 72 minutes. If the current time is after 22:48, the
        // calendar moves into the next day before the time fields are cleared.
        tempCal.setTime(new Date(tempCal.getTime().getTime() + 4320000L));
        // clear some detail
        for (int i = 0; i < CLEARED_FIELDS.length; i++){
            // Clearing the time fields leaves the start of that day. Dates after it, up to today,
            // count as within the last seven calendar days.
            tempCal.set(CLEARED_FIELDS[i], 0);
        }

        if (dateCal.after(tempCal)){
            // declare 'in the last calendar 7 days'
            return f.getWeekdayName(date) + " " +
                f.formatTime(date, false);
        }

        // not today. Not last calendar 7 days, has to be a 'ordinary' date.
        return f.formatDateTime(date);
    }

    /**
     * A clear calendar, where all fields smaller then day is cleared.
     * @return a clear calendar;
     */
    private static Calendar getClearedCalendar(){
        // Each call takes the current time afresh, then zeroes the fields in CLEARED_FIELDS,
        // giving midnight of the current day.
        Calendar calendar = Calendar.getInstance(DateUtil.defaultZone());

        for (int i = 0; i < CLEARED_FIELDS.length; i++){
            calendar.set(CLEARED_FIELDS[i], 0);
        }

        return calendar;
    }

    /**
     * Used to remove finer details of the date.
     */
    private final static int[] CLEARED_FIELDS = new int[]{
        Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND
    };

    /**
     * Gets a help message that is specialized for the current device the user is using.
     * Currently we identify 5 different manufacturers with unique help messages.
     * They will choose the generic message if we don't have one for the user's phone.
     *
     * @param localized true to append the localized footer.
     * @return a String
     */
    public static String getDeviceHelpMessage(boolean localized){
        String template;
        String helpMessage = Strings.HELP_GENERIC;
        String phoneVendor = Config.vendor;

        // Vendor names must match exactly, case included. A null or unknown vendor keeps the
        // generic message.
        if ("Sony Ericsson".equals(phoneVendor)) {
            helpMessage = Strings.HELP_SONY_ERICSSON;

        }else if ("Nokia".equals(phoneVendor)){
            helpMessage = Strings.HELP_NOKIA;

        }else if ("Motorola".equals(phoneVendor)){
            helpMessage = Strings.HELP_MOTOROLA;

        }else if ("Samsung".equals(phoneVendor)){
            helpMessage =  Strings.HELP_SAMSUNG;

        }else if ("LG".equals(phoneVendor)){
            helpMessage =  Strings.HELP_LG;
        }

        // The localized and default outputs differ only in the footer after the blank line.
        if (localized) {
            String[] params = new String[]{helpMessage};
            template = StringUtils.format(Strings.HELP_MESSAGE_FORMAT, params);
            return template + "\n\n" + Strings.HELP_FOOTER_LOCALIZED;
        }

        String[] params = new String[]{helpMessage};
        template = StringUtils.format(Strings.HELP_MESSAGE_FORMAT, params);

        return template + "\n\n" + Strings.HELP_FOOTER_DEFAULT;

    }

    /**
     * Alias of formatDateInZone with the same arguments.
     */
    public static String format(Date date, TimeZone timeZone, boolean timeZonesTurnedOff) {
        return formatDateInZone(date, timeZone, timeZonesTurnedOff);
    }

    /**
     * Both this method and getHelpText return the same result as getDeviceHelpMessage.
     */
    public static String format(boolean localized) {
        return getDeviceHelpMessage(localized);
    }

    public static String getHelpText(boolean localized) {
        return getDeviceHelpMessage(localized);
    }

    /**
     * Just a convenience method for formating a date in a UI Item.
     *
     * @param header a MailHeader
     * @return a String, representing the contained date in the MailHeader.
     */
    public static String formatItemDate(MailHeader header) {
        return DateFormatter.getInstance().formatFull(header.date);
    }

}
