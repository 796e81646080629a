/*
 * Picks where a migration keeps its own working files, so that they never appear among the user
 * folders.
 */
package com.eltenix.analytics.internal.storage.remoteconfig.migrations

import java.io.File

/**
 * A service file next to [file] (in the same parent folder, so a rename from it into [file] stays
 * on one file system), named after [file] and [name]: for the project folder "key" and
 * "MigrationJournal.tmp" it is ".key.MigrationJournal.tmp". It is kept out of the folder itself,
 * whose entries are read as user folders.
 */
internal fun serviceSibling(file: File, name: String): File {
    // With no parent, the file is placed inside [file] instead.
    val parent = file.absoluteFile.parentFile ?: return File(file, name)
    return File(parent, ".${file.name}.$name")
}
