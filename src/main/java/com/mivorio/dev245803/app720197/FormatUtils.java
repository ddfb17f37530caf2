/*
 * Static text helpers: clock times from milliseconds, file sizes formatted by the platform into a
 * caller's format string, and a kilobyte count for progress bars.
 */
package com.mivorio.dev245803.app720197;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Times as m:ss or h:mm:ss, and download progress texts.
 */
public final class FormatUtils {
    private FormatUtils() {
    }

    public static String formatMillis(final long millis) {
        // Negative input counts as 0 and hours appear only from 3600 s: 3723000 ms gives
        // "1:02:03", 83000 ms gives "1:23" and 600000 ms gives "10:00".
        final long seconds = Math.max(millis, 0) / 1000;
        final long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatSeconds(final long seconds) {
        return formatMillis(seconds * 1000);
    }

    public static String formatDownloadProgress(final Context context, final long bytes, final long totalBytes, final String format) {
        // The format takes two string arguments: the loaded size first, the total second.
        return String.format(format, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, totalBytes));
    }

    public static String formatDownloadedBytes(final Context context, final long bytes, final String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /** Progress bars take ints. */
    public static int toKilobytes(final long bytes) {
        return (int) (bytes / 1024);
    }
}
