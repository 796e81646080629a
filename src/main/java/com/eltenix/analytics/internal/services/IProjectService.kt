/*
 * Contract for project settings and device facts: stored tracking and referrer flags,
 * config-derived limits, device descriptors and advertising ids, and the identifiers built for
 * request headers.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.managers.DTDPlatformOwner
import com.eltenix.analytics.internal.platform.AdvertisingIdResult
import com.eltenix.analytics.internal.platform.DeviceConstants
import com.eltenix.analytics.internal.platform.DeviceResolution
import org.json.JSONObject

/**
 * The project of the app key: its stored flags, its SDK config and the facts of the device.
 */
internal interface IProjectService {
    /**
     * ProjectService saves the project whenever this is set.
     */
    var trackingAvailable: Boolean
    /**
     * While true, getReferrerData does not pass the install referrer on.
     */
    var isRefererSent: Boolean
    /**
     * Read from the applied config's userCounting flag.
     */
    val isUserCounting: Boolean

    /**
     * The most currencies an event reports.
     */
    val numberOfCurrencies: Int
    /**
     * ProjectService reads it once and reuses it for the instance's lifetime.
     */
    val deviceConstants: DeviceConstants
    val deviceResolution: DeviceResolution
    /**
     * Fetched anew from the platform services on each read.
     */
    val advertisingId: AdvertisingIdResult
    /**
     * Loaded, or created and stored, on first read, then cached.
     */
    val deviceIdentifiers: DeviceIdentifiers
    val deviseOwner: DTDPlatformOwner
    val obfuscatedAccountId: String
    val SDKVersion: String

    /**
     * The callback gets the install referrer, and is not called when there is none.
     */
    fun getReferrerData(callback: (String) -> Unit)

    /**
     * Replaces the active project's config and saves it.
     */
    fun applyConfig(entry: ConfigEntry)

    /**
     * Hands the exclusions and limits of the applied config to the validators.
     */
    fun updateValidator()

    /**
     * Whether the applied config asks to drop the data of inactive users.
     */
    fun checkIfNeedRemoveUsersData(): Boolean

    /**
     * The most parameters a custom event carries.
     */
    fun paramsCount(): Int

    /**
     * The purchases of a restored subscription history that are to be reported.
     */
    fun gerActualPurchaseList(list: List<JSONObject>): List<JSONObject>

    /**
     * The ids a request carries as headers: the device's, and the given (or else the active) user's.
     */
    fun getIdentifiers(user: User? = null): Identifiers
}
