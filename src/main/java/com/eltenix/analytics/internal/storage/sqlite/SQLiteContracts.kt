/*
 * Defines the SQLite schema for the analytics store as DDL strings, plus the steps that bring an
 * older database up to date. createTables gives the base statements for a new database, and
 * updateV3 through updateV9 each handle one later schema step. Most steps return lists of
 * statements instead of running them. updateV5 is the exception: it executes its rebuild directly
 * on the database it is given. Every CREATE uses IF NOT EXISTS, and updateV3, updateV6 and
 * updateV9 first check the live columns, so running any step again leaves existing tables
 * unchanged.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.database.sqlite.SQLiteDatabase
import android.provider.BaseColumns

/**
 * Every table uses _id as its integer primary key, which matches the BaseColumns._ID name Android
 * expects for row ids.
 */
object SQLiteContracts : BaseColumns {
    /**
     * Only one row can exist per applicationKey because of the UNIQUE constraint. Inserts can
     * leave out configuration and isMigrated, which then take '{}' and 0.
     */
    private const val createTableProjects =
        "CREATE TABLE IF NOT EXISTS projects (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                "applicationKey TEXT NOT NULL UNIQUE,\n" +
                "activeUserId INTEGER,\n" +
                "trackingAvailable INTEGER,\n" +
                "applicationBundle TEXT,\n" +
                "applicationVersion TEXT,\n" +
                "applicationBuildVersion TEXT,\n" +
                "configuration TEXT DEFAULT '{}' NOT NULL,\n" +
                "isReferralSent TEXT,\n" +
                "savedTime INTEGER,\n" +
                "categoriesVersion INTEGER,\n" +
                "isMigrated INTEGER DEFAULT 0 NOT NULL\n" +
                ");"

    /**
     * This is a function so that one column list can create both users here and usersTemp in
     * updateV5. updateV5 copies rows with SELECT *, which matches columns by position, so this
     * column order must always match the live users table. The foreign key constraint name stays
     * the same whatever tableName is.
     */
    private fun createUserTable(tableName: String) =
        "CREATE TABLE IF NOT EXISTS $tableName " +
                "(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                "projectId INTEGER NOT NULL CONSTRAINT users_projects_id_fk REFERENCES projects (_id),\n" +
                "level INTEGER DEFAULT 1 NOT NULL,\n" +
                "sessionId INTEGER,\n" +
                "userId TEXT,\n" +
                "previousUserId TEXT,\n" +
                "lastForegroundTime INTEGER,\n" +
                "lastBackgroundTime INTEGER,\n" +
                "isDefaultUser INTEGER,\n" +
                "isResourceAggregationEnable INTEGER \n" +
                ");"

    /**
     * The userId column is nullable, so an event row may have no user attached.
     */
    private const val createTableEvents = "CREATE TABLE IF NOT EXISTS events (" +
            "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
            "userId INTEGER CONSTRAINT events_users_id_fk REFERENCES users(_id),\n" +
            "code TEXT,\n" +
            "eventJson TEXT\n" +
            ");"

    private const val createTableReports = "CREATE TABLE IF NOT EXISTS reports (" +
            "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
            "userId INTEGER CONSTRAINT reports_users_id_fk REFERENCES users(_id),\n" +
            "packagesJson TEXT,\n" +
            "uuid TEXT DEFAULT '{}' NOT NULL\n" +
            ");"

    /**
     * Resource rows require type and amount. The accrual table below adds a source and a required
     * timestamp.
     */
    private const val createTableLevelResources =
        "CREATE TABLE IF NOT EXISTS levelResource (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                "userId INTEGER CONSTRAINT levelResource_users_id_fk REFERENCES users(_id),\n" +
                "type INTEGER NOT NULL,\n" +
                "name TEXT,\n" +
                "amount INTEGER NOT NULL\n" +
                ");"

    private const val createTableCurrencyAccrualResources =
        "CREATE TABLE IF NOT EXISTS currencyAccrualResources (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                "userId INTEGER CONSTRAINT currencyAccrualResources_users_id_fk REFERENCES users(_id),\n" +
                "type INTEGER NOT NULL,\n" +
                "name TEXT,\n" +
                "amount INTEGER NOT NULL,\n" +
                "source TEXT,\n" +
                "timestamp INTEGER NOT NULL\n" +
                ");"

    /**
     * Each row belongs to a project. updateV3 adds eltenixIdTimestamp to this table and updateV6
     * adds isValid.
     */
    private const val createTableDeviceIdentifiers =
        "CREATE TABLE IF NOT EXISTS deviceIdentifiers (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                "projectId INTEGER NOT NULL CONSTRAINT identifiers_projects_id_fk REFERENCES projects (_id),\n" +
                "deviceIdentifier TEXT,\n" +
                "previousDeviceIdentifier TEXT,\n" +
                "eltenixId INTEGER,\n" +
                "crossPlatformEltenixId INTEGER,\n" +
                "uuid TEXT\n" +
                ");"

