/*
 * Binds UpdateService and mirrors its progress into a StateFlow that the screens collect.
 * connectService binds; the connection then registers serviceCallback with the service's listeners
 * and completes the deferred that awaitService waits on. disconnectService undoes each step.
 * Starting and stopping an update do not need the binding: each sends an intent to the service.
 */
package repository

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.albevo.wave_iptv.UpdateService
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import model.UpdateOptions
import model.UpdateState
import support.UpdateBinder
import update.ProgressListener

/**
 * The screens' access to UpdateService: binds it, follows its progress through a listener, and
 * starts or stops an update with the service's intents.
 */
class UpdateRepository(context: Context) {
    private val context: Context = context.applicationContext
    /**
     * Replaced after a disconnect so a later awaitService waits for the next connection instead of
     * returning at once.
     */
    private var connected = CompletableDeferred<Unit>()
    private val state = MutableStateFlow(UpdateState())

    @Volatile
    var updateService: UpdateService? = null
        private set

    @Volatile
    var isServiceBound = false
        private set

    @Volatile
    private var bindRequested = false

    /** Progress of the running update, as the service reports it. */
    val progress: StateFlow<UpdateState> = state

    val serviceCallback: ProgressListener = object : ProgressListener {
        override fun onProgress(percent: Int, message: String?) {
            // Each report keeps the last completion time, so completedAt survives a running
            // update.
            state.value = UpdateState(true, message ?: "", percent, state.value.completedAt)
        }

        override fun onComplete(message: String?, success: Boolean) {
            // A successful finish stamps the time and shows 100. A failed one shows 0 and keeps
            // the earlier time, for example 0 if no update ever succeeded.
            val completedAt = if (success) System.currentTimeMillis() else state.value.completedAt
            state.value = UpdateState(false, message ?: "", if (success) 100 else 0, completedAt)
        }
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A binder that is not an UpdateBinder is ignored, and awaitService keeps waiting.
            val service = (binder as? UpdateBinder)?.service ?: return
            updateService = service
            isServiceBound = true
            // The contains check stops a rebind from adding the callback twice, which would
            // deliver each report twice.
            if (!service.listeners.contains(serviceCallback)) service.listeners.add(serviceCallback)
            connected.complete(Unit)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            updateService = null
            isServiceBound = false
            connected = CompletableDeferred()
        }
    }

    fun connectService() {
        if (context.bindService(Intent(context, UpdateService::class.java), connection, Context.BIND_AUTO_CREATE)) {
            // Recorded only when binding started, so disconnectService does not unbind a
            // connection that was never registered, which unbindService rejects with
            // IllegalArgumentException.
            bindRequested = true
        }
    }

    suspend fun awaitService() {
        connected.await()
    }

    fun disconnectService() {
        updateService?.listeners?.remove(serviceCallback)
        if (bindRequested) context.unbindService(connection)
        bindRequested = false
        updateService = null
        isServiceBound = false
        // An unfinished deferred is kept so any caller already in awaitService still gets the next
        // connection.
        if (connected.isCompleted) connected = CompletableDeferred()
    }

    /** Asks the service for a manual update with these options. */
    suspend fun startUpdate(options: UpdateOptions): Result<Unit> = runCatching {
        // Any exception thrown while building or sending the intent becomes a failed Result rather
        // than propagating.
        val intent = Intent(context, UpdateService::class.java)
        intent.action = "com.albevo.wave_iptv.UPDATE_ACTION"
        intent.putExtra("update_films", options.includeFilms)
        intent.putExtra("update_series", options.includeSeries)
        intent.putExtra("update_channels", options.includeChannels)
        intent.putExtra("update_epg", options.includeEpg)
        intent.putExtra("keep_favorites", options.keepFavorites)
        context.startService(intent)
        Unit
    }

    suspend fun stopUpdate(): Result<Unit> = runCatching {
        val intent = Intent(context, UpdateService::class.java)
        intent.action = "com.albevo.wave_iptv.STOP_UPDATE"
        context.startService(intent)
        Unit
    }

    companion object {
        @JvmStatic
        fun currentMessage(service: UpdateService): String = service.currentStatus ?: ""

        @JvmStatic
        fun currentProgress(service: UpdateService): Int = service.currentProgress
    }
}
