/*
 * Base of every stored row type: a repository selects the columns getModelColumnsTypes lists,
 * builds the model through the table's init, writes it from toList and keeps the row's _id in
 * idKey.
 */
package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter

/**
 * One row of a table. idKey is the row's _id, -1 until the row is stored.
 */
abstract class DbModel {
    abstract var idKey: Long

    /**
     * The columns to read, _id first.
     */
    abstract fun getModelColumnsTypes(): List<SelectParameter>

    /**
     * The columns to write, without _id.
     */
    abstract fun toList(): List<EventParam>

    /**
     * Takes the values of the params whose names toList gives; other names are ignored. Does
     * nothing in a model that doesn't override it.
     */
    open fun updateData(eventParams: List<EventParam>) {}
}
