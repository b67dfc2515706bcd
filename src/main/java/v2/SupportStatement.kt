package v2

/** The statement the shared statements of the hand-written DAOs hand out. */
typealias SupportStatement = androidx.sqlite.db.SupportSQLiteStatement
