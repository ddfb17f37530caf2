/*
 * Tries each pattern in turn with a strict US-locale formatter and accepts the first one that
 * consumes the whole trimmed text.
 */
package com.mivorio.dev245803.app720197;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates feeds and tags carry: RFC 822 (with or without the weekday), ISO 8601 and a bare
 * year. Null for anything else; it never throws.
 */
public final class DateParser {
    private static final String[] PATTERNS = {
            "EEE, dd MMM yyyy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm:ss Z", "dd MMM yyyy HH:mm:ss zzz",
            "dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm zzz", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd", "yyyy",
    };

    private DateParser() {
    }

    public static Date parse(final String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        final String s = text.trim();
        for (final String pattern : PATTERNS) {
            // A new formatter for each attempt means no SimpleDateFormat, which is not
            // thread-safe, is shared; Locale.US lets English day and month names parse on any
            // device.
            final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            final ParsePosition position = new ParsePosition(0);
            final Date date = format.parse(s, position);
            // Requiring the whole string rules out prefix matches: "2021-03-04 extra" stops at
            // index 10 of 16 for yyyy-MM-dd and at 4 for yyyy, so it returns null.
            if (date != null && position.getIndex() == s.length()) {
                return date;
            }
        }
        return null;
    }
}
