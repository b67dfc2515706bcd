package app.ui

import app.util.DateUtils
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.EPGEntity
import com.albevo.wave_iptv.MyApplication
import com.oscar.flix.R

/**
 * A favourite channel of the live player's favourites panel, with the programme airing on it
 * (its title, start and end in ms) and that programme's progress in percent.
 */
data class ChannelEntry2(
    @JvmField var channel: ChaineTVEntity? = null,
    @JvmField var title: String? = null,
    @JvmField var startTime: Long = 0L,
    @JvmField var endTime: Long = 0L,
    @JvmField var progress: Int = 0
) {
    /** The favourites manager's names for the programme's title, start and end. */
    var currentProgram: String?
        get() = title
        set(value) { title = value }

    var startMillis: Long
        get() = startTime
        set(value) { startTime = value }

    var endMillis: Long
        get() = endTime
        set(value) { endTime = value }

    /**
     * Takes the programme [epg] airing on the channel (title, start, end); with none, the title is
     * the "information not available" text and the times are unknown (0).
     */
    fun applyEpg(epg: EPGEntity?) {
        if (epg == null) {
            title = MyApplication.appContext().getString(R.string.text_information_non_disponible)
            startTime = 0L
            endTime = 0L
            progress = 0
        } else {
            title = epg.title
            startTime = DateUtils.parseMillis(epg.startTime)
            endTime = DateUtils.parseMillis(epg.stopTime)
        }
    }
}
