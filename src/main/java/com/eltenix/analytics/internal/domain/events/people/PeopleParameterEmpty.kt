/*
 * Overrides equals and hashCode by type alone, with a constant hash, so parameter maps holding it
 * compare equal.
 */
package com.eltenix.analytics.internal.domain.events.people

/**
 * A parameter with no value: JSON null in the stored card. All instances are equal.
 */
internal class PeopleParameterEmpty : PeopleParameter() {
    override fun equals(other: Any?): Boolean = other is PeopleParameterEmpty

    override fun hashCode(): Int = 0
}
