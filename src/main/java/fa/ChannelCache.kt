/*
 * Keeps one process-wide, in-memory copy of the channel list for the active user and playlist,
 * together with the selected channel, its index, the selected group and lookup maps, and mirrors
 * the main values into LiveData for observers. setActiveSession must first be called with ids
 * other than -1; until then, and again after clear, every guarded mutator logs and returns without
 * change. setChannels is the hub: it filters the list, repairs the selection, rebuilds the tvgId
 * maps and splits the list into pages under a session-scoped key. setCurrentGroup and
 * exitFavoritesMode both funnel into it with an empty list, and setCurrentChannelIndex and
 * setLastSelectedChannelId call each other to keep index and id in step.
 */
package fa

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.albevo.wave_iptv.ChaineTVEntity

/**
 * A singleton, so every caller shares all of these fields. The LiveData values are written with
 * setValue, which must happen on the main thread, so any method here that writes them must be
 * called there.
 */
object ChannelCache {
    private const val TAG = "ChannelCache"
    /**
     * Number of channels per page in paginatedCache; 45 channels give (45 + 19) / 20 = 3 pages of
     * 20, 20 and 5.
     */
    private const val PAGE_SIZE = 20

    /**
     * LiveData mirrors of the private fields below; this object writes them alongside those fields
     * but never reads them back.
     */
    val groupLiveData = MutableLiveData<String?>()
    val channelsLiveData = MutableLiveData<List<ChaineTVEntity>>()
    val currentChannelIndexLiveData = MutableLiveData<Int>()
    val lastSelectedChannelIdLiveData = MutableLiveData<String?>()

    // The setter's JVM name stays clear of the logging setCurrentGroup function below.
    @set:JvmName("assignCurrentGroup")
    var currentGroup: String? = null
    /**
     * Holds only the visible (non-hidden) channels passed to setChannels; currentChannelIndex
     * refers to positions in this list.
     */
    private var channels: List<ChaineTVEntity> = emptyList()
    /**
     * -1 means no selection; otherwise setChannels and setCurrentChannelIndex keep it between 0
     * and channels.size - 1.
     */
    private var currentChannelIndex = -1
    private var lastSelectedChannelId: String? = null
    /**
     * -1 means none, which getLastSelectedGroupId reports as null. -999 is stored while in
     * favorites mode, and setCurrentGroup and exitFavoritesMode also treat it as favorites.
     */
    private var lastSelectedGroupId: Long? = -1L
    /**
     * If either id is -1 (the start value and the value after clear), isSessionValid is false.
     */
    private var currentUserId: Long = -1L
    private var currentPlaylistId: Long = -1L

    // Indicateur du mode favoris et groupe à restaurer en sortie
    var favoritesMode = false
    /**
     * In this object it is only read and cleared: exitFavoritesMode restores it as the current
     * group when it is non-null.
     */
    var groupBeforeFavorites: String? = null

    // Cache paginé par clé de groupe
    private val paginatedCache = mutableMapOf< String, MutableList<List<ChaineTVEntity>>>()

    // Index par tvgId
    val tvgIdIndex = mutableMapOf<String, ChaineTVEntity>()
    /**
     * Both maps are keyed like tvgIdIndex and are rebuilt together in setChannels; they give the
     * position in channels and the channelId for each tvgId.
     */
    private val tvgIdPositionIndex = mutableMapOf<String, Int>()
    private val tvgIdInternalIdIndex = mutableMapOf<String, Int>()

    // EPG et métadonnées
    private val epgCache = android.util.LruCache<String, Any>(100)
    private val timestampCache = mutableMapOf<String, Any>()


