package app.scheduling

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** The dispatcher for blocking I/O (Dispatchers.IO), under the name the minifier gave it. */
class IoDispatcher private constructor() {
    companion object {
        @JvmField
        val INSTANCE: CoroutineDispatcher = Dispatchers.IO
    }
}
