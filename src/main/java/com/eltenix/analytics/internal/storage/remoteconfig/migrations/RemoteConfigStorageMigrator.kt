/*
 * Runs each storage migration on a project folder at most once per recorded version, resuming from
 * the last version whose marker was written. migrateIfNeeded compares every migration's
 * targetVersion with readVersion, then calls migrate and then writeVersion. readVersion and
 * writeVersion both see the markers through versionMarkers, so the folder's Version_ files are the
 * only state.
 */
package com.eltenix.analytics.internal.storage.remoteconfig.migrations

import com.eltenix.analytics.internal.logger.Logger
import java.io.File

/**
 * Brings a project folder up to the latest storage version. The version is recorded as an empty
 * marker file named `Version_<n>` in the project folder (no marker is version 0). Migrations with
 * a targetVersion above it run in ascending order; each one that completes records its version,
 * and the first one that does not stops the run, so the next start tries it again.
 */
internal class RemoteConfigStorageMigrator {

    /**
     * The order here does not matter, since migrateIfNeeded sorts by targetVersion.
     */
    private val migrations: List<IRemoteConfigStorageMigration> = listOf(
        RemoteConfigFolderIdMigration()
    )

    /**
     * Does nothing for a null folder (it could not be created).
     */
    fun migrateIfNeeded(projectFolder: File?) {
        if (projectFolder == null) return
        var version = readVersion(projectFolder)
        for (migration in migrations.sortedBy { it.targetVersion }) {
            if (migration.targetVersion <= version) continue
            if (!migration.migrate(projectFolder)) return
            // If the marker cannot be written, the completed migration is not recorded and runs
            // again on the next start.
            if (!writeVersion(projectFolder, migration.targetVersion)) return
            version = migration.targetVersion
        }
    }

    /**
     * The highest `Version_<n>` marker; 0 when there is none.
     */
    private fun readVersion(projectFolder: File): Int {
        // Markers Version_1 and Version_3 give 3.
        return versionMarkers(projectFolder).maxOfOrNull { it.second } ?: 0
    }

    /**
     * Creates the new marker before deleting the old ones, so an interrupted write still leaves
     * the highest version readable.
     */
    private fun writeVersion(projectFolder: File, version: Int): Boolean {
        return try {
            val marker = File(projectFolder, VERSION_PREFIX + version)
            // An existing marker is kept as it is. createNewFile returns false both when the file
            // exists and when it could not be made, hence the isFile check first.
            if (!marker.isFile && !marker.createNewFile()) {
                Logger.error("Remote config storage version $version could not be recorded")
                return false
            }
            versionMarkers(projectFolder)
                .filter { it.second != version }
                .forEach { it.first.delete() }
            true
        } catch (e: Throwable) {
            Logger.error("Remote config storage version $version could not be recorded", e)
            false
        }
    }

    /**
     * listFiles gives null when the folder is missing or unreadable, which reads as version 0;
     * names such as Version_x are skipped by toIntOrNull.
     */
    private fun versionMarkers(projectFolder: File): List<Pair<File, Int>> {
        return projectFolder.listFiles()
            ?.filter { it.isFile && it.name.startsWith(VERSION_PREFIX) }
            ?.mapNotNull { file ->
                file.name.removePrefix(VERSION_PREFIX).toIntOrNull()?.let { file to it }
            } ?: emptyList()
    }

    companion object {
        private const val VERSION_PREFIX = "Version_"
    }
}