    /**
     * Leaves favorites mode. It clears the flag and the saved group, turns a stored -999 group id
     * back to -1 and restores the saved group if there is one. It then empties the channel list,
     * so the list stays empty until channels are set again. It does nothing when the session is
     * invalid or favorites mode is already off.
     */
    fun exitFavoritesMode() {
        Log.d(TAG, "=== exitFavoritesMode CALLED ===")

        if (!isSessionValid()) {
            Log.e(TAG, "exitFavoritesMode: Session invalide, opération IGNORÉE")
            return
        }

        if (!favoritesMode) {
            Log.d(TAG, "exitFavoritesMode: Pas en mode favoris, aucune action")
            return
        }

        favoritesMode = false
        val restore = groupBeforeFavorites
        groupBeforeFavorites = null
        // Only the favorites marker is reset; any other group id is kept. Left at -999, it would
        // make setCurrentGroup keep forcing the favorites key even with favoritesMode false.
        if (lastSelectedGroupId == -999L) {
            lastSelectedGroupId = -1L
        }
        Log.i(TAG, "exitFavoritesMode: Mode favoris désactivé, restauration du groupe: '$restore'")

        // With no saved group, currentGroup keeps its present value, for example "groupId:-999".
        // The setChannels(emptyList()) below runs after the restore, so it also empties the pages
        // stored under the restored group's key and clears the selected index and channel id.
        if (restore != null) {
            currentGroup = restore
            groupLiveData.value = restore
        }

        // Vider la liste actuelle
        setChannels(emptyList())

        Log.d(TAG, "=== exitFavoritesMode FINISHED ===")
    }

    /**
     * Full reset: it empties everything through clearAllCaches and then sets both session ids to
     * -1, so every guarded method is ignored until setActiveSession is called with valid ids.
     */
    @JvmStatic
    fun clear() {
        Log.d(TAG, "=== clear CALLED ===")
        Log.i(TAG, "clear: Vidage complet du cache demandé")

        clearAllCaches()

        val oldUserId = currentUserId
        val oldPlaylistId = currentPlaylistId
        currentUserId = -1L
        currentPlaylistId = -1L
        Log.i(TAG, "clear: Session réinitialisée de ($oldUserId, $oldPlaylistId) vers (-1, -1)")
        Log.d(TAG, "=== clear FINISHED ===")
    }

    /**
     * Resets the selection, group, favorites state and every map and cache, and pushes empty
     * values to all four LiveData. Unlike the setters it does not check the session, so it still
     * works after clear. It does not touch the session ids; setActiveSession depends on that,
     * because it calls this method before storing the new ids.
     */
    fun clearAllCaches() {
        Log.d(TAG, "=== clearAllCaches CALLED ===")
        Log.i(TAG, "clearAllCaches: Vidage de tous les caches en cours...")

        // 1. Sauvegarder les anciennes valeurs pour le log
        val oldGroup = currentGroup
        // These values are captured before the reset only for the summary log lines at the end.
        val oldChannelsSize = channels.size
        val oldIndex = currentChannelIndex
        val oldChannelId = lastSelectedChannelId
        val oldGroupId = lastSelectedGroupId

        // 2. Réinitialiser les variables en mémoire
        currentGroup = null
        channels = emptyList()
        currentChannelIndex = -1
        lastSelectedChannelId = null
        lastSelectedGroupId = -1L
        // Nettoyage complet: sortir du mode favoris si actif
        favoritesMode = false
        groupBeforeFavorites = null

        // 3. Notifier les observateurs de l'UI pour la mise à jour
        groupLiveData.value = null
        // Observers receive a null group, an empty list, index -1 and a null channel id, the same
        // values the fields now hold.
        channelsLiveData.value = emptyList()
        currentChannelIndexLiveData.value = -1
        lastSelectedChannelIdLiveData.value = null

        // 4. Vider les structures de données complexes
        val oldTvgSize = tvgIdIndex.size
        // Sizes are read before clearing, for the last log line.
        val oldPageSize = paginatedCache.size
        val oldEpgSize = epgCache.size()
        val oldTsSize = timestampCache.size
        tvgIdIndex.clear()
        tvgIdPositionIndex.clear()
        tvgIdInternalIdIndex.clear()
        paginatedCache.clear()
        // evictAll is how an LruCache drops every entry; the other structures are plain maps
        // emptied with clear().
        epgCache.evictAll()
        timestampCache.clear()

        // Log de fin complet et détaillé
        Log.i(TAG, "clearAllCaches: Caches vidés - Groupe: '$oldGroup'->null, Chaînes: $oldChannelsSize->0, Index: $oldIndex->-1")
        Log.i(TAG, "clearAllCaches: ChannelId: '$oldChannelId'->null, GroupId: $oldGroupId->-1")
        Log.i(TAG, "clearAllCaches: Index: $oldTvgSize->0, Paginé: $oldPageSize->0, EPG: $oldEpgSize->0, Timestamps: $oldTsSize->0")
        Log.d(TAG, "=== clearAllCaches FINISHED ===")
    }

