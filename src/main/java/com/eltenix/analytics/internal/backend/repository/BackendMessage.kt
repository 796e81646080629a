package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.backend.Identifiers

/**
 * A request body as JSON text, with the ids that go with it as headers.
 */
internal data class BackendMessage(
    val data: String,
    val id: Identifiers
)
