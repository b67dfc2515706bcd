package relay

import java.io.Serializable

/** Hands a group's result value on to its listener on the UI thread (androidx.activity.o_2 kind 20). */
class ResultRelay(@JvmField val listener: Listener) {
    fun interface Listener {
        fun onResult(groupId: Int, value: Serializable?)
    }
}
