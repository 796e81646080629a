/*
 * Every event type in this package implements it, so callers can buffer and encode events without
 * knowing the concrete class.
 */
package com.eltenix.analytics.internal.domain.events

/**
 * An event as it is buffered and sent. The code names the kind of event and is also the key the
 * validator's exclusions use for it. getJson builds the text anew on every call.
 */
interface IEncodable {
    val code: String
    fun getJson(): String
}
