// App code taken out of app/ui/ChannelQuery.kt: nothing uses it and it needs classes that exist nowhere in the project.
// Kept verbatim, out of the build (see /work/helpers/left-out.txt).
package app.ui

import com.albevo.wave_iptv.EpgFragment

internal class ChannelQuery(
    private val fragment: EpgFragment,
    private val firstTime: Long,
    private val endTime: Long,
    private val filterGroupValue: Int?
) {
    /**
     * filterGroupValue may be null and is passed to the DAO unchanged.
     */
    fun query(): ArrayList<ChaineAndProgramme> {
        return fragment.database.channelDao().getChannelsWithPrograms(
            filterGroupValue, firstTime, endTime
        )
    }
}
