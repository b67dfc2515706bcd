package app.ui

import com.albevo.wave_iptv.ChaineTVEntity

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
}