    /**
     * Switches the cache to a user and playlist. A different pair of ids clears everything and
     * then stores the new ids; the same pair leaves all cached data as it is. For example, going
     * from (1, 4) to (1, 5) changes the playlist, so the caches are cleared. Passing -1 for either
     * id stores it but leaves the session invalid.
     */
    @JvmStatic
    fun setActiveSession(userId: Long, playlistId: Long) {
        Log.d(TAG, "=== setActiveSession CALLED ===")
        Log.d(TAG, "setActiveSession: Paramètres reçus - userId=$userId, playlistId=$playlistId")
        Log.d(TAG, "setActiveSession: Session actuelle - currentUserId=$currentUserId, currentPlaylistId=$currentPlaylistId")

        // On vérifie si l'ID de la nouvelle session est différent de celui de l'ancienne session.
        if (currentUserId != userId || currentPlaylistId != playlistId) {
            Log.w(TAG, "setActiveSession: CHANGEMENT DE SESSION détecté!")
            Log.w(TAG, "setActiveSession: Ancienne session ($currentUserId, $currentPlaylistId) -> Nouvelle session ($userId, $playlistId)")

            // AVANT de changer d'ID, on s'assure de tout nettoyer.
            clearAllCaches()

            // On met à jour les IDs de la session.
            currentUserId = userId
            // The ids are stored only after clearAllCaches, so the cleared state belongs to the
            // new session from the start.
            currentPlaylistId = playlistId

            Log.i(TAG, "setActiveSession: Session mise à jour et caches vidés pour utilisateur $userId, playlist $playlistId")
        } else {
            // Même session : on ne vide PAS le cache.
            Log.d(TAG, "setActiveSession: Session inchangée, pas de vidage de cache nécessaire")
        }

        Log.d(TAG, "=== setActiveSession FINISHED ===")
    }

