package app.ui

/** The group lock insert of DataHolder kind 12 (GroupInsertAdapter kind 13). */
typealias EntityInsertAdapter = GroupInsertAdapter<com.albevo.wave_iptv.entity.GroupLockEntity>
