package com.eltenix.analytics.internal.storage.remoteconfig.migrations

import java.io.File

/**
 * Each migration moves one project folder to targetVersion; false means it did not complete.
 */
internal interface IRemoteConfigStorageMigration {

    /**
     * Perform dtd storage migration to its [targetVersion].
     *
     * @return `true` if migration has been done, otherwise `false`
     */
    fun migrate(projectFolder: File): Boolean

    /**
     * Return version to which this migrations migrates.
     */
    val targetVersion: Int
}