    /**
     * Replaces the channel list; it is ignored when the session is invalid. The selection is
     * repaired in this order: keep the channel whose id equals lastSelectedChannelId, at its new
     * index; otherwise keep currentChannelIndex if it is still in range and adopt that channel's
     * id; otherwise select index 0. An empty list sets the index to -1 and clears the channel id.
     */
    fun setChannels(channelList: List<ChaineTVEntity>) {
        Log.d(TAG, "=== setChannels CALLED ===")
        Log.d(TAG, "setChannels: Paramètre reçu - ${channelList.size} chaînes")

        if (!isSessionValid()) {
            Log.e(TAG, "setChannels: Session invalide, opération IGNORÉE")
            return
        }

        // Les chaînes masquées sont exclues
        val visibleChannels = channelList.filter { !it.hidden }
        // Hidden channels are dropped first, so indexes, maps and pages all refer to positions in
        // the filtered list.
        if (visibleChannels.size != channelList.size) {
            Log.d(TAG, "setChannels: ${channelList.size - visibleChannels.size} chaînes filtrées car masquées")
        }

        if (visibleChannels.isNotEmpty()) {
            Log.d(TAG, "setChannels: Première chaîne - ID=${visibleChannels[0].channelId}, nom='${visibleChannels[0].name}', tvgId='${visibleChannels[0].tvgId}'")
            if (visibleChannels.size > 1) {
                Log.d(TAG, "setChannels: Dernière chaîne - ID=${visibleChannels.last().channelId}, nom='${visibleChannels.last().name}', tvgId='${visibleChannels.last().tvgId}'")
            }
        }

        Log.i(TAG, "setChannels: Mise à jour avec ${visibleChannels.size} chaînes visibles pour session ($currentUserId, $currentPlaylistId), groupe '$currentGroup'")
        channels = visibleChannels

        if (visibleChannels.isEmpty()) {
            currentChannelIndex = -1
            Log.d(TAG, "setChannels: Liste vide, réinitialisation de l'index à -1")
            currentChannelIndexLiveData.value = -1
            Log.d(TAG, "setChannels: Liste vide, effacement de lastSelectedChannelId")
            // Going through the setter also updates its LiveData; with a null id the setter leaves
            // the index alone.
            setLastSelectedChannelId(null)
        } else {
            val selectedId = lastSelectedChannelId
            val selectedIndex = if (selectedId != null) {
                // channelId is compared as a string because lastSelectedChannelId is stored as a
                // String.
                visibleChannels.indexOfFirst { it.channelId.toString() == selectedId }
            } else {
                -1
            }

            if (selectedIndex >= 0) {
                Log.d(TAG, "setChannels: Chaîne sélectionnée '$selectedId' retrouvée à l'index $selectedIndex, conservation du focus utilisateur.")
                // The field and its LiveData are written directly, not through
                // setCurrentChannelIndex, so refreshing the list never changes
                // lastSelectedGroupId.
                if (currentChannelIndex != selectedIndex) {
                    currentChannelIndex = selectedIndex
                    currentChannelIndexLiveData.value = selectedIndex
                }
                if (selectedId != null) {
                    lastSelectedChannelIdLiveData.value = selectedId
                }
            } else {
                val index = currentChannelIndex
                if (index >= 0 && index < visibleChannels.size) {
                    Log.d(TAG, "setChannels: Index $index reste valide, conservation du focus courant.")
                    // Example: the selected id is not in a new list of 10 channels and the index
                    // is 3. Index 3 stays, and the channel now at position 3 becomes the selected
                    // id without a call to setLastSelectedChannelId.
                    val channelId = visibleChannels[currentChannelIndex].channelId.toString()
                    if (lastSelectedChannelId != channelId) {
                        lastSelectedChannelId = channelId
                    }
                    lastSelectedChannelIdLiveData.value = channelId
                } else {
                    // Reached when the index is -1 or past the end, for example 12 with 10
                    // channels; the first channel becomes the selection.
                    Log.w(TAG, "setChannels: Index $index invalide pour liste de ${visibleChannels.size} éléments, recentrage sur la première chaîne.")
                    currentChannelIndex = 0
                    currentChannelIndexLiveData.value = 0
                    val channelId = visibleChannels[0].channelId.toString()
                    if (lastSelectedChannelId != channelId) {
                        lastSelectedChannelId = channelId
                    }
                    lastSelectedChannelIdLiveData.value = channelId
                }
            }
        }

        // The list is published after the index and id, so an observer reacting to it already
        // finds them matching the new list.
        channelsLiveData.value = visibleChannels

        Log.d(TAG, "setChannels: Reconstruction des index...")
        // The three maps are cleared and refilled together, so they always describe the same
        // channels. When several channels share a tvgId, only the last one is kept, because later
        // positions overwrite earlier entries.
        tvgIdIndex.clear()
        tvgIdPositionIndex.clear()
        tvgIdInternalIdIndex.clear()
        visibleChannels.forEachIndexed { position, channel ->
            val tvgId = channel.tvgId
            // Channels with a null or blank tvgId are logged and left out of the maps. They remain
            // in channels and can still be found with getChannelByInternalId.
            if (tvgId != null) {
                if (tvgId.isNotBlank()) {
                    tvgIdIndex[tvgId] = channel
                    tvgIdPositionIndex[tvgId] = position
                    tvgIdInternalIdIndex[tvgId] = channel.channelId
                    Log.v(TAG, "setChannels: Index ajouté - tvgId='$tvgId' -> position=$position, internalId=${channel.channelId}")
                } else {
                    Log.w(TAG, "setChannels: Chaîne ${channel.name} (ID ${channel.channelId}) a un tvgId vide")
                }
            } else {
                Log.w(TAG, "setChannels: Chaîne ${channel.name} (ID ${channel.channelId}) a un tvgId null")
            }
        }
        Log.i(TAG, "setChannels: Index reconstruits avec ${tvgIdIndex.size} entrées")

        // Découpage en pages de PAGE_SIZE chaînes pour le groupe courant
        val group = currentGroup
        // Without a current group, no pages are stored.
        if (group != null) {
            val cacheKey = generateCacheKey(group)
            Log.d(TAG, "setChannels: Mise à jour du cache paginé pour clé '$cacheKey'")
            // The page list for the key is reused and cleared, so pages from an earlier call for
            // the same group and session do not remain; an empty list leaves zero pages.
            paginatedCache.computeIfAbsent(cacheKey) { mutableListOf() }
            // Ceiling division: 40 channels give (40 + 19) / 20 = 2 pages, and 41 give 3.
            val pageCount = (visibleChannels.size + PAGE_SIZE - 1) / PAGE_SIZE
            val pages = paginatedCache[cacheKey]!!
            pages.clear()
            for (page in 0 until pageCount) {
                val start = page * PAGE_SIZE
                val end = minOf(start + PAGE_SIZE, visibleChannels.size)
                if (start < visibleChannels.size) {
                    // subList pages are views into visibleChannels, the same list now stored in
                    // channels.
                    pages.add(visibleChannels.subList(start, end))
                }
            }
            Log.i(TAG, "setChannels: Cache paginé mis à jour pour '$group' avec ${pages.size} pages (session $currentUserId, $currentPlaylistId)")
        }

        Log.d(TAG, "=== setChannels FINISHED ===")
    }

