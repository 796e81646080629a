/*
 * Wraps a mutable Double as a PeopleParameter; data class equality compares that value.
 */
package com.eltenix.analytics.internal.domain.events.people

internal data class PeopleParameterDouble(var value: Double) : PeopleParameter()
