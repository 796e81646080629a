/*
 * Stand-in for com.android.installreferrer.api.ReferrerDetails (Google Play Install Referrer
 * library, published only on Google's Maven repository). Only the values the SDK reads.
 */
package com.android.installreferrer.api

/**
 * The four values are passed in here, while the library's class is built from a Bundle and reads
 * them from it.
 */
class ReferrerDetails(
    val installReferrer: String,
    val referrerClickTimestampSeconds: Long,
    val installBeginTimestampSeconds: Long,
    val googlePlayInstantParam: Boolean
)
