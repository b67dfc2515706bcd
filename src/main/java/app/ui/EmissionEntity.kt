package app.ui

/** A programme row of the imported EPG under the name the guide cache gives it. */
typealias EmissionEntity = com.albevo.wave_iptv.EPGEntity
