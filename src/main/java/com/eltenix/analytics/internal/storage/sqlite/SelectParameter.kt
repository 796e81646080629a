package com.eltenix.analytics.internal.storage.sqlite

/**
 * A column to read, with the type it is read as.
 */
class SelectParameter(val name: String, val type: ColumnType)
