package sql

/** The group lock delete of DataHolder kind 12 is GroupSqlStatement kind 5. */
typealias AppSqlStatement = app.groups.dao.GroupSqlStatement
