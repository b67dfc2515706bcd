package app.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date parsing and display for provider data: XMLTV times, Xtream "added" timestamps and
 * release dates.
 */
public final class DateUtils {
    private DateUtils() {
    }

    /** The current time in the EPG form "yyyyMMddHHmmss +0000" (UTC). */
    public static String currentTimeString() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** Epoch milliseconds of an XMLTV time, or 0 when it can't be read. */
    public static long parseMillis(String xmltvTime) {
        if (xmltvTime == null) return 0L;
        try {
            Date date = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).parse(XmltvDateUtils.normalize(xmltvTime));
            return date != null ? date.getTime() : 0L;
        } catch (ParseException e) {
            return 0L;
        }
    }

    /** An Xtream timestamp in epoch seconds ("1700000000"); 0 when empty or not a number. */
    public static int parseTimestamp(String value) {
        if (value == null) return 0;
        try {
            return (int) Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A "yyyy-MM-dd" release date in the user's long date form; other text is returned as is. */
    public static String formatReleaseDate(String releaseDate) {
        if (releaseDate == null) return "";
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(releaseDate.trim());
            return date != null ? DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(date) : releaseDate;
        } catch (ParseException e) {
            return releaseDate;
        }
    }
}
