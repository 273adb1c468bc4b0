package com.dratavik.android.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the app stores, sends and shows them.
 * <ul>
 * <li>Stored (database, sync dates): {@code yyyy-MM-dd HH:mm:ss} in UTC, the form of the
 * app's default {@code 1970-01-01 00:00:00}.</li>
 * <li>Read from the server: ISO-8601 ({@code yyyy-MM-dd'T'HH:mm:ss[.SSS]} with {@code Z} or an
 * offset, UTC when neither) or the stored form.</li>
 * <li>Shown: in the device's time zone.</li>
 * </ul>
 */
public class DateFormatter {
    /**
     * Fixed-width UTC text, so two stored dates compare as strings in time order.
     */
    private static final String STORED = "yyyy-MM-dd HH:mm:ss";
    private static final String ISO_MILLIS = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /** A server or stored date in the stored form; "" for null or "", the text itself when unreadable. */
    public static String convertStringToUTC(String date) {
        if (date == null || date.isEmpty()) {
            return "";
        }
        Date d = parse(date);
        if (d == null) {
            // Unreadable text is passed through unchanged, so callers still show something.
            return date;
        }
        return format(d, STORED, TimeZone.getTimeZone("UTC"));
    }

    /** Now in the stored form, used for sync dates and database rows. */
    public static String getTimestamp0() {
        return format(new Date(), STORED, TimeZone.getTimeZone("UTC"));
    }

    /** Now in ISO-8601 UTC with milliseconds, used for posted times and reading intervals. */
    public static String getTimestamp() {
        return format(new Date(), ISO_MILLIS, TimeZone.getTimeZone("UTC"));
    }

    /** Milliseconds from start to end. */
    public static long getTimeDuration(String start, String end) {
        // Both dates must be readable, because parse returns null for other text.
        return parse(end).getTime() - parse(start).getTime();
    }

    /** True when now lies between start and end. */
    public static boolean isBetweenDates(String start, String end) {
        Date now = new Date();
        // Strictly between: a now equal to start or end gives false.
        return now.after(parse(start)) && now.before(parse(end));
    }

    /**
     * True when date falls on the day of the newest article in the feed (the day stored with
     * AccountUtils.setLatestPublishDate as getMMDDYYDate).
     */
    public static boolean isLatestPublished(String date) {
        if (date == null || date.isEmpty()) {
            return false;
        }
        return getMMDDYYDate(date).equals(AccountUtils.getLatestPublishDate(null));
    }

    /** e.g. "03/07/19". */
    public static String getMMDDYYDate(String date) {
        return display(date, "MM/dd/yy");
    }

    /** e.g. "03/07/19", from a date the search server sends. */
    public static String getMMDDYYDateFromDisplay(String date) {
        return display(date, "MM/dd/yy");
    }

    /** e.g. "03/07/2019". */
    public static String getMMDDYYYYDate(String date) {
        return display(date, "MM/dd/yyyy");
    }

    /** e.g. "03/07/19 4:05 PM". */
    public static String getMMDDYYTime(String date) {
        return display(date, "MM/dd/yy h:mm a");
    }

    /** Reading time given in seconds, as whole minutes, e.g. "4 min"; null or "" is 0. */
    public static String getReadingMins(String seconds) {
        // For example, "150" gives 2.5 minutes, shown as "3 min", and "89" gives "1 min".
        float value = (seconds == null || seconds.isEmpty()) ? 0 : Float.valueOf(seconds);
        return Math.round(value / 60) + " min";
    }

    private static String display(String date, String pattern) {
        if (date == null || date.isEmpty()) {
            return "";
        }
        Date d = parse(date);
        if (d == null) {
            return date;
        }
        return format(d, pattern, TimeZone.getDefault());
    }

    private static String format(Date date, String pattern, TimeZone zone) {
        // Locale.US keeps the digits and AM/PM in ASCII on any device. A new instance per call
        // avoids sharing SimpleDateFormat across threads.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        sdf.setTimeZone(zone);
        return sdf.format(date);
    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss" or ISO-8601 "yyyy-MM-ddTHH:mm:ss[.fraction][Z|+hh:mm|+hhmm]";
     * without a zone the time is UTC. Returns null when the text is neither.
     */
    private static Date parse(String date) {
        // Turning 'T' into a space lets both the ISO and the stored form use one pattern.
        String s = date.trim().replace('T', ' ');
        String zone = "+0000";
        // A trailing "Z" means UTC, so zone stays "+0000".
        if (s.endsWith("Z")) {
            s = s.substring(0, s.length() - 1);
        } else if (s.length() > 19 && (s.charAt(s.length() - 6) == '+' || s.charAt(s.length() - 6) == '-')) {
            // For example, "+05:30" becomes "+0530", the form the Z pattern letter reads.
            zone = s.substring(s.length() - 6).replace(":", "");
            s = s.substring(0, s.length() - 6);
        } else if (s.length() > 19 && (s.charAt(s.length() - 5) == '+' || s.charAt(s.length() - 5) == '-')) {
            zone = s.substring(s.length() - 5);
            s = s.substring(0, s.length() - 5);
        }
        String millis = "000";
        int dot = s.indexOf('.');
        if (dot >= 0) {
            // The fraction is cut or padded to three digits: ".5" gives "500", and ".123456" gives
            // "123".
            millis = (s.substring(dot + 1) + "000").substring(0, 3);
            s = s.substring(0, dot);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
        try {
            // For example, "2019-03-07T16:05:00.5+05:30" is parsed as "2019-03-07
            // 16:05:00.500+0530".
            return sdf.parse(s + "." + millis + zone);
        } catch (ParseException e) {
            return null;
        }
    }
}