    /**
     * Sets the group whose channels are shown; it is ignored without a valid session. While
     * favoritesMode is on or the stored group id is -999, the argument is ignored and the group is
     * forced to the fixed key "groupId:-999". Otherwise a new group is stored and published, then
     * the channel list is emptied, which resets the index and selected channel id. Passing the
     * same group does nothing.
     */
    fun setCurrentGroup(group: String?) {
        Log.d(TAG, "=== setCurrentGroup CALLED ===")
        Log.d(TAG, "setCurrentGroup: Paramètre reçu - group='$group'")
        Log.d(TAG, "setCurrentGroup: Groupe actuel - currentGroup='$currentGroup'")

        if (!isSessionValid()) {
            Log.e(TAG, "setCurrentGroup: Session invalide, opération IGNORÉE")
            return
        }

        if (favoritesMode || lastSelectedGroupId == -999L) {
            // En mode favoris, on impose la clé canonique stable
            val stableFav = "groupId:-999"
            // Writing only on a change keeps groupLiveData observers from being notified again
            // with the same value.
            if (currentGroup != stableFav) {
                currentGroup = stableFav
                groupLiveData.value = stableFav
                Log.i(TAG, "setCurrentGroup: Forcer clé de groupe FAVORIS stable -> '$stableFav'")
            } else {
                Log.d(TAG, "setCurrentGroup: Déjà en clé FAVORIS stable, aucune action")
            }
            Log.d(TAG, "=== setCurrentGroup FINISHED ===")
            return
        }

        // The comparison includes null: going from "News" to null counts as a change and clears
        // the list.
        if (currentGroup != group) {
            Log.i(TAG, "setCurrentGroup: CHANGEMENT DE GROUPE détecté!")
            Log.i(TAG, "setCurrentGroup: Ancien groupe '$currentGroup' -> Nouveau groupe '$group' pour session ($currentUserId, $currentPlaylistId)")

            currentGroup = group
            groupLiveData.value = group

            // Changer de groupe signifie vider l'ancienne liste et l'index
            setChannels(emptyList()) // Cela réinitialisera aussi l'index et l'ID de chaîne sélectionnée
        } else {
            Log.d(TAG, "setCurrentGroup: Groupe inchangé ('$group'), aucune action")
        }

        Log.d(TAG, "=== setCurrentGroup FINISHED ===")
    }

    // Définir l'ID du dernier groupe sélectionné
    fun setLastSelectedGroupId(groupId: Long?) {
        // A null argument is stored as -1, the marker getLastSelectedGroupId turns back into null,
        // so null and -1 have the same effect. This value has no LiveData; it is read only through
        // the getter and the -999 checks.
        Log.d(TAG, "=== setLastSelectedGroupId CALLED ===")
        Log.d(TAG, "setLastSelectedGroupId: Paramètre reçu - groupId=$groupId")
        Log.d(TAG, "setLastSelectedGroupId: GroupId actuel - lastSelectedGroupId=$lastSelectedGroupId")

        if (!isSessionValid()) {
            Log.e(TAG, "setLastSelectedGroupId: Session invalide, opération IGNORÉE")
            return
        }

        // 1. On détermine la valeur finale à stocker.
        // L'opérateur Elvis (?:) : si 'groupId' est null, on utilise -1L, sinon on utilise l'id du groupe.
        val valueToStore = groupId ?: -1L

        // 2. On compare cette valeur avec la valeur actuelle.
        if (lastSelectedGroupId != valueToStore) {
            val oldId = lastSelectedGroupId
            // 3. On stocke la nouvelle valeur.
            lastSelectedGroupId = valueToStore
            Log.i(TAG, "setLastSelectedGroupId: GroupId mis à jour de $oldId vers $valueToStore (session $currentUserId, $currentPlaylistId)")
        } else {
            Log.d(TAG, "setLastSelectedGroupId: GroupId inchangé ($valueToStore), aucune action")
        }

        Log.d(TAG, "=== setLastSelectedGroupId FINISHED ===")
    }

