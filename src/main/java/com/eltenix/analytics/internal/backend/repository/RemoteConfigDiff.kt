/*
 * Collects deleted and updated key names; add merges several diffs.
 */
package com.eltenix.analytics.internal.backend.repository

internal data class RemoteConfigDiff(
    var deletedKeys: MutableList<String> = mutableListOf(),
    var updatedKeys: MutableList<String> = mutableListOf()
) {

    /**
     * Appends into fresh lists, keeping duplicates: deleted [a] plus [a, b] gives [a, a, b].
     */
    fun add(next: RemoteConfigDiff) {
        with(deletedKeys.toMutableList()) {
            addAll(next.deletedKeys)
            deletedKeys = this
        }
        with(updatedKeys.toMutableList()) {
            addAll(next.updatedKeys)
            updatedKeys = this
        }
    }
}
