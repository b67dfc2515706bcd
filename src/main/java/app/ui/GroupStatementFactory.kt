package app.ui

/** The group statements of GroupDaoImpl kinds 27 to 29 are GroupSqlStatement's. */
typealias GroupStatementFactory = app.groups.dao.GroupSqlStatement
