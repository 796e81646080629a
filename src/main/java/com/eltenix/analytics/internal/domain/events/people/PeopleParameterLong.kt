/*
 * Wraps a mutable Long as a PeopleParameter; data class equality compares that value.
 */
package com.eltenix.analytics.internal.domain.events.people

internal data class PeopleParameterLong(var value: Long) : PeopleParameter()
