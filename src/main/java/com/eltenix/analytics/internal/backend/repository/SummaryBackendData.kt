/*
 * Bundles user identifications and user data as a BackendUserData.
 */
package com.eltenix.analytics.internal.backend.repository

internal data class SummaryBackendData(
    val userIdentifications: UserIdentifications,
    val userData: UserData
) : BackendUserData()
