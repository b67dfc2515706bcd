/*
 * Turns extended M3U text into Entry objects handed one at a time to the caller's Consumer, so the
 * whole playlist is never held in memory. parse walks the lines and carries the pending #EXTINF
 * title, attributes and #EXTGRP group until the next line that is not a comment, which it takes as
 * the URL. readExtInf splits an #EXTINF line, and readAttributes pulls key="value" pairs for both
 * #EXTINF and #EXTM3U. epgUrl, entryCount and skippedCount are filled as a side effect and are
 * complete only once parse returns.
 */
package update;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an extended M3U playlist line by line: each #EXTINF line (duration, key="value"
 * attributes, then the title after the first comma outside quotes) is joined to the URL line that
 * follows it. A malformed #EXTINF line is skipped together with its URL.
 */
public final class M3uParser {
    /**
     * Only double-quoted values match; an unquoted value such as tvg-id=abc is ignored.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Za-z0-9_-]+)=\"([^\"]*)\"");

    /** One playlist item. */
    public static final class Entry {
        public final String title;
        public final String tvgId;
        public final String tvgName;
        public final String tvgLogo;
        public final String groupTitle;
        public final String url;
        /**
         * This is the same map parse built for this #EXTINF line, with keys lowercased; parse
         * gives the next #EXTINF a fresh map.
         */
        public final HashMap<String, String> attributes;

        Entry(String title, HashMap<String, String> attributes, String group, String url) {
            this.title = title;
            this.attributes = attributes;
            this.tvgId = attributes.getOrDefault("tvg-id", "");
            this.tvgName = attributes.getOrDefault("tvg-name", "");
            this.tvgLogo = attributes.getOrDefault("tvg-logo", "");
            this.groupTitle = group;
            this.url = url;
        }
    }

    /** EPG address named in the #EXTM3U header (url-tvg or x-tvg-url), or null. */
    public String epgUrl;
    /**
     * Counts entries handed to the handler, while skippedCount adds invalid #EXTINF lines and URLs
     * with no #EXTINF before them; both keep growing if parse is called again on the same
     * instance.
     */
    public int entryCount;
    public int skippedCount;

    public void parse(BufferedReader reader, Consumer<Entry> handler) throws IOException {
        String title = null;
        HashMap<String, String> attributes = null;
        String extGroup = null;
        boolean skipNextUrl = false;
        // Every raw line is counted, blank ones included, so the logged number matches the file.
        int lineNumber = 0;
        for (String raw; (raw = reader.readLine()) != null; ) {
            lineNumber++;
            String line = raw.trim();
            // trim does not remove the byte-order mark U+FEFF, so it is stripped here on the first
            // line only, and then any spaces after it.
            if (lineNumber == 1 && line.startsWith("\uFEFF")) {
                line = line.substring(1).trim();
            }
            if (line.isEmpty()) {
                continue;
            }
            // Tags are matched case-insensitively, so #extinf: also counts; the substring offsets
            // below still fit because the tag keeps its length.
            String upper = line.toUpperCase(Locale.ROOT);
            if (upper.startsWith("#EXTM3U")) {
                HashMap<String, String> header = readAttributes(line);
                // With neither key in the header, get returns null; a later #EXTM3U line
                // overwrites the value.
                epgUrl = header.containsKey("url-tvg") ? header.get("url-tvg") : header.get("x-tvg-url");
            } else if (upper.startsWith("#EXTINF:")) {
                attributes = new HashMap<>();
                title = readExtInf(line.substring("#EXTINF:".length()), attributes);
                // An #EXTGRP seen before this #EXTINF is dropped, so the group line has to come
                // between the #EXTINF and its URL.
                extGroup = null;
                // Marks the URL after an invalid #EXTINF so that it is not counted as skipped a
                // second time.
                skipNextUrl = title == null;
                if (title == null) {
                    attributes = null;
                    skippedCount++;
                    Log.w("M3uParser", "Ligne #EXTINF invalide ignorée (ligne " + lineNumber + "): " + line);
                }
            } else if (upper.startsWith("#EXTGRP:")) {
                extGroup = line.substring("#EXTGRP:".length()).trim();
            } else if (!line.startsWith("#")) {
                if (title != null) {
                    // group-title wins, #EXTGRP is used only when group-title is missing or empty,
                    // and the group is "" when both are absent.
                    String group = attributes.getOrDefault("group-title", "");
                    if (group.isEmpty() && extGroup != null) {
                        group = extGroup;
                    }
                    entryCount++;
                    handler.accept(new Entry(title, attributes, group, line));
                } else if (!skipNextUrl) {
                    // A URL with no #EXTINF before it counts as skipped.
                    skippedCount++;
                }
                // Clearing the pending state here ties each #EXTINF to exactly one URL.
                title = null;
                attributes = null;
                extGroup = null;
                skipNextUrl = false;
            }
        }
    }

    /**
     * Returns the title, or null when the line has no comma outside quotes or its duration is not
     * a number. The title falls back to tvg-name when it is empty.
     */
    private static String readExtInf(String rest, HashMap<String, String> attributes) {
        int comma = -1;
        boolean quoted = false;
        for (int i = 0; i < rest.length(); i++) {
            char c = rest.charAt(i);
            // Toggling on quotes keeps commas inside attribute values from ending the head: in -1
            // group-title="News, Sports",My Channel the comma taken is the one before My Channel.
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                comma = i;
                break;
            }
        }
        if (comma < 0) {
            return null;
        }
        String head = rest.substring(0, comma).trim();
        int space = head.indexOf(' ');
        // The duration is the head's first word; for -1 tvg-id="x" it is -1, which parses, while a
        // head of tvg-id="x" alone fails and the line is dropped.
        String duration = space < 0 ? head : head.substring(0, space);
        try {
            Double.parseDouble(duration);
        } catch (NumberFormatException e) {
            return null;
        }
        // Attributes come from the head only, so a key="value" inside the title is not read.
        attributes.putAll(readAttributes(head));
        String title = rest.substring(comma + 1).trim();
        // An empty title with no tvg-name gives "", which is not null, so the entry is still kept.
        return title.isEmpty() ? attributes.getOrDefault("tvg-name", "") : title;
    }

    private static HashMap<String, String> readAttributes(String text) {
        HashMap<String, String> attributes = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(text);
        while (matcher.find()) {
            // Keys are lowercased so that TVG-ID and tvg-id meet; a repeated key keeps its last
            // value.
            attributes.put(matcher.group(1).toLowerCase(Locale.ROOT), matcher.group(2).trim());
        }
        return attributes;
    }
}
