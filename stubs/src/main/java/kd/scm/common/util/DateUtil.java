// Replacement for the SCM common library: start and end of a day, dates to and from text.
package kd.scm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /** 00:00:00 of the date's day; null stays null. */
    public static Date getDayStart(Date date) {
        return date == null ? null : atTime(date, 0, 0, 0);
    }

    /** 23:59:59 of the date's day; null stays null. */
    public static Date getEndDate(Date date) {
        return date == null ? null : atTime(date, 23, 59, 59);
    }

    /** "yyyy-MM-dd 23:59:59" of the date's day; null stays null. */
    public static String getFormatEndDate(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date) + " 23:59:59";
    }

    /** The text read with the pattern; null stays null. */
    public static Date string2date(String text, String pattern) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    private static Date atTime(Date date, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
