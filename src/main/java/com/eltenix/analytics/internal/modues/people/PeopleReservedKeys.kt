/*
 * Lists the reserved people keys; find matches a key ignoring case and returns null when none
 * matches.
 */
package com.eltenix.analytics.internal.modues.people

internal enum class PeopleReservedKeys(val value: String) {
    Cheater("cheater"),
    Tester("tester");

    companion object {

        fun find(key: String): PeopleReservedKeys? {
            values().forEach { item -> if (item.value.equals(key, ignoreCase = true)) return item }

            return null
        }

    }

}