    // Définir l'ID de la dernière chaîne sélectionnée
    fun setLastSelectedChannelId(channelId: String?) {
        // The id and its LiveData are updated only when the id changes. A non-null id found in
        // channels at a different index then moves the index there through setCurrentChannelIndex.
        // An id missing from the list is still stored, with a warning, and the index stays as it
        // was.
        Log.d(TAG, "=== setLastSelectedChannelId CALLED ===")
        Log.d(TAG, "setLastSelectedChannelId: Paramètre reçu - channelId='$channelId'")
        Log.d(TAG, "setLastSelectedChannelId: ID actuel - lastSelectedChannelId='$lastSelectedChannelId'")

        if (!isSessionValid()) {
            Log.e(TAG, "setLastSelectedChannelId: Session invalide, opération IGNORÉE")
            return
        }

        if (lastSelectedChannelId != channelId) {
            val oldId = lastSelectedChannelId
            // The id is stored before setCurrentChannelIndex is called. That method calls back
            // here with the same id, which then takes the unchanged-id branch and ends the mutual
            // calls.
            lastSelectedChannelId = channelId
            lastSelectedChannelIdLiveData.value = channelId
            Log.i(TAG, "setLastSelectedChannelId: ID mis à jour de '$oldId' vers '$channelId'")

            // Si l'ID de la chaîne change, il faut aussi mettre à jour l'index
            if (channelId != null) {
                val newIndex = channels.indexOfFirst { it.channelId.toString() == channelId }
                if (newIndex != -1 && currentChannelIndex != newIndex) {
                    Log.d(TAG, "setLastSelectedChannelId: Chaîne trouvée à l'index $newIndex, mise à jour de l'index")
                    setCurrentChannelIndex(newIndex)
                } else if (newIndex == -1) {
                    Log.w(TAG, "setLastSelectedChannelId: Chaîne avec ID '$channelId' NON trouvée dans la liste actuelle")
                }
            }
        } else {
            Log.d(TAG, "setLastSelectedChannelId: ID inchangé ('$channelId'), aucune action")
        }

        Log.d(TAG, "=== setLastSelectedChannelId FINISHED ===")
    }

    /**
     * Selects the channel at index and publishes the index, the channel id and the group id: -999
     * in favorites mode, otherwise the channel's playlistId. -1 is accepted only when the list is
     * empty, where it clears the index, channel id and group id. Any other out-of-range value,
     * such as 2 with an empty list, is logged and ignored.
     */
    fun setCurrentChannelIndex(index: Int) {
        Log.d(TAG, "=== setCurrentChannelIndex CALLED ===")
        Log.d(TAG, "setCurrentChannelIndex: Paramètre reçu - index=$index")
        Log.d(TAG, "setCurrentChannelIndex: Index actuel - currentChannelIndex=$currentChannelIndex")
        Log.d(TAG, "setCurrentChannelIndex: Taille de la liste - ${channels.size}")

        if (!isSessionValid()) {
            Log.e(TAG, "setCurrentChannelIndex: Session invalide, opération IGNORÉE")
            return
        }

        if (index >= 0 && index < channels.size) {
            val oldIndex = currentChannelIndex
            if (oldIndex != index) {
                // The index is stored before setLastSelectedChannelId runs, so that method finds
                // newIndex equal to currentChannelIndex and does not call back here.
                currentChannelIndex = index
                currentChannelIndexLiveData.value = index
                val selectedChannel = channels[index]
                Log.i(TAG, "setCurrentChannelIndex: Index mis à jour de $oldIndex vers $index")
                Log.i(TAG, "setCurrentChannelIndex: Chaîne sélectionnée - ID=${selectedChannel.channelId}, nom='${selectedChannel.name}', tvgId='${selectedChannel.tvgId}'")
                setLastSelectedChannelId(selectedChannel.channelId.toString())

                // En mode favoris, on mémorise le groupe des favoris (-999L)
                if (favoritesMode) {
                    try {
                        setLastSelectedGroupId(-999L)
                    } catch (e: Exception) { /* ignore */ }
                } else {
                    setLastSelectedGroupId(selectedChannel.playlistId)
                }
            } else {
                Log.d(TAG, "setCurrentChannelIndex: Index inchangé ($index), aucune action")
            }
        } else if (index == -1 && channels.isEmpty()) {
            val oldIndex = currentChannelIndex
            if (oldIndex != -1) {
                currentChannelIndex = -1
                currentChannelIndexLiveData.value = -1
                setLastSelectedChannelId(null)
                setLastSelectedGroupId(null)
                Log.i(TAG, "setCurrentChannelIndex: Index mis à jour de $oldIndex vers -1 (liste vide)")
            } else {
                Log.d(TAG, "setCurrentChannelIndex: Index déjà à -1 pour liste vide")
            }
        } else {
            Log.e(TAG, "setCurrentChannelIndex: Index INVALIDE $index pour liste de taille ${channels.size}")
        }

        Log.d(TAG, "=== setCurrentChannelIndex FINISHED ===")
    }

