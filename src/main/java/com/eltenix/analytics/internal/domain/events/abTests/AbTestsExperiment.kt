/*
 * Maps one A/B test experiment row to SQLite and back. toList turns parameters and conditions into
 * JSON text with getParameters and getConditions. init reads every column back and passes those
 * two texts to parseParameters and parseConditions, which rebuild the lists or return null when
 * any piece is malformed. columnsTypes, toList and init share the column-name constants, so a
 * change to a column must be made in all three.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import com.eltenix.analytics.internal.backend.repository.Parameter
import com.eltenix.analytics.internal.backend.repository.getConditions
import com.eltenix.analytics.internal.backend.repository.getParameters
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.readBoolean
import com.eltenix.analytics.internal.domain.readLong
import com.eltenix.analytics.internal.domain.readLongOrNull
import com.eltenix.analytics.internal.domain.readString
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeBoolean
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import org.json.JSONArray
import org.json.JSONException

/**
 * One row of the abTestExperiments table. experimentId is the backend's id of the experiment;
 * a null completionDate never expires. parameters (the values of each group) and conditions are
 * kept as JSON text in string columns: null is written as an empty list, and a NULL column or text
 * that does not parse reads as null.
 */
internal data class AbTestsExperiment(
    override var idKey: Long = -1L,
    var projectId: Long = -1L,
    var experimentId: Long = -1L,
    var creationDate: Long? = null,
    var updateDate: Long? = null,
    var completionDate: Long? = null,
    var isTesting: Boolean = false,
    var parameters: List<Parameter>? = null,
    var conditions: List<Condition>? = null
) : DbModel() {

    /**
     * Same shared companion list for every instance.
     */
    override fun getModelColumnsTypes(): List<SelectParameter> {
        return columnsTypes
    }

    /**
     * _id is not listed, so it is never written here; it is only read back in init.
     */
    override fun toList(): List<EventParam> = listOf(
        EventParam(PROJECT_ID, SqlValue.Long(projectId)),
        EventParam(EXPERIMENT_ID, SqlValue.Long(experimentId)),
        EventParam(CREATION_DATE, SqlValue.LongOrNull(creationDate)),
        EventParam(UPDATE_DATE, SqlValue.LongOrNull(updateDate)),
        EventParam(COMPLETION_DATE, SqlValue.LongOrNull(completionDate)),
        EventParam(IS_TESTING, SqlValue.Boolean(isTesting)),
        EventParam(PARAMETERS, SqlValue.String(parameters.getParameters())),
        EventParam(CONDITIONS, SqlValue.String(conditions.getConditions()))
    )

    companion object {
        private const val COLUMN_ID = "_id"
        private const val PROJECT_ID = "projectId"
        private const val EXPERIMENT_ID = "experimentId"
        private const val CREATION_DATE = "creationDate"
        private const val UPDATE_DATE = "updateDate"
        // completionDate is written with LongOrNull and read with readLongOrNull, so a missing
        // date stays NULL instead of becoming 0, and the never-expires case stays distinct.
        private const val COMPLETION_DATE = "completionDate"
        private const val IS_TESTING = "isTesting"
        // These lists do not keep null across a save: toList writes null as an empty list, the
        // parsers read that back as an empty list, and a stored experiment comes back with
        // emptyList() where it had null.
        private const val PARAMETERS = "parameters"
        private const val CONDITIONS = "conditions"

        /**
         * Names and types must match what toList writes and init reads, plus _id.
         */
        val columnsTypes: List<SelectParameter> = listOf(
            SelectParameter(COLUMN_ID, ColumnTypeLong),
            SelectParameter(PROJECT_ID, ColumnTypeLong),
            SelectParameter(EXPERIMENT_ID, ColumnTypeLong),
            SelectParameter(CREATION_DATE, ColumnTypeLong),
            SelectParameter(UPDATE_DATE, ColumnTypeLong),
            SelectParameter(COMPLETION_DATE, ColumnTypeLong),
            SelectParameter(IS_TESTING, ColumnTypeBoolean),
            SelectParameter(PARAMETERS, ColumnTypeString),
            SelectParameter(CONDITIONS, ColumnTypeString)
        )

        /**
         * A NULL experimentId reads as 0 and a NULL date as null.
         */
        fun init(records: SelectRecords): DbModel = AbTestsExperiment(
            idKey = records.getEventValue(COLUMN_ID).readLong(),
            projectId = records.getEventValue(PROJECT_ID).readLong(),
            experimentId = records.getEventValue(EXPERIMENT_ID).readLong(),
            creationDate = records.getEventValue(CREATION_DATE).readLongOrNull(),
            updateDate = records.getEventValue(UPDATE_DATE).readLongOrNull(),
            completionDate = records.getEventValue(COMPLETION_DATE).readLongOrNull(),
            isTesting = records.getEventValue(IS_TESTING).readBoolean(),
            parameters = parseParameters(records.getEventValue(PARAMETERS).readString()),
            conditions = parseConditions(records.getEventValue(CONDITIONS).readString())
        )

        /**
         * Reads what getParameters writes: [{"key": key, "values": {group: value}}]. Values keep
         * their org.json types.
         */
        internal fun parseParameters(text: String): List<Parameter>? = if (text.isEmpty()) null else try {
            // The text must be a JSON array: text such as "{}" throws here, and the result is null
            // rather than an empty list.
            val jsonArray = JSONArray(text)
            (0 until jsonArray.length()).map { index ->
                val json = jsonArray.getJSONObject(index)
                // Each element needs a "values" object and a "key" string. If any element lacks
                // one, getJSONObject or getString throws, and every parameter of the experiment is
                // dropped, not only that one.
                val valuesJson = json.getJSONObject("values")
                val values = mutableMapOf<String, Any>()
                // A JSON null is kept as JSONObject.NULL instead of being skipped, unlike the
                // operands in Comparison.fromJson. Example: {"A": 1, "B": "x"} yields {A=1, B=x},
                // holding an Int and a String.
                valuesJson.keys().forEach { group -> values[group] = valuesJson.get(group) }
                Parameter(json.getString("key"), values)
            }
        } catch (e: JSONException) {
            // The row still loads, with parameters = null; this log line is the only trace of the
            // lost data.
            Logger.error("When trying to read the parameters of [AbTestsExperiment]\nan Error has occurred:", e)
            null
        }

        /**
         * Reads what getConditions writes. A condition of an unknown type makes the whole list
         * unreadable, so no condition is silently dropped.
         */
        internal fun parseConditions(text: String): List<Condition>? = if (text.isEmpty()) null else try {
            val jsonArray = JSONArray(text)
            (0 until jsonArray.length()).map { index ->
                val json = jsonArray.getJSONObject(index)
                // searchPath is read entry by entry in array order, so its order is kept in the
                // list.
                val searchPathJson = json.getJSONArray("searchPath")
                // An unknown type is raised as a JSONException so that the catch below handles it
                // like a parse error. Example: one condition with conditionsType "foo" makes
                // parseConditions return null even when every other condition is valid.
                val typeName = json.getString("conditionsType")
                // Comparison.fromJson throws JSONException when "values" or "operator" is missing,
                // which also voids the whole list.
                Condition(
                    eventCode = json.getString("code"),
                    searchPath = (0 until searchPathJson.length()).map { searchPathJson.getString(it) },
                    conditionsType = ConditionsType.getConditionType(typeName)
                        ?: throw JSONException("Unknown conditionsType [$typeName]"),
                    comparison = Comparison.fromJson(json.getJSONObject("comparison"))
                )
            }
        } catch (e: JSONException) {
            // The caller sees conditions = null for any unreadable entry; the row itself still
            // loads.
            Logger.error("When trying to read the conditions of [AbTestsExperiment]\nan Error has occurred:", e)
            null
        }
    }
}
