package app.ui;

import com.albevo.wave_iptv.EPGEntity;

/**
 * A programme of the live player's info panel: its title, its description and its start and end
 * in epoch ms, read from an EPG entry.
 */
public final class ProgramEntity {
    public final String title;
    public final String description;
    public final long startTime;
    public final long endTime;

    public ProgramEntity(String title, String description, long startTime, long endTime) {
        this.title = title;
        this.description = description;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /** The programme of an EPG entry, its XMLTV times read as epoch ms (0 when unreadable). */
    public static ProgramEntity of(EPGEntity epg) {
        return new ProgramEntity(epg.title, epg.description, app.util.DateUtils.parseMillis(epg.startTime),
                app.util.DateUtils.parseMillis(epg.stopTime));
    }
}
