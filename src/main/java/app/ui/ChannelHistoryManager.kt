package app.ui

import android.content.Context
import android.os.Looper
import android.util.Log

import app.playlist.PlaylistManager
import app.settings.EpgSettings

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.oscar.flix.R
import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.EPGEntity

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.function.Function
import java.util.stream.Collectors

class ChannelHistoryManager private constructor(context: Context) {
    private lateinit var historyList: MutableList<ChaineTVEntity>

    /**
     * appContext must be assigned before loadHistory runs, because loadHistory reads the companion
     * field rather than its parameter and would otherwise return an empty list.
     */
    init {
        // Toujours utiliser le contexte d'application
        appContext = context.applicationContext
        // Charger l'historique immédiatement
        this.historyList = loadHistory(context)
        
        // Nettoyer l'historique au démarrage en supprimant les entrées sans tvgId
        synchronized(this) {
            if (historyList.isNotEmpty()) {
                val originalSize = historyList.size
                val entries: List<ChaineTVEntity?> = historyList
                val cleaned = ArrayList<ChaineTVEntity>()
                for (entity in entries) {
                    // Gson can place null elements in the list despite the non-null element type,
                    // so nulls are filtered here along with entries lacking a tvgId.
                    if (entity != null && !entity.tvgId.isNullOrEmpty()) {
                        cleaned.add(entity)
                    } else {
                        Log.w(
                            "ChannelHistoryManager",
                            "Suppression entrée historique invalide: " +
                                if (entity != null) entity.name + " (tvgId manquant)" else "entrée null"
                        )
                    }
                }
                
                // Preferences are rewritten only when at least one entry was dropped.
                if (originalSize - cleaned.size > 0) {
                    historyList = cleaned
                    save()
                }
            }
        }
    }

    companion object {
        private var instance: ChannelHistoryManager? = null
        private var appContext: Context? = null

        @Synchronized
        fun getInstance(context: Context): ChannelHistoryManager {
            if (instance == null) {
                instance = ChannelHistoryManager(context)
            } else if (appContext == null) {
                appContext = context.applicationContext
            }
            return instance!!
        }

        /** The shared instance, created on first use (PremiumGateListener). */
        @JvmStatic
        fun getOrCreate(context: Context): ChannelHistoryManager = getInstance(context)

        @Synchronized
        fun getInstance(): ChannelHistoryManager {
            return instance ?: throw IllegalStateException(
                "ChannelHistoryManager n'a pas été initialisé. Appelez getInstance(Context) d'abord."
            )
        }
        
        /**
         * ✅ Récupère la valeur max_count depuis SharedPreferences (range 1-50)
         */
        fun getMaxHistoryCount(context: Context?): Int {
            return try {
                // A null context throws here and is caught below, which yields the default of 10.
                val prefs = context!!.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
                val maxCount = prefs.getInt("history_max_count", 10) // défaut: 10
                // Valider l'intervalle (1-50)
                when {
                    // Clamps out-of-range values, so 0 gives 1 and 80 gives 50.
                    maxCount < 1 -> 1
                    maxCount > 50 -> 50
                    else -> maxCount
                }
            } catch (e: Exception) {
                10 // défaut en cas d'erreur
            }
        }
    }

    private fun loadHistory(context: Context): MutableList<ChaineTVEntity> {
        if (appContext == null) {
            Log.e("ChannelHistoryManager", "Impossible de charger l'historique : contexte d'application null")
            return ArrayList()
        }

        val sharedPreferences =
            appContext!!.getSharedPreferences("channel_history_prefs", Context.MODE_PRIVATE)
        val historyJson = sharedPreferences.getString("channel_history", null)
        // A missing key means nothing was saved yet, so history starts empty.
        if (historyJson == null) {
            return ArrayList()
        }

        return try {
            val gson = Gson()
            val type = object : TypeToken<ArrayList<ChaineTVEntity?>?>() {
            }.type
            gson.fromJson(historyJson, type)
        } catch (e: Exception) {
            Log.e("ChannelHistoryManager", "Erreur lors du chargement de l'historique", e)
            ArrayList()
        }
    }

