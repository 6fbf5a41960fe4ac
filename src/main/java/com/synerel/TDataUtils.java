/*
 * Formats and parses dates with a few fixed patterns, and compares them with the current clock:
 * whether a day string is today or yesterday, how far a day lies from now, and how many hours lie
 * between two timestamps. Parsers that are reused sit in per-thread SimpleDateFormat instances,
 * because one shared SimpleDateFormat is not safe across threads. The other methods build a fresh
 * formatter on each call. Formatting and parsing use the device's default time zone.
 */
package com.synerel;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TDataUtils {
    public static final String DATE_LO = "yyyy-MM-dd HH:mm";
    public static final String DATE_LONG = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_NORMAL = "yyyyMMdd";
    public static final String DATE_SHORT = "yyyy-MM-dd";
    public static final String MONTH_SHORT = "yyyy-MM";
    /**
     * Per-thread parser for DATE_LONG, created on the first get() in each thread; toDate reads it.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormater;
    private static final ThreadLocal<SimpleDateFormat> dateFormater2;

    /**
     * Holds the DATE_SHORT parser behind getDateFormat; it has no initialValue, so getDateFormat
     * creates the parser on first use.
     */
    private static ThreadLocal<SimpleDateFormat> DateLocal = new ThreadLocal<>();

    static {
        dateFormater = new ThreadLocal<SimpleDateFormat>() {

            @Override
            protected SimpleDateFormat initialValue() {
                return new SimpleDateFormat(
                        DATE_LONG);
            }
        };
        dateFormater2 = new ThreadLocal<SimpleDateFormat>() {

            @Override
            protected SimpleDateFormat initialValue() {
                return new SimpleDateFormat(DATE_SHORT);
            }
        };
    }


    /**
     * Parses the leading yyyy-MM-dd part of day as local midnight (parse ignores any trailing
     * text) and compares only YEAR and DAY_OF_YEAR with now, so the time of day never matters;
     * e.g. both on day 65 of the same year gives a difference of 0 and true. Throws ParseException
     * when no date can be read.
     */
    public static boolean IsToday(String day) throws ParseException {
        Calendar pre = Calendar.getInstance();
        Date predate = new Date(System.currentTimeMillis());
        pre.setTime(predate);

        Calendar cal = Calendar.getInstance();
        Date date = getDateFormat().parse(day);

        cal.setTime(date);

        if (cal.get(Calendar.YEAR) == pre.get(Calendar.YEAR)) {
            int diffDay = cal.get(Calendar.DAY_OF_YEAR)
                    - pre.get(Calendar.DAY_OF_YEAR);

            if (diffDay == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same comparison as IsToday, but the current calendar is first moved back one day;
     * Calendar.add carries that change into the month and year.
     */
    public static boolean IsYesterday(String day) throws ParseException {
        Calendar pre = Calendar.getInstance();
        Date predate = new Date(System.currentTimeMillis());
        pre.setTime(predate);
        pre.add(Calendar.DAY_OF_YEAR, -1);

        Calendar cal = Calendar.getInstance();
        Date date = getDateFormat().parse(day);

        cal.setTime(date);

        if (cal.get(Calendar.YEAR) == pre.get(Calendar.YEAR)) {
            int diffDay = cal.get(Calendar.DAY_OF_YEAR)
                    - pre.get(Calendar.DAY_OF_YEAR);

            if (diffDay == 0) {
                return true;
            }
        }
        return false;
    }

    public static String dateFormat(Date date) {
        return dateFormat(date, DATE_LONG);
    }

    /**
     * A null date means now, and a null or empty pattern means DATE_LONG; a new formatter is built
     * on each call, so no state is shared.
     */
    public static String dateFormat(Date date, String format) {
        if (date == null) {
            date = new Date();
        }
        if (format == null || format.equals("")) {
            format = DATE_LONG;
        }
        return new SimpleDateFormat(format).format(date);
    }

    public static String dateFormats(Date date) {
        return dateFormat(date, DATE_SHORT);
    }

    /**
     * Creates one DATE_SHORT parser per thread, using the China locale, and reuses it on later
     * calls; IsToday and IsYesterday parse through it.
     */
    public static SimpleDateFormat getDateFormat() {
        if (DateLocal.get() == null)
            DateLocal.set(new SimpleDateFormat(DATE_SHORT, Locale.CHINA));
        return DateLocal.get();
    }

    public static String getDateToStr(long millis) {
        Date date = new Date(millis);
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_SHORT);
        return sdf.format(date);
    }

    public static String getDateToString(long millis) {
        Date date = new Date(millis);
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_LONG);
        return sdf.format(date);
    }

    public static String getNowLoString() {
        return dateFormats(new Date());
    }

    public static String getNowString() {
        return dateFormat(new Date());
    }

    /**
     * Returns the milliseconds from now until local midnight of the given yyyy-MM-dd day, which is
     * negative once that midnight has passed; e.g. for today's date at 06:00 the result is
     * -21,600,000. Any exception, such as an unparseable string, gives 0, the same value as an
     * exact match with now.
     */
    @SuppressLint("SimpleDateFormat")
    public static long getThisTime(String data) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_SHORT);
        try {
            Date newTime = new Date();
            Date strDate = dateFormat.parse(data);

            return strDate.getTime() - newTime.getTime();

        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Parses both yyyy-MM-dd HH:mm strings and divides the millisecond gap by 3,600,000 to get
     * hours as a float string; e.g. 90 minutes apart gives "1.5", and an end before the start
     * gives a negative value. If either string fails to parse, the stack trace is printed and the
     * empty initial value is returned.
     */
    public static String getTimeDifferenceHour(String startTime,
                                               String endTime) {
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_LO);
        String hour = "";
        try {
            java.util.Date start = formatter.parse(startTime);
            java.util.Date end = formatter.parse(endTime);
            long sub = end.getTime() - start.getTime();
            hour = Float.toString((float) sub / (1000 * 60 * 60));

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return hour;
    }

    /**
     * Evaluates to 64,800,000 milliseconds, which is 18 hours and fits in an int.
     */
    public final static int _24HOURS_DELAYED = 18 * 60 * 60 * 1000;

    /**
     * Parses a full DATE_LONG timestamp with this thread's parser and returns null instead of
     * throwing when it cannot be parsed.
     */
    public static Date toDate(String sdate) {
        try {
            return dateFormater.get().parse(sdate);
        } catch (ParseException e) {
            return null;
        }
    }
}
