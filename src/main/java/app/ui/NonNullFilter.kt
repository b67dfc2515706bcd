package app.ui

import com.albevo.wave_iptv.EPGEntity
import java.util.function.Predicate

/**
 * Stream filter ahead of distinct()/toMap(), which reject nulls: kind 2 keeps EPG rows that have a
 * channel key (the map key), every other kind keeps non-null values.
 */
class NonNullFilter(@JvmField val kind: Int) : Predicate<Any?> {
    override fun test(value: Any?): Boolean = when (kind) {
        2 -> value is EPGEntity && value.channelKey != null
        else -> value != null
    }
}
