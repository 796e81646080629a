package com.eltenix.analytics.internal.storage

import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * One column of a row: its name and its value.
 */
class EventParam(val name: String, var value: SqlValue)

/**
 * The first param with this name, or null.
 */
fun List<EventParam>.containsName(name: String): EventParam? = find { it.name == name }
