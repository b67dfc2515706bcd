package app.util;

/**
 * XMLTV programme times in the one form the EPG table keeps: "yyyyMMddHHmmss Z", e.g.
 * "20240101203000 +0100".
 */
public final class XmltvDateUtils {
    private XmltvDateUtils() {
    }

    /**
     * Trims the value, puts one space before the offset ("20240101203000+0100" becomes
     * "20240101203000 +0100") and adds " +0000" when the offset is missing. Null stays null.
     */
    public static String normalize(String value) {
        if (value == null) return null;
        String s = value.trim();
        if (s.length() < 14) return s;
        String time = s.substring(0, 14);
        String offset = s.substring(14).trim();
        return time + " " + (offset.isEmpty() ? "+0000" : offset);
    }
}
