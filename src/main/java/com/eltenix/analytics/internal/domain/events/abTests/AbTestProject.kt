/*
 * Maps one row of the A/B test project table to SQLite and back. toList turns userProperties into
 * text with getString, and init rebuilds it through parseUserProperties, so the two must agree on
 * the {"country": …} shape. columnsTypes, toList and init use the same column-name constants and
 * must change together.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import com.eltenix.analytics.internal.backend.repository.UserProperties
import com.eltenix.analytics.internal.backend.repository.getString
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.readLong
import com.eltenix.analytics.internal.domain.readString
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import org.json.JSONException
import org.json.JSONObject

/**
 * One row of the abTestProject table: the experiments version of the project and the user
 * properties the backend sent with it, kept as JSON text. A NULL userProperties column, or text
 * that does not parse, reads as null.
 */
internal data class AbTestProject(
    override var idKey: Long = -1L,
    var projectId: Long = -1L,
    var version: Long = 0L,
    var userProperties: UserProperties? = null
) : DbModel() {

    /**
     * Returns the shared companion list, so every instance selects the same columns.
     */
    override fun getModelColumnsTypes(): List<SelectParameter> {
        return columnsTypes
    }

    /**
     * _id is not listed, so it is never written here; it is only read back in init.
     */
    override fun toList(): List<EventParam> = listOf(
        EventParam(PROJECT_ID, SqlValue.Long(projectId)),
        EventParam(VERSION, SqlValue.Long(version)),
        EventParam(USER_PROPERTIES, SqlValue.StringOrNull(userProperties?.getString()))
    )

    companion object {
        private const val COLUMN_ID = "_id"
        private const val PROJECT_ID = "projectId"
        private const val VERSION = "version"
        private const val USER_PROPERTIES = "userProperties"
        // COUNTRY is not a column; it is the key that parseUserProperties reads inside the
        // userProperties JSON.
        private const val COUNTRY = "country"

        /**
         * Names and types must match what toList writes and init reads, plus _id.
         */
        val columnsTypes: List<SelectParameter> = listOf(
            SelectParameter(COLUMN_ID, ColumnTypeLong),
            SelectParameter(PROJECT_ID, ColumnTypeLong),
            SelectParameter(VERSION, ColumnTypeLong),
            SelectParameter(USER_PROPERTIES, ColumnTypeString)
        )

        // A row with malformed userProperties still loads: parseUserProperties logs the error and
        // returns null, and only that field is lost.
        fun init(records: SelectRecords): DbModel = AbTestProject(
            idKey = records.getEventValue(COLUMN_ID).readLong(),
            projectId = records.getEventValue(PROJECT_ID).readLong(),
            version = records.getEventValue(VERSION).readLong(),
            userProperties = parseUserProperties(records.getEventValue(USER_PROPERTIES).readString())
        )

        /**
         * Reads what UserProperties.getString writes: {"country": country}, or {} without one.
         */
        private fun parseUserProperties(text: String): UserProperties? = if (text.isEmpty()) null else try {
            // Example: {"country":"DE"} gives UserProperties("DE"). Both {} and {"country":null}
            // give UserProperties(null), because isNull is true for a missing key and for a JSON
            // null. Text such as "oops" throws here and ends in the catch.
            val json = JSONObject(text)
            UserProperties(if (json.isNull(COUNTRY)) null else json.getString(COUNTRY))
        } catch (e: JSONException) {
            // Only JSONException is caught, so any other exception raised while parsing reaches
            // the caller of init.
            Logger.error("When trying to read the userProperties of [AbTestProject]\nan Error has occurred:", e)
            null
        }
    }
}
