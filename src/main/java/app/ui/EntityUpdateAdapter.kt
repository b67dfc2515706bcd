package app.ui

/** The group lock update of DataHolder kind 12 (GroupRowAdapter kind 15). */
typealias EntityUpdateAdapter = GroupRowAdapter<com.albevo.wave_iptv.entity.GroupLockEntity>