    /**
     * This table has no foreign key and does not depend on any other table.
     */
    private const val createElteNixUuidEntry =
        "CREATE TABLE IF NOT EXISTS elteNixUuid (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                "uuid TEXT\n" +
                ");"


    /**
     * orderId has no UNIQUE constraint, so the schema does not stop the same order from being
     * recorded twice.
     */
    private const val createTablePaymentMarks =
        "CREATE TABLE IF NOT EXISTS paymentMarks (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                "projectId INTEGER CONSTRAINT realPaymentMarks_projects_id_fk REFERENCES projects(_id),\n" +
                "orderId TEXT\n" +
                ");"

    private const val createTableTutorialMarks =
        "CREATE TABLE IF NOT EXISTS tutorialMarkEntry (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                "userId INTEGER CONSTRAINT tutorialMarkEntry_users_id_fk REFERENCES users(_id),\n" +
                "step INTEGER\n" +
                ");"

    /**
     * A new card starts with an empty JSON array, and its updated and cleared flags both default
     * to 0.
     */
    private const val createPeopleCardEntry =
        "CREATE TABLE IF NOT EXISTS peopleCards (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                "userId INTEGER CONSTRAINT peopleCardEntry_users_id_fk REFERENCES  users(_id),\n" +
                "json TEXT DEFAULT '[]',\n" +
                "updated INTEGER DEFAULT 0 NOT NULL,\n" +
                "cleared INTEGER DEFAULT 0 NOT NULL,\n" +
                "changedKeys TEXT\n" +
                ");"

    private const val createTableMessagingCategory =
        "CREATE TABLE IF NOT EXISTS messagingCategory (\n" +
                "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                "identifier TEXT,\n" +
                "buttons TEXT" +
                ");"

    private const val createSdkToolsTable = "CREATE TABLE IF NOT EXISTS sdkTools (\n" +
            "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
            "metadata TEXT DEFAULT '[]'" +
            ");"

    /**
     * alreadySendRestoreEvent defaults to 0, so a new subscription row starts with the flag unset.
     */
    private const val createSubscriptionTable = "CREATE TABLE IF NOT EXISTS subscriptions (\n" +
            "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
            "projectId INTEGER NOT NULL CONSTRAINT identifiers_projects_id_fk REFERENCES projects (_id),\n" +
            "alreadySendRestoreEvent INTEGER DEFAULT 0 NOT NULL \n" +
            ");"


    private const val createTableAbTestsProject =
        "CREATE TABLE IF NOT EXISTS abTestProject (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                "projectId INTEGER NOT NULL CONSTRAINT abTests_id_fk REFERENCES projects (_id),\n" +
                "version INTEGER NOT NULL,\n" +
                "userProperties TEXT\n" +
                ");"

    /**
     * isTesting defaults to 0. The timestamps and the parameters and conditions text are all
     * nullable.
     */
    private const val createTableAbTestExperiments =
        "CREATE TABLE IF NOT EXISTS abTestExperiments (\n" +
                "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                "projectId INTEGER NOT NULL CONSTRAINT abtest_experiments_state_id_fk REFERENCES projects (_id),\n" +
                "experimentId INTEGER,\n" +
                "creationDate INTEGER, \n" +
                "updateDate INTEGER, \n" +
                "completionDate INTEGER, \n" +
                "isTesting INTEGER DEFAULT 0 NOT NULL, \n" +
                "parameters TEXT, \n" +
                "conditions TEXT \n" +
                ");"

    /**
     * Rows point both to a user and to a row of abTestExperiments, so that table must exist before
     * this one is created.
     */
    private const val createTableAbTestExperimentsState =
        "CREATE TABLE IF NOT EXISTS abTestExperimentsState (\n" +
                "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                "userId INTEGER CONSTRAINT experimentsStateEntry_users_id_fk REFERENCES users(_id) ,\n" +
                "experimentId INTEGER CONSTRAINT experimentsStateEntry_exp_id_fk REFERENCES abTestExperiments(_id) ,\n" +
                "runAbility TEXT, \n" +
                "involvement TEXT \n" +
                ");"

    private const val createTableAutoPurchasesMarks =
        "CREATE TABLE IF NOT EXISTS autoPurchasesMarks (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                "projectId INTEGER CONSTRAINT autoPurchasesMarks_projects_id_fk REFERENCES projects(_id),\n" +
                "orderId TEXT\n" +
                ");"

    /**
     * Rows reference both projects and users, and remoteVersion starts at 0. updateV9 adds the
     * isInvalidated column.
     */
    private const val createTableRemoteConfigParameters = "CREATE TABLE IF NOT EXISTS remoteConfigParameters (\n" +
            "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
            "projectId INTEGER NOT NULL CONSTRAINT remoteConfigParameters_projects_id_fk REFERENCES projects (_id),\n" +
            "userId INTEGER CONSTRAINT RemoteConfigParameters_users_id_fk REFERENCES users(_id) ,\n" +
            "remoteVersion INTEGER DEFAULT 0 NOT NULL,\n" +
            "defaults TEXT, \n" +
            "parameters TEXT \n" +
            ");"

