/*
 * Maps the stored text of a condition type back to its enum constant.
 */
package com.eltenix.analytics.internal.domain.events.abTests

enum class ConditionsType(val value: String) {
    BACKEND("backend"),
    LOCAL("local");

    companion object {
        /**
         * Matches ignoring case, so "Local" gives LOCAL; an unknown key gives null.
         */
        fun getConditionType(key: String): ConditionsType? {
            for (type in values()) {
                if (type.value.equals(key, ignoreCase = true)) {
                    return type
                }
            }
            return null
        }
    }
}
