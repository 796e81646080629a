/*
 * Holds a mutable String value for a people parameter.
 */
package com.eltenix.analytics.internal.domain.events.people

internal data class PeopleParameterString(var value:String): PeopleParameter()
