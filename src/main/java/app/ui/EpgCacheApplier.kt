package app.ui

import fa.ChannelCache

import androidx.recyclerview.widget.RecyclerView
import org.threeten.bp.LocalDate
import app.util.ZoneGuard
import com.oscar.flix.R
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.EpgFragment

internal class EpgCacheApplier(
    private val fragment: EpgFragment,
    private val cachedGroupId: Long?,
    private val groupId: Long,
    private val channels: ArrayList<ChaineTVEntity>,
    private val programs: Map<Long, List<EmissionEntity>>,
    private val filter: LocalDate
) {
    /**
     * Applies cached guide data for groupId, unless the group has changed since the cache was
     * read.
     */
    fun apply() {
        // Vérifier si le groupe sélectionné a changé
        if (fragment.isGroupChanged(cachedGroupId, groupId)) {
            // The time-bar flag is cleared on this early exit as well, so no return path leaves it
            // set.
            fragment.isInitializingTimeBar = false
            return
        }

        val currentTime = ZoneGuard.systemZone(fragment.context)

        fragment.guideManager.setGuideData(
            channelList = channels,
            programguideDatas = programs,
            filter = filter,
            localZoneId = currentTime,
            isForTV = true
        )

        val emptySession = ContentState.INSTANCE
        fragment.setGuideState(emptySession)

        fragment.logEpgDebug(
            "loadEpgDataSilently:cacheApplied",
            "group=$groupId channels=${channels.size} programs=${programs.size}"
        )

        // Restaurer la sélection de catégorie et de chaîne
        ChannelCache.setLastSelectedGroupId(groupId)
        fragment.setSelectedChannelId(groupId)

        // Sortir du mode favoris si actif
        if (fragment.favoritesActive) {
            fragment.favoritesActive = false
            fragment.view?.findViewById<RecyclerView>(R.id.programguide_grid)?.apply {
                stopScroll()
                scrollToPosition(0)
                // Focus is posted to the grid's queue, so it runs after the calls above have been
                // handled.
                post(RequestFocusRunnable(this, 0))
            }
            fragment.currentStreamUrl2 = null
        }

        // Si c'est le jour actuel, démarrer la barre de temps à l'heure courante
        val today = LocalDate.now()
        // The time bar is started only for today's date; other dates never start it.
        if (filter == today) {
            // This shadows the zone value held in currentTime above; here it holds epoch
            // milliseconds.
            val currentTime = System.currentTimeMillis()
            // The flag is true only during startTimeBar and is reset right after this block.
            fragment.isInitializingTimeBar = true
            fragment.guideManager.startTimeBar(currentTime)
        }

        // IMPORTANT : Remettre le flag à false après avoir initialisé le timer
        fragment.isInitializingTimeBar = false
    }
}
