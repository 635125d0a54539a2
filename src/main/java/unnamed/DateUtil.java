package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateUtil {

    public static final void sleepMillis(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    public static final Boolean toBoolean(boolean b) {
        return b ? BoolValues.TRUE : BoolValues.FALSE;
    }

    /**
     * Expects a compact format dateString: 'yyyyMMddTHHmm', returns null if the length doesn't fit
     */
    public static Date parseCompactDate(String iso8601) {
        // Only the length is checked. The character at index 8 is never read, a non-digit
        // elsewhere throws NumberFormatException, and null throws NullPointerException. Example:
        // "20240315T0930" gives 15 March 2024 09:30 in the default zone.
        if (iso8601.length() != 13) {
            return null;
        }

        // getInstance starts at the current time; every field from year to millisecond is
        // overwritten below, so none of it reaches the result.
        Calendar c = Calendar.getInstance(TimeZone.getDefault());

        c.set(Calendar.YEAR, Integer.parseInt(iso8601.substring(0, 4)));
        c.set(Calendar.MONTH, Integer.parseInt(iso8601.substring(4, 6)) - 1); // java month is 0-11
        c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(iso8601.substring(6, 8)));
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(iso8601.substring(9, 11)));
        c.set(Calendar.MINUTE, Integer.parseInt(iso8601.substring(11, 13)));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTime();
    }

    public static void clearTime(Calendar x) {
        setTimeFields(x, 0, 0, 0, 0);
    }

    public static void setTimeFields(Calendar x, int hour, int minute, int second, int millis) {
    	x.set(Calendar.HOUR_OF_DAY, hour);
    	x.set(Calendar.MINUTE, minute);
    	x.set(Calendar.SECOND, second);
    	x.set(Calendar.MILLISECOND, millis);
    }

    public static int indexOfNonDigit(String s, int i) {
        // A negative start counts as 0. Null, a start at or past the end, or only digits from the
        // start on gives -1.
        if (s != null && i < s.length()) {
            for (i = i < 0 ? 0 : i; i < s.length(); i++) {
                if (!Character.isDigit(s.charAt(i))) {
                    return i;
                }
            }
        }

        return -1;
    }

    public static int indexOfDigit(String s, int i) {
        return indexOfDigitStrict(s, i, false);
    }

    public static int indexOfDigitStrict(String str, int i, boolean strict) {
        if (str != null) {
            // With strict set only index 0 can match, so the result is 0 or -1. A negative start
            // counts as 0, and null gives -1.
            for (int len = str.length(), j = i < 0 ? 0 : i; j < len; j++) {
                if (Character.isDigit(str.charAt(j)) && (!strict || j == 0)) {
                    return j;
                }
            }
        }

        return -1;
    }

    public static void closeInput(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                Log.debug("Failed to close " + in);
            }
        }
    }

    public static void closeOutput(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                Log.debug("Failed to close " + out);
            }
        }
    }

    /**
     * Every flag is cleared first, so flags past the last token stay false. Bit k of token t sets
     * flag 30*t + k. Example: "5,1" sets flags 0, 2 and 30. A token that is not a number throws
     * after the flags have been cleared.
     */
    public static void setFlagsFromString(String s) {
        final int max = Flags.flags.length;
        for (int i = 0; i < max; i++) {
            Flags.flags[i] = false;
        }

        if (s != null) {
            DelimitedTokenizer d;
            int flag = 0;

            d = new DelimitedTokenizer(s, ",");
            for (int i = 0; i < max; i++) {
                if ((i % 30) == 0) {
                    if (!d.hasMoreTokens()) {
                        return;
                    }
                    flag = Integer.parseInt(d.nextToken().trim());
                }

                // each comma separated token holds 30 flags
                int bit = (1 << (i % 30));
                Flags.flags[i] = (flag & bit) != 0;
            }
        }
    }

	public static Date dateAtOffset(long millis, TimeZone otherTz) {
	    // Moves one calendar day forward in otherTz, keeping the clock time in that zone rather
	    // than adding 24 hours.
	    Calendar cal = Calendar.getInstance(otherTz);
	    cal.setTime(new Date(millis));
		addDays(cal, 1);
	    return cal.getTime();
	}

	/**
	 * Adds days to a calendar
	 * @param numberOfDays THIS CAN BE NEGATIVE!
	 */
	public static void addDays(Calendar d, int numberOfDays) {
        // roll forward or backward by a day each time
        final int incr = (numberOfDays >= 0) ? 1 : -1;
	    if (incr < 0) {
	        numberOfDays = -numberOfDays;
	    }
	    // Walks one day per step, so the cost grows with the number of days. Year and month are
	    // written as they change, and the day only at the end. Example: 31 January 2024 plus 1
	    // gives 1 February, and 1 March 2024 minus 1 gives 29 February.
	    int year = d.get(Calendar.YEAR);
	    int month = d.get(Calendar.MONTH);
	    int day = d.get(Calendar.DATE);
	    
	    int i = numberOfDays;
	    while (--i >= 0) {
	        if ((day += incr) > daysInMonth(month, year)) {
                month++;
                day = 1;

                if (month > 11) {
                    month = 0;
                    d.set(Calendar.YEAR, ++year);
                }

                d.set(Calendar.MONTH, month); // 0-11
                
	        } else if (day < 1) {
                month--;
                if (month < 0) {
                    month = 11;
                    d.set(Calendar.YEAR, --year);
                }
                d.set(Calendar.MONTH, month);
                day = daysInMonth(month, year);
	        }
        }
        
        d.set(Calendar.DATE, day);
	}

    public static int dayNumber(Calendar x) {
        return encodeDay(x.get(Calendar.DATE), x.get(Calendar.MONTH), x.get(Calendar.YEAR));
    }

    /**
     * Packs a date into one int: day in bits 0-5, month (0-11) in bits 6-9, and the year masked to
     * 21 bits from bit 10. Within that range a later date gives a larger number. Example: 15 March
     * 2024 (month 2) gives 2024*1024 + 2*64 + 15 = 2072719.
     */
    public static int encodeDay(int day, int month, int year) {
        return ((year & lowBitsMask) << 10) + (month << 6) + day;
    }

    // minutes since midnight UTC
    public static int minutesOfDay(Date d) {
        // The remainder is negative for instants before 1970, so a whole day is added back.
        // Example: -60000 ms gives 86340000, which is minute 1439.
        long mod = d.getTime() % (24L * 60 * 60 * 1000);
        if (mod < 0) mod += (24L * 60 * 60 * 1000);
        return (int) (mod / 60000);
    }

	/**
	 * Creates the Date object for midnight in the TimeZone specified
	 * @param tz contains the desired TimeZone
	 * @return Date object for midnight in tz
	 */
	public static Date todayIn(TimeZone tz) {
		// getInstance holds the current instant, so clearing the time fields gives the start of
		// today as seen in tz.
		Calendar cal = Calendar.getInstance(tz);
		clearTime(cal);
		return cal.getTime();
	}
	
    /**
	 * @return the default TimeZone
	 */
	public static TimeZone defaultZone() {
		return TimeZone.getDefault();
	}

	public static TimeZone getTimeZone() {
		return defaultZone();
	}
	
    public static boolean isDifferentDay(Date d1, Date d2, TimeZone zone) {
        // Compares d1 with the millisecond before d2, so a d2 exactly at midnight counts as the
        // end of the previous day, and a d1 on that previous day gives false. Equal instants are
        // never different.
        return !d1.equals(d2) && !isSameDay(d1, new Date(d2.getTime() - 1), zone);
    }

    public static boolean isSameDay(Date d1, Date d2, TimeZone zone) {
    	// Fields are read in the given zone, so the same two instants may fall on one day in one
    	// zone and on two days in another.
    	Calendar c1 = Calendar.getInstance(zone);
    	c1.setTime(d1);
    	
    	Calendar c2 = Calendar.getInstance(zone);
    	c2.setTime(d2);
    	
        return (c1.get(Calendar.DATE) == c2.get(Calendar.DATE) &&
        		c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) &&
        		c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR));
    }

    /**
     *
     * @param month jan=0
     * @return Date of the new date
     */
    public static Date makeDate(int year, int month, int day, int hour, int minute, int second, int milli, TimeZone tz) {
        Calendar cal = Calendar.getInstance(tz);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DATE, day);

        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        cal.set(Calendar.MILLISECOND, milli);

        return cal.getTime();
    }
    
    /**
     * Calculates the number of days from the first date to the second date.
     * Months count from 0.
     */
    public static int minutesBetween(int month1, int day1, int year1, int month2, int day2, int year2) {
        // The result counts days: the rest of the first month, the whole months between, then
        // day2. Example: month 11, day 31, 2023 to month 0, day 2, 2024 gives 0 + 2 = 2. Within
        // one month it is day2 - day1, which may be negative.
        if (year1 == year2 && month1 == month2) {
            return day2 - day1;
        }
        
        int year = year1;
        int total = 0;
        while (year <= year2) {
            int firstMonth = 0;
            if (year == year1) {
                // remaining days of the first month
                firstMonth = month1 + 1;
                total = daysInMonth(month1, year) - day1;
                // In December no months of the first year remain, so the loop goes straight to the
                // next year with total already set.
                if (month1 == 11) {
                    year++;
                    continue;
                }
            }

            int lastMonth = 12;
            if (year == year2) {
                lastMonth = month2;
            }

            for (int j = firstMonth; j < lastMonth; j++) {
                total += daysInMonth(j, year);
            }
            
            year++;
        }
        
        return total + day2;
    }

    public static Date fromMillis(long millis) {
        return truncateToDay(new Date(millis));
    }
    public static Date truncateToDay(Date d) {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        // A null date yields the start of the current day in the default zone.
        if (d != null) {
            cal.setTime(d);
        }
        
        return clearAndGet(cal);
    }
    public static Date dateFrom(Calendar cal, int month, int day, int year) {
		cal.set(Calendar.DATE, day);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.YEAR, year);
		return clearAndGet(cal);
	}

	private static Date clearAndGet(Calendar cal) {
		clearTime(cal);
		return cal.getTime();
	}

    /**
     * returns the number of months from the first month to the second month.
     */
    public static int countMonths(int month1IndexFrom0, int year1, int month2, int year2) {
        // In the same year the result is month2 - month1, which can be negative. Otherwise it adds
        // the months left in year1, 12 for each year between, and month2 in year2. Example: month
        // 10 of 2023 to month 1 of 2024 gives 2 + 1 = 3. A year2 before year1 gives 0.
        int months = 0;
        int i = year1;
        while (i <= year2) {
            if (year1 == year2) {
                months = months + (month2 - month1IndexFrom0);
            }
            else if (i == year1) {
                months = months + (12 - month1IndexFrom0);
            }
            else if (i == year2) {
                months = months + month2;
            }
            else {
                months = months + 12;
            }
            
            i++;
        }

        return months;
    }

    /**
     * The number of months from the first month to the second (as countMonths); the
     * monthly recurrence counts its interval with it.
     */
    public static int daysBetween(int month1IndexFrom0, int year1, int month2, int year2) {
        return countMonths(month1IndexFrom0, year1, month2, year2);
    }
        
    /**
     *
     * @param month the month: 0 to 11
     * @param year the year
     * @return the number of days in the given month and year, -1 for an invalid month
     */
    public static final int daysInMonth(int month, int year) {
        int numDays = -1;

        if (month >= 0 && month <= 11) {
            numDays = daysPerMonth[month];
            if (month == 1) {
                // A century year is leap only when divisible by 400, so month 1 of 1900 has 28
                // days and of 2000 has 29.
                boolean leapYear = year % 100 == 0 ? 
                    year % 400 == 0 : 
                    year % 4 == 0;

                if (leapYear) {
                    ++numDays;
                }
            }

        }

        return numDays;
    }

    private static final int[] daysPerMonth = new int[] {
        31, 28, 31, 30,
        31, 30, 31, 31,
        30, 31, 30, 31
    };

    /**
     * returns true if the two byte arrays contain the same data in the same order
     * @return boolean
     */
    public static boolean equalBytes(byte[] a, byte[] b) {
        boolean equal = false;

        if (a != null && b != null && a.length == b.length) {
            equal = true;

            // The same array object is equal without scanning, and two nulls are never equal.
            if (a != b) {
                int i = a.length;

                while (--i >= 0) {
                    if (a[i] != b[i]) {
                        equal = false;
                        break;
                    }
                }
            }
        }

        return equal;
    }

    /**
     * returns true if the two int arrays contain the same data in the same order
     * @return boolean
     */
    public static boolean equalInts(int[] ia, int[] ib) {
        boolean equal = false;

        if (ia != null && ib != null && ia.length == ib.length) {
            equal = true;

            if (ia != ib) {
                int i = ia.length;

                while (--i >= 0) {
                    if (ia[i] != ib[i]) {
                        equal = false;
                        break;
                    }
                }
            }
        }

        return equal;
    }

    /**
     * Returns true if the parameter matches a valid email address format.
     *
     * @param emailAddress the email address to validate.
     * @return false if the passed string did not pass all the validation
     *         checks, true otherwise.
     */
    public static boolean isValidEmail(String emailAddress) {
        Log.trace("Testing email address validity: '" + emailAddress + "'");

        // Null throws NullPointerException here, and more than 255 characters fails before any
        // split.
        if (emailAddress.length() > 255) {
            // must not be greater than 255 characters in length
            Log.trace("Address too long - failed");

            return false;
        }

        // splice into local & domain parts of address
        String localPart = null;
        String domainPart = null;

        try {
            // will throw exception if there is no @
            localPart = emailAddress.substring(0, emailAddress.indexOf('@'));

            // Without '@', indexOf returns -1 and substring throws, failing the address. The
            // domain is everything after the first '@', so a second '@' fails the domain character
            // check.
            domainPart = emailAddress.substring(localPart.length() + 1);
        } catch (StringIndexOutOfBoundsException e) {
            Log.trace("No @ found in address - failed");

            return false;
        }

        // trim surrounding whitespace
        localPart = localPart.trim();
        domainPart = domainPart.trim();

        if (localPart.length() != 0) {
            // check main parts of localpart
            Log.trace("Testing local part of address '" + localPart + "'");

            if (localPart.charAt(0) == '.'
                    || localPart.charAt(localPart.length() - 1) == '.') {
                // dots at start or end not allowed
                Log.trace("'.' was first or last character - failed");

                return false;
            }

            // test all characters are allowed
            for (int i = 0; i < localPart.length(); i++) {
                char c = localPart.charAt(i);

                // A character outside the allowed set passes only when the one before it is a
                // backslash. isEmailChar accepts any character Character treats as upper or lower
                // case, not only ASCII.
                if (!(isEmailChar(c)
                        || ("!#$%&\\'*+/=?'^_`{|}~\\".indexOf(c) != -1))
                        && (i == 0 || localPart.charAt(i - 1) != '\\')) {
                    // illegal character found in address
                    Log.trace("found illegal character '" + localPart.charAt(i) + "' - failed");

                    return false;
                }
            }
        } else {
            Log.trace("Empty local part of address '" + localPart + "'");

            return false;
        }

        // check main parts of domain part
        Log.trace("Testing domain part of address '" + domainPart + "'");

        if (!isValidDomain(domainPart)) {
            return false;
        }

        Log.trace("Email address valid.");

        return true;
    }

    /**
     * checks if the domain of an email address is formatted correctly.
     *
     * @param domainPart the email address domain
     * @return false if the domain is not valid, true otherwise.
     */
    public static boolean isValidDomain(String domainPart) {
        if (domainPart == null || "".equals(domainPart)) {
            // no domain part specified
            return false;
        }

        int domainLen = domainPart.length() - 1;
        char domainFirst = domainPart.charAt(0);
        char domainLast = domainPart.charAt(domainLen);

        if (domainFirst == '.' || domainLast == '.') {
            // dots at start or end not allowed
            Log.trace("'.' was first or last character - failed");

            return false;
        }

        if (domainFirst == '-' || domainLast == '-') {
            // dashes at start or end not allowed
            Log.trace("'-' was first or last character - failed");

            return false;
        }

        if (domainPart.indexOf(".") == -1) {
            // no dot present
            Log.trace("'.' not present - failed");

            return false;
        } else {
            // get last section of domain
            String lastDom = domainPart.substring(
                    domainPart.lastIndexOf('.'));

            // lastDom keeps its leading dot, so a length of 2 means one character after the last
            // dot.
            if (lastDom.length() < 2) {
                // last element of domain less than length of 2
                Log.trace("Last part of domain too short - failed");

                return false;
            }
        }

        // test all the characters are allowed
        for (int i = 0; i <= domainLen; i++) {
            if (!isEmailChar(domainPart.charAt(i))) {
                // illegal character found in address
                Log.trace("found illegal character '" + domainPart.charAt(i)
                          + "' - failed");

                return false;
            }
        }

        return true;
    }

    /**
     * tests whether the given character is a valid character for an email
     * address.
     */
    private static boolean isEmailChar(char c) {
        return (Character.isDigit(c) || Character.isLowerCase(c)
                || Character.isUpperCase(c) || c == '-' || c == '.');
    }

    private static byte[] bitData;
    private static int bitPosition, bitCount;
    private static long bitBuffer;
    /**
     * Set once at class load; newMask sets the 21 lowest bits (2097151), so encodeDay keeps years
     * 0 to 2097151 before they wrap.
     */
    private static final int lowBitsMask = newMask();

    // mask of the 21 lowest bits
    private static int newMask() {
    	int mask = 0;
    	int total = 21;
		for (int i = total; i > 0; i--) {
    		mask = (mask << 1) | 1;
    	}
    	return mask;
    }
    
    /**
     * The resource is read once into a fixed buffer of resLen bytes. Each call resets the
     * position, so every read*Array call starts at its own byte offset regardless of earlier
     * reads. IOExceptions are ignored, and unread bytes stay zero.
     */
    private static void initBitReader(int start) {
    	// load the bit data once; init all vars
    	if (bitData == null) {
    		String arrs = "/arrays.dat";
			InputStream in;
    		int resLen = 6293;
    		bitData = new byte[resLen];
			try {
				in = DateUtil.class.getResourceAsStream(arrs);
				int off = 0, n;
				// read may return fewer bytes than asked, so the loop goes on until the buffer is
				// full or the stream ends.
				while (off < resLen && (n = in.read(bitData, off, resLen - off)) > 0) {
					off += n;
				}
				in.close();
			} catch (IOException e) {
			}
    	}

    	bitPosition = start;
		bitBuffer = 0L;
		bitCount = 64; // buffer starts empty
	}
	
	/**
	 * bitCount counts the bits of the 64-bit buffer already used, and 64 means empty. Bytes are
	 * shifted in only when the request does not fit in the unused bits, and only while a whole
	 * byte of room is free and data remains.
	 */
	private static long readBits(int nBits) {
        // read in bytes until we have enough
		final int bitLim = 8;
		if ((nBits + bitCount) > (bitLim * 8)) {
			while (bitCount >= bitLim & bitPosition < bitData.length) {
			    bitBuffer <<= 8;
			    bitBuffer |= (bitData[bitPosition++] & 0xFF);
				bitCount -= bitLim;
			}
		}
        
        // extract value from buffer
		long shifter = bitBuffer;
        // Shifting left by bitCount drops the used bits, and the unsigned right shift then leaves
        // the next nBits at the bottom with zeros above. Example: the first read loads eight
        // bytes, leaving bitCount at 0, and a 5-bit read returns the top 5 bits of the first byte.
        shifter <<= bitCount;
        shifter >>>= (64 - nBits);
        
        bitCount += nBits;
        return shifter;
    }

    public static int[] readIntArray(int start, int items, int bits) {
    	initBitReader(start);
	    int[] arr = new int[items];
	    for (int i = 0; i < items; i++) {
	        arr[i] = (int) readBits(bits);
	    }
	    return arr;
    }

    public static byte[] readByteArray(int start, int items, int bits) {
    	initBitReader(start);
    	byte[] arr = new byte[items];
    	for (int i = 0; i < items; i++) {
    		// The cast keeps the low 8 bits, so an 8-bit value of 128 or more becomes negative.
    		arr[i] = (byte) readBits(bits);
    	}
		return arr;
	}

    public static short[] readShortArray(int start, int items, int bits) {
    	initBitReader(start);
    	short[] arr = new short[items];
    	for (int i = 0; i < items; i++) {
    		arr[i] = (short) readBits(bits);
    	}
		return arr;
    }

	public static final Thread startThread(Runnable r) {
        Thread t = new Thread(r);
        t.start();
        return t;
    }

    public static final boolean isEmpty(String var) {
        return var == null || var.length() == 0;
    }

    /**
     * Selection-sorts the entries of the map by key.
     *
     * @param map the map to sort in place
     */
    public static void sortDigests(IntObjectMap map) {
        // Selection sort by ascending key. The swap relies on replaceKey and setValue returning
        // the previous key and value at that index.
        int i = map.size();
        for (int j = 0; j < i - 1; j++) {
            int k = j;

            for (int l = j + 1; l < i; l++) {
                if (map.keyAt(l) < map.keyAt(k)) {
                    k = l;
                }
            }

            if (k != j) {
                int val;
                val = map.replaceKey(j, map.keyAt(k));
                Object obj = map.setValue(j, map.valueAt(k));
                map.replaceKey(k, val);
                map.setValue(k, obj);
            }
        }
    }

    /**
     * @param tz  this timezone holds the offset
     * @return TimeZoneInfo object with the negated raw offset in minutes
     */
    public static TimeZoneInfo utcOffset(TimeZone tz) {
        // The raw offset leaves out daylight saving; the sign is flipped and integer division
        // truncates toward zero. Example: a raw offset of +1 hour (3600000 ms) gives -60.
        short utcOffset_minutes = (short) -(tz.getRawOffset() / 60000);
        return new TimeZoneInfo(utcOffset_minutes);
    }
}
