package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * XMLTV programme times in the one form the EPG table keeps: "yyyyMMddHHmmss +0000", in UTC, so
 * that text order is time order, e.g. "20240101193000 +0000".
 */
public final class XmltvDateUtils {
    private XmltvDateUtils() {
    }

    /**
     * Trims the value and gives it in UTC with " +0000" ("20240101203000+0100" becomes
     * "20240101193000 +0000"); a missing offset is taken as UTC. Null stays null; a value that
     * can't be read keeps its own offset.
     */
    public static String normalize(String value) {
        if (value == null) return null;
        String s = value.trim();
        if (s.length() < 14) return s;
        String time = s.substring(0, 14);
        String offset = s.substring(14).trim();
        if (offset.isEmpty() || offset.equals("+0000")) return time + " +0000";
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.format(format.parse(time + " " + offset));
        } catch (ParseException e) {
            return time + " " + offset;
        }
    }
}
