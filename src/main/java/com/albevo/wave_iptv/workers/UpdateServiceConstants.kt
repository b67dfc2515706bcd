package com.albevo.wave_iptv.workers

/**
 * Scopes of the automatic update work: the content bundle (films, series, channels) or the EPG.
 */
object UpdateServiceConstants {
    const val SCOPE_CONTENT = "content"
    const val SCOPE_EPG = "epg"
}
