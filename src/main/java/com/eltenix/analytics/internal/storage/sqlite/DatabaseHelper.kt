/*
 * Opens the SDK's SQLite database. SQLiteOpenHelper calls onCreate for a new file and onUpgrade
 * for an older one, and both run the same list of numbered updates.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The SDK's database, version 9. A new database gets createTables and then every update; an older one
 * gets the updates above its version, in order.
 */
internal class DatabaseHelper(
    context: Context,
    name: String = "eltenix_analytics.db"
) : SQLiteOpenHelper(context, name, null, VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        SQLiteContracts.createTables().forEach { db.execSQL(it) }
        // Passing 2 runs every update from 3 to 9 on the fresh tables.
        runUpdates(db, 2)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        runUpdates(db, oldVersion)
    }

    private fun runUpdates(db: SQLiteDatabase, oldVersion: Int) {
        // These are lambdas, so an update's statements are built only if that update is applied;
        // the one for 5 works on db itself and adds no statements.
        val updates: List<Pair<Int, () -> List<String>>> = listOf(
            3 to { SQLiteContracts.updateV3(db) },
            4 to { SQLiteContracts.updateV4() },
            5 to { SQLiteContracts.updateV5(db); emptyList() },
            6 to { SQLiteContracts.updateV6(db) },
            7 to { SQLiteContracts.updateV7() },
            8 to { SQLiteContracts.updateV8() },
            9 to { SQLiteContracts.updateV9(db) }
        )
        // filter keeps the list order, so an upgrade from 6 runs updates 7, 8 and 9 in that order.
        updates.filter { it.first > oldVersion }.forEach { (_, update) -> update().forEach { db.execSQL(it) } }
    }

    companion object {
        const val VERSION = 9
    }
}