    // ===== GETTERS GLOBAUX =====

    fun getChannels(): List<ChaineTVEntity> {
        // Returns the stored list itself, holding only visible channels. There is no session
        // check, so after clear it returns the empty list.
        Log.v(TAG, "getChannels: Retour de ${channels.size} chaînes")
        return channels
    }
    /**
     * Unlike getLastSelectedGroupId, this getter has no session check.
     */
    @JvmStatic
    fun getLastSelectedChannelId(): String? {
        Log.v(TAG, "getLastSelectedChannelId: Retour de '$lastSelectedChannelId'")
        return lastSelectedChannelId
    }

    /**
     * Returns null for an invalid session or for the -1 "none" marker; -999 from favorites mode is
     * returned as it is.
     */
    fun getLastSelectedGroupId(): Long? {
        if (!isSessionValid()) {
            Log.w(TAG, "getLastSelectedGroupId: Session invalide, retour null")
            return null
        }
        // On retourne null si la valeur est -1, sinon on retourne la valeur.
        val finalValue = if (lastSelectedGroupId == -1L) null else lastSelectedGroupId
        Log.v(TAG, "getLastSelectedGroupId: Retour de $finalValue (valeur interne: $lastSelectedGroupId)")
        return finalValue
    }

    // ===== VALIDATION ET UTILITAIRES =====

    fun isSessionValid(): Boolean {
        // Both ids must differ from -1, so (5, -1) is invalid; no other id value is rejected.
        val valid = currentUserId != -1L && currentPlaylistId != -1L
        if (!valid) {
            Log.w(TAG, "isSessionValid: Session INVALIDE - currentUserId=$currentUserId, currentPlaylistId=$currentPlaylistId")
        }
        return valid
    }

    /**
     * Combines the session ids and the group: user 3, playlist 7 and group "News" give "3_7_News",
     * so the same group name in another session maps to a different page list.
     */
    private fun generateCacheKey(group: String?): String {
        val finalKey = "${currentUserId}_${currentPlaylistId}_${group}"
        Log.v(TAG, "generateCacheKey: '$group' -> '$finalKey'")
        return finalKey
    }

    // ===== RECHERCHE =====
    fun getChannelByTvgId(tvgId: String?): ChaineTVEntity? {
        // Looks up the map rebuilt by setChannels, so only non-blank tvgIds of the current list
        // are found, and for a duplicated tvgId the last channel wins.
        if (!isSessionValid()) {
            Log.w(TAG, "getChannelByTvgId: Session invalide -> null")
            return null
        }
        val result = if (tvgId != null) tvgIdIndex[tvgId] else null
        Log.v(TAG, "getChannelByTvgId: tvgId='$tvgId' -> ${result?.name ?: "null"}")
        return result
    }

    /**
     * Méthode pour récupérer une chaîne via son ID INTERNE
     */
    fun getChannelByInternalId(internalId: Int): ChaineTVEntity? {
        // Scans channels in order and returns the first channelId equal to internalId, or null
        // when none matches or the session is invalid.
        if (!isSessionValid()) {
            Log.w(TAG, "getChannelByInternalId: Session invalide -> null")
            return null
        }
        val result = channels.firstOrNull { it.channelId == internalId }
        Log.v(TAG, "getChannelByInternalId: internalId=$internalId -> ${result?.name ?: "null"}")
        return result
    }
}
