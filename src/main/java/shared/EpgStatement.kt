package shared

/** The EPG deletes of EpgRepositoryImpl are statements of SqlStatementProvider (kinds 9 to 11). */
typealias EpgStatement = app.ui.SqlStatementProvider
