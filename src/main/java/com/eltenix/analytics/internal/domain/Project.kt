/*
 * Maps the projects table to Project and back. configuration is written as configuration.toJson()
 * and parsed again with ConfigEntry.fromJson when read. Unlike the other models, init casts each
 * value to its exact SqlValue type instead of using the lenient readers. Any column other than
 * activeUserId that comes back as another subtype therefore throws ClassCastException.
 */
package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeBoolean
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * The projects row of one application key. activeUserId is the users row of the active user;
 * configuration is stored as its JSON.
 */
data class Project(
    override var idKey: Long = -1L,
    var applicationKey: String,
    var activeUserId: Long = -1L,
    var trackingAvailable: Boolean = true,
    var isReferralSent: Boolean = false,
    var configuration: ConfigEntry = ConfigEntry.defaultConfiguration()
) : DbModel() {

    /**
     * Example: a row with activeUserId NULL, trackingAvailable true and valid configuration JSON
     * reads as a Project with activeUserId -1, trackingAvailable true and the parsed ConfigEntry.
     */
    companion object {
        /**
         * columnsTypes, init and toList all use these constants for the column names, so the three
         * cannot name a column differently.
         */
        private const val COLUMN_ID = "_id"
        private const val APPLICATION_KEY = "applicationKey"
        private const val ACTIVE_USER_ID = "activeUserId"
        private const val TRACKING_AVAILABLE = "trackingAvailable"
        private const val IS_REFERRAL_SENT = "isReferralSent"
        private const val CONFIGURATION = "configuration"

        /**
         * configuration is a single text column holding the ConfigEntry JSON, not one column per
         * setting.
         */
        val columnsTypes: List<SelectParameter> = listOf(
            SelectParameter(COLUMN_ID, ColumnTypeLong),
            SelectParameter(APPLICATION_KEY, ColumnTypeString),
            SelectParameter(ACTIVE_USER_ID, ColumnTypeLong),
            SelectParameter(TRACKING_AVAILABLE, ColumnTypeBoolean),
            SelectParameter(IS_REFERRAL_SENT, ColumnTypeBoolean),
            SelectParameter(CONFIGURATION, ColumnTypeString)
        )

        /**
         * A NULL activeUserId reads as -1, no user yet.
         */
        fun init(records: SelectRecords): DbModel = Project(
            idKey = (records.getEventValue(COLUMN_ID) as SqlValue.Long).aLong,
            applicationKey = (records.getEventValue(APPLICATION_KEY) as SqlValue.String).string,
            activeUserId = (records.getEventValue(ACTIVE_USER_ID) as? SqlValue.Long)?.aLong ?: -1L,
            trackingAvailable = (records.getEventValue(TRACKING_AVAILABLE) as SqlValue.Boolean).aBoolean,
            isReferralSent = (records.getEventValue(IS_REFERRAL_SENT) as SqlValue.Boolean).aBoolean,
            configuration = ConfigEntry.fromJson((records.getEventValue(CONFIGURATION) as SqlValue.String).string)
        )
    }

    /**
     * Returns the shared companion list, so all instances hand out the same List object.
     */
    override fun getModelColumnsTypes(): List<SelectParameter> = columnsTypes

    /**
     * _id is not listed, so it is never written here.
     */
    override fun toList(): List<EventParam> = listOf(
        EventParam(APPLICATION_KEY, SqlValue.String(applicationKey)),
        EventParam(ACTIVE_USER_ID, SqlValue.Long(activeUserId)),
        EventParam(TRACKING_AVAILABLE, SqlValue.Boolean(trackingAvailable)),
        EventParam(IS_REFERRAL_SENT, SqlValue.Boolean(isReferralSent)),
        EventParam(CONFIGURATION, SqlValue.String(configuration.toJson()))
    )
}