    private fun save() {
        if (appContext == null) {
            Log.e("ChannelHistoryManager", "Impossible de sauvegarder l'historique : contexte d'application null")
            return
        }

        val sharedPreferences =
            appContext!!.getSharedPreferences("channel_history_prefs", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        try {
            val gson = Gson()
            val json = gson.toJson(historyList)
            editor.putString("channel_history", json)
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply()
        } catch (e: Exception) {
            Log.e("ChannelHistoryManager", "Erreur lors de la sauvegarde de l'historique", e)
        }
    }

    /**
     * Supprime la chaîne de l'historique en comparant uniquement les channelId.
     */
    fun removeChannel(chaineTV: ChaineTVEntity?): Boolean {
        for (i in historyList.indices) {
            // Stops at the first match, so at most one entry is removed per call.
            if (historyList[i].channelId == chaineTV!!.channelId) {
                historyList.removeAt(i)
                return true
            }
        }
        return false
    }

    /**
     * Ajoute une chaîne à l'historique comme dernière consultée
     */
    @Synchronized
    fun addToHistory(tvChannel: ChaineTVEntity?) {
        if (tvChannel == null) {
            return 
        }

        // Supprimer les doublons
        removeChannel(tvChannel)

        // ✅ Vérifier si l'historique est désactivé dans les préférences
        val historyEnabled = appContext?.run {
            try {
                val prefs = getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
                prefs.getBoolean("history_disabled", false)
            } catch (e: Exception) {
                false // défaut
            }
        } ?: false
        
        // The flag read is history_disabled; when true, the channel is not added and nothing is
        // saved.
        if (historyEnabled) {
            Log.d("ChannelHistoryManager", "Historique désactivé par préférences - la chaîne ne sera pas ajoutée")
            return
        }

        // Ajouter au début de la liste
        historyList.add(0, tvChannel)

        // ✅ Utiliser la valeur max_count depuis les préférences
        val maxCount = getMaxHistoryCount(appContext)
        
        // Limiter la taille de l'historique
        while (historyList.size > maxCount) {
            // Trimming drops from the tail, where the oldest entries sit, since new channels go to
            // index 0.
            historyList.removeAt(historyList.size - 1)
        }

        // Sauvegarder
        save()
    }

    /**
     * Récupère la liste des chaînes récemment consultées
     * @return une liste des dernières chaînes consultées
     */
    @Synchronized
    /** The history with the programme airing now on each channel, as the player's panel shows it. */
    fun getChannelHistory(context: Context): ArrayList<ChannelHistoryItem> = updateCurrentPrograms(context)

    fun getRecentChannels(): ArrayList<ChaineTVEntity> {
        // ✅ Utiliser la même limite que dans addToHistory
        val maxCount = getMaxHistoryCount(appContext)
        // The list can be longer than the limit if max_count was lowered after the last add; with
        // 12 entries and a limit of 10, the first 10 are returned.
        val limit = Math.min(historyList.size, maxCount)
        return ArrayList(historyList.subList(0, limit))
    }

    /**
     * Crée les éléments d'historique avec les programmes EPG en cours (synchrone)
     * La tâche doit être exécutée en arrière-plan par l'appelant
     * 
     * @param context Le contexte
     * @return la liste des éléments d'historique avec leur programme en cours
     */
    fun updateCurrentPrograms(context: Context): ArrayList<ChannelHistoryItem> {
        // Vérifier qu'on n'est pas dans le thread principal
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // This method queries the database, so it is rejected on the main thread.
            throw IllegalStateException("Cette méthode ne doit pas être appelée depuis le thread principal")
        }
        
        // Accès synchronisé à la liste pour éviter les ConcurrentModificationException
        val historyCopy: List<ChaineTVEntity>
        // Only the copy is made under the lock; the database query runs without holding it, so
        // addToHistory is not blocked meanwhile.
        synchronized(this@ChannelHistoryManager) {
            historyCopy = ArrayList(historyList)
        }
        
        val updatedItems = ArrayList<ChannelHistoryItem>()
        if (historyCopy.isEmpty()) {
            return updatedItems
        }
        
        try {
            val database = AppDatabase.getInstance(context)
            
            // Récupérer tous les tvgId des chaînes dans l'historique (copie thread-safe)
            val tvgIds = historyCopy
                .mapNotNull { it.tvgId }
                .filter { !it.isEmpty() }
                
            // With no usable tvgId, items carry the channel only and no title is set.
            if (tvgIds.isEmpty()) {
                for (channel in historyCopy) {
                    updatedItems.add(ChannelHistoryItem(channel))
                }
                return updatedItems
            }
            
            // Formatter de date thread-safe
            val sdf: DateFormat = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply {
                // Formatting in UTC gives 14 digits followed by " +0000", so the parsed start and
                // stop times below are read on the same clock.
                timeZone = TimeZone.getTimeZone("UTC")
            }
            
            // Obtenir l'heure actuelle ajustée avec la durée d'avance des programmes EPG
            val bufferMs = EpgSettings.getOffsetMinutes(context) * 60_000L // Convertir minutes en ms
            // The EPG offset moves the query time earlier; with an offset of 5 minutes, 300000 ms
            // are subtracted from the current time.
            val adjustedTime = System.currentTimeMillis() - bufferMs
            val currentTimeStr = sdf.format(Date(adjustedTime))

            // Récupérer la playlist active
            val playlistId = PlaylistManager.getInstance(context).getActivePlaylistId()
            // -1 means no active playlist; an empty list is returned even when the history has
            // entries.
            if (playlistId == -1L) {
                Log.e("ChannelHistoryManager", "Erreur : PlaylistID invalide dans updateCurrentPrograms")
                return updatedItems
            }
            
            // The query time is compared with stored EPG strings, so it is formatted the same way.
            // In the map built below, EPG channelId is the key and is later looked up with the
            // channel's tvgId. When several programmes share a channelId, the merge function keeps
            // the first in result order; without it, toMap would throw IllegalStateException on
            // the duplicate key.
            val epgEntities = database.epgDao().findCurrentPrograms(playlistId, ArrayList(tvgIds), currentTimeStr)
            
            // Créer une Map pour accéder facilement aux programmes par tvgId
            val epgMap = epgEntities.stream()
                .collect(
                    Collectors.toMap(
                        { epg: EPGEntity -> epg.channelKey }, 
                        Function.identity(), 
                        ({ entity1: EPGEntity?, entity2: EPGEntity? -> entity1 })
                    )
                )
            
            // Mettre à jour les informations de programme pour chaque chaîne (mais ne pas modifier la liste originale)
            for (channel in historyCopy) {
                val item = ChannelHistoryItem(channel)
                val tvgId = channel.tvgId
                
                if (tvgId != null && !tvgId.isEmpty()) {
                    val epg = epgMap[tvgId]
                    if (epg != null) {
                        // Mapper les données EPG dans le ChannelHistoryItem
                        try {
                            val startDate = sdf.parse(epg.startTime)
                            val endDate = sdf.parse(epg.stopTime)
                            // Fields are filled only when both dates parse; otherwise the item
                            // keeps no programme data.
                            if (startDate != null && endDate != null) {
                                item.title = epg.title
                                item.startTime = startDate.time
                                item.endTime = endDate.time
                                item.progress = item.computeProgress(context)
                            }
                        } catch (e: Exception) {
                            Log.e("ChannelHistoryManager", "Erreur lors de la conversion des dates du programme", e)
                        }
                    } else {
                        // Aucune émission trouvée pour cette chaîne
                        item.title = context.getString(R.string.text_information_non_disponible)
                    }
                } else {
                    // Chaîne sans tvgId valide
                    item.title = context.getString(R.string.text_information_non_disponible)
                }
                
                updatedItems.add(item)
            }
            
        } catch (e: Exception) {
            // On failure, the items built so far are returned, which may be fewer than the history
            // holds.
            Log.e("ChannelHistoryManager", "Erreur createHistoryItemsWithPrograms", e)
        }
        return updatedItems
    }
}
