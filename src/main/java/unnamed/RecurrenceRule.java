/*
 * A recurrence rule kept as int-keyed properties of the IntObjectMap it extends, each read with a
 * default when absent. matches compares frequency, interval and the four short fields.
 * nextOccurrence walks forward day by day from until's date, counting days that fit the rule, and
 * returns the day where the count reaches instanceNum.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class RecurrenceRule extends unnamed.IntObjectMap
{

    public RecurrenceRule()
    {
    }

    public RecurrenceRule(unnamed.IntObjectMap properties)
    {
        super(properties);
    }

    public final boolean matches(RecurrenceRule rule)
    {
        return rule != null && getFrequencyType().equals(rule.getFrequencyType()) && getInt(1055849, 1) == rule.
                getInt(1055849, 1) && getShort(1055845, (short)0) == rule.
                getShort(1055845, (short)0) && getShort(1055846, (short)0) == rule.
                getShort(1055846, (short)0) && getShort(1055847, (short)0) == rule.
                getShort(1055847, (short)0) && getShort(1055848, (short)1) == rule.
                getShort(1055848, (short)1);
    }

    private Integer getFrequencyType()
    {
        return new Integer(getInt(1055844, 0));
    }

    /**
     * Returns null with hasMore untouched when until is null. hasMore and zone must hold at least
     * one slot. With instanceNum 0, the walk stops at once and until's own day is returned with
     * from's time of day.
     */
    public final Date nextOccurrence(Date from, Date until, TimeZoneInfo zones, int instanceNum, boolean hasMore[], TimeZone zone[])
    {
        if(until == null)
            return null;
        hasMore[0] = false;
        // When key 1055851 is present and instanceNum exceeds it, hasMore[0] is set and until
        // comes back unchanged.
        if(containsKey(1055851) && instanceNum > getInt(1055851, 0))
        {
            hasMore[0] = true;
            return until;
        }
        Calendar calendar = Calendar.getInstance(zones.zoneFor(from));
        calendar.setTime(from);
        int i = calendar.get(Calendar.MONTH);
        int j = calendar.get(Calendar.YEAR);
        int k = calendar.get(Calendar.DAY_OF_WEEK);
        int l = calendar.get(Calendar.DAY_OF_MONTH);
        Calendar calendar1 = Calendar.getInstance(zones.zoneFor(until));
        int k1 = calendar.get(Calendar.HOUR_OF_DAY);
        int l1 = calendar.get(Calendar.MINUTE);
        int i2 = calendar.get(Calendar.SECOND);
        int k2 = calendar.get(Calendar.MILLISECOND);
        calendar1.setTime(until);
        // until's date takes from's hour, minute, second and millisecond. The fields are read back
        // below for building the result.
        DateUtil.setTimeFields(calendar1, k1, l1, i2, k2);
        int i3 = calendar1.get(Calendar.YEAR);
        int i1 = calendar1.get(Calendar.MONTH);
        int j1 = calendar1.get(Calendar.DAY_OF_MONTH);
        int j2 = calendar1.get(Calendar.HOUR_OF_DAY);
        int l2 = calendar1.get(Calendar.MINUTE);
        int j3 = calendar1.get(Calendar.SECOND);
        int l3 = calendar1.get(Calendar.MILLISECOND);
        int k3 = calendar1.get(Calendar.DAY_OF_WEEK);
        int ai[] = {
            0, 0, 0, 0, 0, 0, 0
        };
        // Counts weekdays in until's month up to day j1, so ai[k3-1] is the current day's ordinal
        // for its weekday. For example, day 10 on weekday 3 counts days 10 and 3, giving ai[2] =
        // 2.
        for(int i4 = j1; i4 > 0; i4--)
            ai[((i4 % 7 - j1 % 7) + (k3 - 1) + 7) % 7]++;

        int k4 = getFrequencyType().intValue();
        int l4 = getInt(1055849, 1);
        // An interval below 1 is treated as 1.
        if(l4 < 1)
            l4 = 1;
        int j4;
        // The walk is capped at interval × 366, 7, 31 or 1 days × (instanceNum+1) for frequency 3,
        // 1, 2 or 0. For example, weekly with interval 2 and instanceNum 3 allows 56 days.
        switch(k4)
        {
        case 3: // '\003'
            j4 = l4 * 366 * (instanceNum + 1);
            break;

        case 1: // '\001'
            j4 = l4 * 7 * (instanceNum + 1);
            break;

        case 2: // '\002'
            j4 = l4 * 31 * (instanceNum + 1);
            break;

        case 0: // '\0'
            j4 = l4 * (instanceNum + 1);
            break;

        default:
            hasMore[0] = true;
            return until;
        }
        short word0 = getShort(1055845, (short)0);
        int k5 = j1;
        int i5 = i1;
        // A day-of-month key switches the weekday mask to -1, so monthly and yearly rules match by
        // date instead.
        if(containsKey(1055846))
        {
            word0 = -1;
            k5 = getShort(1055846, (short)0);
        }
        if(containsKey(1055847))
            i5 = getShort(1055847, (short)0) - 1;
        short word1 = getShort(1055848, (short)1);
        int i6 = 0;
        int j5 = DateUtil.minutesBetween(i, l, j, i1, j1, i3);
        do
        {
            if(instanceNum == 0 || i6 >= j4)
                break;
            // Recomputed each pass, since the walk can cross into a new month.
            int k6 = DateUtil.daysInMonth(i1, i3);
            switch(k4)
            {
            case 0: // '\0'
                if(l4 == 1)
                {
                    instanceNum--;
                } else
                {
                    int l5 = j5 % l4;
                    if(l5 == 0)
                        instanceNum--;
                }
                break;

            case 1: // '\001'
                // Bit (weekday-1) of the mask, so Calendar's Sunday is bit 0.
                if((word0 & 1 << (k3 - 1)) != 0)
                {
                    if(l4 == 1)
                    {
                        instanceNum--;
                    } else
                    {
                        int i7 = j5;
                        int i8;
                        if((i8 = k - k3) < 0)
                            i7 += i8;
                        else
                        if(i8 > 0)
                            i7 += 7 - i8;
                        int i9 = i7 % (l4 * 7);
                        if(i9 == 0)
                            instanceNum--;
                    }
                }
                break;

            case 2: // '\002'
                if(word0 == -1)
                {
                    // A rule day past the month's end fires on its last day; for example, day 31
                    // fires on 30 April.
                    if((j1 == k5 || j1 == k6 && k5 > j1) && DateUtil.daysBetween(
                            i, j, i1, i3) % l4 == 0)
                        instanceNum--;
                    break;
                }
                if((word0 & 1 << (k3 - 1)) != 0)
                {
                    int j7 = DateUtil.daysBetween(i, j, i1, i3);
                    if(word1 > 0)
                    {
                        if(ai[k3 - 1] == word1 && j7 % l4 == 0)
                            instanceNum--;
                    } else
                    if(k6 - j1 < 7 && j7 % l4 == 0)
                        instanceNum--;
                }
                break;

            case 3: // '\003'
                if(word0 == -1)
                {
                    int k7 = k5;
                    // Clamps the rule day to the month length, so day 29 in a 28-day February
                    // matches the 28th.
                    if(j1 == k6 && k7 > k6)
                        k7 = k6;
                    if(j1 == k7 && i1 == i5)
                        instanceNum--;
                    break;
                }
                if((word0 & 1 << (k3 - 1)) == 0 || i1 != i5)
                    break;
                if(word1 > 0)
                {
                    if(ai[k3 - 1] == word1)
                        instanceNum--;
                    break;
                }
                if(k6 - j1 < 7)
                    instanceNum--;
                break;
            }
            // Nothing advances once the count is reached, so the loop ends on the matching day.
            // The step rolls weekday 7 to 1 and month 11 to 0 with a year increment, and it resets
            // the weekday counts at each new month.
            if(instanceNum != 0)
            {
                i6++;
                j5++;
                if(++k3 > 7)
                    k3 = 1;
                if(++j1 > k6)
                {
                    j1 = 1;
                    ai = (new int[] {
                        0, 0, 0, 0, 0, 0, 0
                    });
                    if(++i1 > 11)
                    {
                        i1 = 0;
                        i3++;
                    }
                }
                ai[k3 - 1]++;
            }
        } while(true);
        // If the cap is hit first, hasMore[0] is set and until comes back unchanged.
        if(instanceNum > 0)
        {
            hasMore[0] = true;
            return until;
        }
        // The zone for the found date and time is written to zone[0] and used to build the result.
        if(zones.isDaylight(i3, i1, j1, j2, l2))
            zone[0] = zones.daylightZone();
        else
            zone[0] = zones.standardZone();
        until = DateUtil.makeDate(i3, i1, j1, j2, l2, j3, l3, zone[0]);
        return until;
    }
}
