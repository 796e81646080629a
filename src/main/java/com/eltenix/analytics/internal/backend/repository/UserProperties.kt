/*
 * User properties read from the remote config answer: the country, or null.
 */
package com.eltenix.analytics.internal.backend.repository

internal data class UserProperties(
    val country: String? = null
)
