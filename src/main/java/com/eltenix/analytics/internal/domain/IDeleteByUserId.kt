/*
 * Gives the rows of events, reports, people cards and tutorial marks one shared userId property.
 */
package com.eltenix.analytics.internal.domain

/**
 * A row that belongs to one user (the users table's _id), deleted with that user.
 */
interface IDeleteByUserId {
    var userId: Long
}
