package shared

/** The programme insert of EpgRepositoryImpl (GroupInsertAdapter kind 1). */
typealias InsertAdapter = app.ui.GroupInsertAdapter<com.albevo.wave_iptv.EPGEntity>