    /**
     * Parent tables are listed before the tables that reference them. Tables from updateV4,
     * updateV7 and updateV8 are not in this list. The eltenixIdTimestamp, isValid and
     * isInvalidated columns exist only after updateV3, updateV6 and updateV9 have run.
     */
    internal fun createTables(): List<String> = listOf(
        createTableProjects,
        createUserTable("users"),
        createTableEvents,
        createTableReports,
        createTableLevelResources,
        createTableCurrencyAccrualResources,
        createTableDeviceIdentifiers,
        createElteNixUuidEntry,
        createTablePaymentMarks,
        createTableTutorialMarks,
        createPeopleCardEntry,
        createTableMessagingCategory,
        createSdkToolsTable,
        createSubscriptionTable
    )

    /**
     * The column is added without a default, so rows that already exist read NULL for
     * eltenixIdTimestamp.
     */
    private const val updateIdentifiersTable =
        "ALTER TABLE deviceIdentifiers ADD COLUMN eltenixIdTimestamp INTEGER"

    /**
     * Needs deviceIdentifiers to exist, because the query fails with a no such table error
     * otherwise.
     */
    internal fun updateV3(db: SQLiteDatabase): List<String> {
        // The cursor exposes column names from the result metadata without reading any rows, so
        // the check also works on an empty table.
        val cursor = db.rawQuery("SELECT * FROM deviceIdentifiers", null)
        val columns = cursor.columnNames
        cursor.close()
        // Example: on a database where the column was already added, the list comes back empty, so
        // a second ALTER that would fail with a duplicate column error is never issued.
        return if (!columns.asSequence().contains("eltenixIdTimestamp")) {
            listOf(updateIdentifiersTable)
        } else {
            emptyList()
        }
    }

    /**
     * abTestExperimentsState references abTestExperiments, so it comes after that table in this
     * list.
     */
    internal fun updateV4(): List<String> = listOf(
        createTableAbTestsProject,
        createTableAbTestExperiments,
        createTableAbTestExperimentsState,
    )

    // If the users table has any index, it is rebuilt through a temporary table without one.
    internal fun updateV5(db: SQLiteDatabase) {
        var indexName = ""
        db.rawQuery("PRAGMA INDEX_LIST('users')", null).apply {
            if (moveToFirst()) {
                do {
                    indexName = getString(getColumnIndex("name"))
                } while (moveToNext())
            }
            close()
        }
        if (indexName.isNotEmpty()) {
            // The copy is made without any index. Because SELECT * copies _id values as they are,
            // rows in other tables that reference users(_id) still match after the swap.
            db.execSQL(createUserTable("usersTemp"))
            db.execSQL("INSERT INTO usersTemp SELECT * FROM users")
            // The old table is dropped before the rename, because usersTemp cannot take the name
            // users while that table still exists.
            db.execSQL("DROP TABLE IF EXISTS users")
            db.execSQL("ALTER TABLE usersTemp RENAME TO users")
        }
    }

    /**
     * The default of 1 makes rows that already exist read as valid once the column is added.
     */
    private const val updateIdentifiersTableAddIsValidField =
        "ALTER TABLE deviceIdentifiers ADD COLUMN isValid INTEGER DEFAULT 1"

    /**
     * Works the same way as updateV3: the ALTER is returned only when isValid is missing from
     * deviceIdentifiers.
     */
    internal fun updateV6(db: SQLiteDatabase): List<String> {
        val cursor = db.rawQuery("SELECT * FROM deviceIdentifiers", null)
        val columns = cursor.columnNames
        cursor.close()
        return if (!columns.asSequence().contains("isValid")) {
            listOf(updateIdentifiersTableAddIsValidField)
        } else {
            emptyList()
        }
    }

    /**
     * Returns a single CREATE statement for the auto purchase marks table.
     */
    internal fun updateV7(): List<String> = listOf(createTableAutoPurchasesMarks)

    internal fun updateV8(): List<String> = listOf(createTableRemoteConfigParameters)

    /**
     * The default of 0 means existing parameter rows start out as not invalidated.
     */
    private const val addIsInvalidatedFieldToRemoteConfigParameters =
        "ALTER TABLE remoteConfigParameters ADD COLUMN isInvalidated INTEGER DEFAULT 0"

    /**
     * Needs remoteConfigParameters to exist, so the updateV8 statement must run before this probe.
     */
    internal fun updateV9(db: SQLiteDatabase): List<String> {
        val cursor = db.rawQuery("SELECT * FROM remoteConfigParameters", null)
        val columns = cursor.columnNames
        cursor.close()
        // The ALTER is returned only when isInvalidated is missing, so calling this step again
        // returns an empty list.
        return if (!columns.asSequence().contains("isInvalidated")) {
            listOf(addIsInvalidatedFieldToRemoteConfigParameters)
        } else {
            emptyList()
        }
    }
}
