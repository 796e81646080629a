/*
 * A keyed parameter whose values map is serialized by getParameters.
 */
package com.eltenix.analytics.internal.backend.repository

internal data class Parameter(
    var key: String,
    var values: Map<String, Any>
)
