// The guide's hand-written continuation of buildTimeshiftUrl extends the standard library's
// ContinuationImpl, which Kotlin marks internal; the suppression lets it reach that class.
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "EXPOSED_SUPER_CLASS", "EXPOSED_PROPERTY_TYPE")

package app.ui

import com.albevo.wave_iptv.EpgFragment
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class EpgContinuation(
    val fragment: EpgFragment,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var channel: TimeshiftUtcPayload? = null
    var channelId: String? = null
    var label: Int = 0
    var result: Any? = null

    /**
     * Called on resume with the suspended call's result. It stores that result, sets the sign bit
     * of label, and re-enters buildTimeshiftUrl with this continuation.
     */
    override fun invokeSuspend(value : Result<Any?>): Any? {
        // ici, `result` est de type Any?
        result = value
        label = label or Integer.MIN_VALUE

        return fragment.buildTimeshiftUrl(null, null, this)
    }
}
