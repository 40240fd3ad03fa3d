/*
 * Turns play times into clock text, and download byte counts into size text and ProgressBar
 * numbers. formatMillis truncates to whole seconds and hands off to formatSeconds, which adds an
 * hour field only from 3600 seconds up. The byte methods fill a caller's format string with
 * Android's short file sizes.
 */
package com.mivorio.dev137436.app252888;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Play times as "m:ss" (or "h:mm:ss") text, and download byte counts as text and as ProgressBar
 * values.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** A time in milliseconds; "0:00" when negative (unknown). */
    public static String formatMillis(int millis) {
        // Negative input is sent on as -1 so any negative value reaches the "unknown" case; e.g.
        // 61500 ms becomes 61 s and then "1:01".
        return formatSeconds(millis < 0 ? -1 : millis / 1000);
    }

    /** A time in seconds; "0:00" when negative (unknown). */
    public static String formatSeconds(int seconds) {
        if (seconds < 0) {
            return "0:00";
        }
        int hours = seconds / 3600;
        if (hours > 0) {
            // Example: 3725 s gives 1 hour, 3725 / 60 % 60 = 2 minutes and 5 seconds, so
            // "1:02:05"; Locale.US keeps the digits ASCII whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        // Under an hour the minutes need no modulo; e.g. 59 s gives "0:59" and 600 s gives
        // "10:00".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** format (two %s) filled with the bytes downloaded and the total, as short sizes like "1.2 MB". */
    public static String formatProgressOfTotal(Context context, long bytes, long totalBytes, String format) {
        // The caller's format must hold exactly as many %s as there are sizes; each size is
        // localised by the context.
        return String.format(format, Formatter.formatShortFileSize(context, bytes), Formatter.formatShortFileSize(context, totalBytes));
    }

    /** format (one %s) filled with the bytes downloaded, as a short size. */
    public static String formatProgress(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** A byte count in kilobytes, so byte counts past 2 GB still fit a ProgressBar's int with their ratio kept. */
    public static int toProgressValue(long bytes) {
        // Integer division truncates, e.g. 1023 bytes give 0 and 3000 give 2, so both the progress
        // and the max must pass through this to share one scale.
        return (int) (bytes / 1024);
    }
}
