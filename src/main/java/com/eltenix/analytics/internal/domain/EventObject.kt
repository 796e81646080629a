package com.eltenix.analytics.internal.domain

/**
 * An event as the A/B test search sees it: its code and its JSON text.
 */
class EventObject(val code: String, val json: String)
