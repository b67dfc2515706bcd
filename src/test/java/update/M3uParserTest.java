/*
 * Feeds a three-entry M3U text to M3uParser and checks what it reports. The parser hands each
 * accepted entry to a callback, which here fills a list. It keeps the playlist's EPG address and
 * its skipped count on itself. The entry whose #EXTINF duration isn't a number must be dropped.
 * The third entry has an empty title after the comma, so it must take its title from tvg-name and
 * its group from the #EXTGRP line.
 */
package update;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The M3U path of the playlist import: entries with their groups, a malformed #EXTINF skipped with its URL. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class M3uParserTest {

    @Test
    public void parsesChannelsIntoGroupsAndSkipsMalformedLine() throws Exception {
        String m3u = "#EXTM3U url-tvg=\"http://127.0.0.1:1/xmltv.php\"\n"
                + "#EXTINF:-1 tvg-id=\"news.fr\" tvg-name=\"News\" tvg-logo=\"http://127.0.0.1:1/n.png\" group-title=\"Infos\",News HD\n"
                + "http://127.0.0.1:1/live/u/p/1.ts\n"
                + "#EXTINF:abc tvg-id=\"bad\",Broken\n"
                + "http://127.0.0.1:1/live/u/p/2.ts\n"
                + "#EXTINF:-1 tvg-name=\"Sport\",\n"
                + "#EXTGRP:Sports\n"
                + "http://127.0.0.1:1/live/u/p/3.ts\n";
        M3uParser parser = new M3uParser();
        List<M3uParser.Entry> entries = new ArrayList<>();
        parser.parse(new BufferedReader(new StringReader(m3u)), entries::add);

        assertEquals("http://127.0.0.1:1/xmltv.php", parser.epgUrl);
        assertEquals(2, entries.size());
        // The broken entry counts as one skip, even though its URL line is dropped with it.
        assertEquals(1, parser.skippedCount);
        assertEquals("News HD", entries.get(0).title);
        assertEquals("news.fr", entries.get(0).tvgId);
        assertEquals("Infos", entries.get(0).groupTitle);
        assertEquals("http://127.0.0.1:1/live/u/p/1.ts", entries.get(0).url);
        assertEquals("Sport", entries.get(1).title);
        assertEquals("Sports", entries.get(1).groupTitle);
    }
}
