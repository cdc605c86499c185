package io.proton.common.util;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;

/**
 * Time parsing.
 */
public class TimeUtils {
    private TimeUtils() {
    }

    /**
     * Parses the text with the pattern into epoch milliseconds. A pattern with an offset (XXX)
     * uses it, one without is read in the local time zone. A text that does not match throws
     * IllegalArgumentException.
     */
    public static long convertToLong(String time, String pattern) {
        try {
            TemporalAccessor t = DateTimeFormatter.ofPattern(pattern).parse(time);
            // Only a pattern with an offset field makes OFFSET_SECONDS available, so the text's
            // own offset is used and the system zone plays no part.
            if (t.isSupported(ChronoField.OFFSET_SECONDS)) {
                return OffsetDateTime.from(t).toInstant().toEpochMilli();
            }
            return LocalDateTime.from(t).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (DateTimeParseException | NullPointerException e) {
            // A null time or pattern raises NullPointerException and is reported the same way as a
            // text that does not match.
            throw new IllegalArgumentException(
                    String.format("Cannot parse time '%s' with pattern '%s'", time, pattern), e);
        }
    }
}
