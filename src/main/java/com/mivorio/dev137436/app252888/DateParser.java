/*
 * Writes dates in one text-sortable format and reads feed dates by trying a list of patterns until
 * one fits, giving null when none does; relative times come from the platform.
 */
package com.mivorio.dev137436.app252888;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the app stores them ("yyyy-MM-dd HH:mm:ss.SSS", which sorts as text in time order)
 * and as feeds give them (RSS, Atom and plain dates).
 */
public final class DateParser {
    private static final String STORED_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    /**
     * Tried in this order and the first that parses wins; since DateFormat.parse may stop before
     * the end of the text, longer patterns must come before their own prefixes, such as yyyy-MM-dd
     * last.
     */
    private static final String[] FORMATS = {
            STORED_FORMAT,
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    public static String getCurrentDateString() {
        return format(new Date());
    }

    /** The date as the app stores it. */
    public static String format(Date date) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe; Locale.US keeps
        // digits and names the same on every device.
        return new SimpleDateFormat(STORED_FORMAT, Locale.US).format(date);
    }

    /** The date, or null when no known format reads the text. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        for (String format : FORMATS) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }

    /** "5 minutes ago" and the like. */
    public static String getRelativeTime(Date date, Date now) {
        // Minutes are the smallest unit shown.
        return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
