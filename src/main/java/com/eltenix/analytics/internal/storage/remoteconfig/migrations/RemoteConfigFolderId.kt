/*
 * Turns a user id into a folder name that File treats as a single entry of the project folder.
 */
package com.eltenix.analytics.internal.storage.remoteconfig.migrations

/**
 * The name of a user's remote config folder: the user id, with every character that cannot stand
 * in a single path segment written as `%XX` (its hex code), and `%` itself escaped so that
 * different ids never share a name. Plain ids and "" stay as they are; "." and ".." are escaped
 * as well. For example, "a/b" gives "a%2Fb".
 */
internal fun getRemoteConfigFolderId(userId: String): String {
    // Every dot is escaped, so "." gives "%2E" and ".." gives "%2E%2E"; other ids that contain
    // dots keep them.
    if (userId == "." || userId == "..") return userId.replace(".", "%2E")
    if (userId.none { it in UNSAFE_CHARACTERS }) return userId
    return buildString {
        for (c in userId) {
            if (c in UNSAFE_CHARACTERS) {
                append('%').append(c.code.toString(16).uppercase().padStart(2, '0'))
            } else {
                append(c)
            }
        }
    }
}

private val UNSAFE_CHARACTERS = setOf('%', '/', '\\', '\u0000')
