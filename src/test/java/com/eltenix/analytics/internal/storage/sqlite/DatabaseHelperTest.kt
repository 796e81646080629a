/*
 * Tests DatabaseHelper on two database files. On a fresh file every model type is inserted and
 * read back through Repository, and must compare equal. An update and a filter on a NULL column
 * are also checked. A second file is built by hand at version 2 from SQLiteContracts.createTables;
 * the helper must bring it up to version 9, drop the old users index, keep the rows and fill
 * columns added on the way.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.database.sqlite.SQLiteDatabase
import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.EventModel
import com.eltenix.analytics.internal.domain.PeopleCardModel
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.ReportModel
import com.eltenix.analytics.internal.domain.TutorialMark
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.abTests.AbTestExperimentState
import com.eltenix.analytics.internal.domain.events.abTests.AbTestProject
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment
import com.eltenix.analytics.internal.domain.events.abTests.RemoteConfigParameters
import com.eltenix.analytics.internal.domain.events.autoPurchases.AutoPurchasesMark
import com.eltenix.analytics.internal.domain.events.correncyPayment.PaymentMark
import com.eltenix.analytics.internal.domain.events.correncyPayment.SubscriptionInfo
import com.eltenix.analytics.internal.domain.events.currencyAccrual.CurrencyAccrualResource
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResource
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResourceType
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.Repository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseHelperTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Runs the query and reads column 0 of every row as a string; use closes the cursor even if a
     * read throws.
     */
    private fun SQLiteDatabase.strings(sql: String): List<String> =
        rawQuery(sql, null).use { c -> List(c.count) { c.moveToPosition(it); c.getString(0) } }

    @Test
    fun newDatabaseStoresEveryModel() {
        // Each test uses its own named file, so the two databases never mix.
        val helper = DatabaseHelper(context, "new.db")
        // sqlite_master lists every table in the database file.
        val tables = helper.readableDatabase.strings("SELECT name FROM sqlite_master WHERE type = 'table'")
        // These three tables have no model below, so only their presence is checked.
        assertTrue(tables.containsAll(listOf("elteNixUuid", "messagingCategory", "sdkTools")))
        // Each model writes and reads every column of its table, update-added ones included.
        val models: List<Triple<String, DbModel, (SelectRecords) -> DbModel>> = listOf(
            Triple("projects", Project(applicationKey = "key"), Project::init),
            Triple("users", User(projectId = 1, userId = "u"), User::init),
            Triple("deviceIdentifiers", DeviceIdentifiers(projectId = 1, eltenixIdTimestamp = 7, valid = false), DeviceIdentifiers::init),
            Triple("events", EventModel(userId = 1, code = "ce", eventJson = "{}"), EventModel::init),
            Triple("reports", ReportModel(userId = 1, packagesJson = "[]", uuid = "id"), ReportModel::init),
            Triple("levelResource", LevelResource(userId = 1, type = LevelResourceType.values()[0], name = "gold", amount = 3), LevelResource::init),
            Triple("currencyAccrualResources", CurrencyAccrualResource(userId = 1, type = DTDAccrualType.values()[0], name = "gold", value = 2, source = "s"), CurrencyAccrualResource::init),
            Triple("paymentMarks", PaymentMark(projectId = 1, orderId = "o"), PaymentMark::init),
            Triple("autoPurchasesMarks", AutoPurchasesMark(projectId = 1, orderId = "o"), AutoPurchasesMark::init),
            Triple("tutorialMarkEntry", TutorialMark(userId = 1, step = 2), TutorialMark::init),
            Triple("peopleCards", PeopleCardModel(userId = 1, updated = true), PeopleCardModel::init),
            Triple("subscriptions", SubscriptionInfo(projectId = 1), SubscriptionInfo::init),
            Triple("remoteConfigParameters", RemoteConfigParameters(projectId = 1, isInvalidated = true), RemoteConfigParameters::init),
            Triple("abTestProject", AbTestProject(projectId = 1, version = 2), AbTestProject::init),
            Triple("abTestExperiments", AbTestsExperiment(projectId = 1, experimentId = 5, creationDate = 9, parameters = emptyList(), conditions = emptyList()), AbTestsExperiment::init),
            Triple("abTestExperimentsState", AbTestExperimentState(userId = 1, experimentId = 5), AbTestExperimentState::init)
        )
        // The table name is the assertion message, so a failure names the table.
        models.forEach { (table, model, init) ->
            val repository = Repository(helper, table, init)
            repository.insert(model)
            // A getAll must give exactly the one inserted model, read back through its init.
            assertEquals(table, listOf(model), repository.getAll(model.getModelColumnsTypes()))
        }
        // The second entry is the User inserted above.
        val user = models[1].second as User
        val users = Repository(helper, "users", User::init)
        user.level = 4
        user.userId = null
        // The row is matched by _id; level becomes 4 and userId becomes NULL.
        users.update(listOf(EventParam("_id", SqlValue.Long(user.idKey))), user)
        // A StringOrNull(null) filter matches the row whose userId is now NULL.
        assertEquals(listOf(user), users.getAll(User.columnsTypes, listOf(EventParam("userId", SqlValue.StringOrNull(null)))))
    }

    @Test
    fun version2DatabaseComesUpTo9WithRowsKept() {
        // Builds the old file directly with SQLiteDatabase, so DatabaseHelper first sees it at
        // version 2.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("old.db").apply { parentFile?.mkdirs() }, null).apply {
            SQLiteContracts.createTables().forEach { execSQL(it) }
            execSQL("CREATE INDEX users_userId ON users (userId)")
            execSQL("INSERT INTO projects (applicationKey) VALUES ('key')")
            execSQL("INSERT INTO users (_id, projectId, userId) VALUES (5, 1, 'u')")
            execSQL("INSERT INTO deviceIdentifiers (projectId, deviceIdentifier) VALUES (1, 'd')")
            // Setting the version to 2 makes the helper upgrade from 2 when it opens the file.
            version = 2
            close()
        }
        // Opening through the helper runs the upgrade up to 9.
        val helper = DatabaseHelper(context, "old.db")
        val db = helper.writableDatabase
        assertEquals(9, db.version)
        assertEquals(emptyList<String>(), db.strings("SELECT name FROM pragma_index_list('users')"))
        // The user row keeps its _id 5, with every other field at its default.
        assertEquals(listOf(User(idKey = 5, projectId = 1, userId = "u")), Repository(helper, "users", User::init).getAll(User.columnsTypes))
        val ids = Repository(helper, "deviceIdentifiers", DeviceIdentifiers::init).getAll(DeviceIdentifiers.columnsTypes)
        // The upgrade leaves the existing row with valid = true.
        assertEquals(listOf(DeviceIdentifiers(idKey = 1, projectId = 1, deviceIdentifier = "d", valid = true)), ids)
        // The query fails if the column is missing; count skips NULLs, so "0" means no row has a
        // value in it.
        assertEquals(listOf("0"), db.strings("SELECT count(isInvalidated) FROM remoteConfigParameters"))
    }
}
