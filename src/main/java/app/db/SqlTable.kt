/*
 * Gives every table a shared helper that logs the table's name and then runs its CREATE statement
 * on the given database.
 */
package app.db

import android.database.sqlite.SQLiteDatabase
import app.logging.Logger

/**
 * Base of the SDK's tables, each kept by one SdkDatabaseHelper database.
 */
abstract class SqlTable {
    companion object {
        fun createTable(name: String, db: SQLiteDatabase, sql: String) {
            Logger.i("SqlTable", "Creating table $name")
            db.execSQL(sql)
        }
    }
}
