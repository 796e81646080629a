/*
 * Declares the sealed parameter type and helpers that read its raw value or convert it to a
 * numeric parameter.
 */
package com.eltenix.analytics.internal.domain.events.people

sealed class PeopleParameter

internal fun PeopleParameter.getValue() = when (this) {
    is PeopleParameterString -> value
    is PeopleParameterBoolean -> value
    is PeopleParameterLong -> value
    is PeopleParameterDouble -> value
    is PeopleParameterEmpty -> null
}

/**
 * Always returns a new instance; a Long converts directly, while String, Boolean or Empty become
 * 0.0.
 */
internal fun PeopleParameter.toDouble(): PeopleParameterDouble {
    return when (this) {
        is PeopleParameterDouble -> {
            PeopleParameterDouble(value)
        }
        is PeopleParameterLong -> {
            PeopleParameterDouble(value.toDouble())
        }
        else -> {
            PeopleParameterDouble(0.0)
        }
    }
}

internal fun PeopleParameter.toLong(): PeopleParameterLong {
    return when (this) {
        is PeopleParameterDouble -> {
            // Truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
            PeopleParameterLong(value.toLong())
        }
        is PeopleParameterLong -> {
            PeopleParameterLong(value)
        }
        else -> {
            PeopleParameterLong(0)
        }
    }
}
