package com.eltenix.analytics.internal.storage.remoteconfig.migrations

import com.eltenix.analytics.internal.logger.Logger
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * This migration renames remote config folders to names built from [getRemoteConfigFolderId].
 */
internal class RemoteConfigFolderIdMigration : IRemoteConfigStorageMigration {

    /**
     * The plan is written to a journal before any rename, so an interrupted run replays the same
     * steps next time, and perform skips steps already moved.
     */
    @Suppress("NestedBlockDepth")
    override fun migrate(projectFolder: File): Boolean {
        return try {
            val migrationJournal = File(projectFolder, MIGRATION_JOURNAL)

            // To resume migration performed earlier.
            var migrationPlan = readMigrationJournal(migrationJournal)

            // Prepare the migration plan
            if (migrationPlan == null) {
                // An empty plan writes no journal, and the loop and cleanup below then do nothing.
                migrationPlan = makeMigrationPlan(projectFolder)

                if (migrationPlan.isNotEmpty() &&
                    !writeMigrationJournal(migrationPlan, migrationJournal, projectFolder)
                ) {
                    return false
                }
            }

            // Perform the migration (re-checking if the target is already present)
            for (step in migrationPlan) perform(step, projectFolder)

            // Remove orphaned old remote configs hierarchy
            removeEmptyAncestors(migrationPlan, projectFolder)

            // Reached only after every step was attempted; an exception before here leaves the
            // journal in place so the next run resumes from it.
            migrationJournal.delete()
            true
        } catch (e: Throwable) {
            Logger.error("Remote config migration failed: ${e.message}", e)
            false
        }
    }

    override val targetVersion = 1

    companion object {
        const val MIGRATION_JOURNAL = "MigrationJournal"

        private const val TEMP_SUFFIX = ".tmp"

        private val CONFIG_NAMES = setOf(
            "NewConfig",
            "ActiveConfig",
            "NewTestConfig",
            "ActiveTestConfig"
        )

        private const val FROM = "from"
        private const val TO = "to"
    }

    /**
     * Counts path segments, e.g. "a/b/c" gives 3 and "a" gives 1.
     */
    private fun pathDepth(path: String): Int = path.split(File.separatorChar).size

    /**
     * makeMigrationPlan operates on the files hierarchy within [projectFolder].
     *
     * @return the migration plan — list of migration steps [MigrationStep], each of which
     * represents a path change from [MigrationStep.from] to [MigrationStep.to]
     */
    private fun makeMigrationPlan(projectFolder: File): List<MigrationStep> {
        // Identify obsolete paths
        val obsoletePaths = mutableSetOf<String>()
        // Collects relative paths of folders that hold a config file or are empty; the project
        // folder itself is never listed.
        for (f in projectFolder.walkTopDown()) {

            val parent = when {
                f == projectFolder -> null

                // Remote configs folder is obsolete and will be removed with its folders in the end
                f.isFile && CONFIG_NAMES.contains(f.name) -> f.parentFile

                // Is folder empty?
                f.isDirectory -> f.takeIf { f.list()?.isEmpty() == true }

                else -> null
            }

            // Paths are stored relative to the project folder; an empty path, which is the root,
            // is dropped.
            val obsoleteRelativePath = parent?.relativeTo(projectFolder)?.path
            if (!obsoleteRelativePath.isNullOrEmpty()) obsoletePaths += obsoleteRelativePath
        }

        // Deepest first so a child is renamed before its parent changes name; equal depths break
        // lexicographically so every run builds the same plan.
        val pathDepthDescendingComparator = compareByDescending { relPath: String -> pathDepth(relPath) }
        // Path list ordered by depth
        // Depth will be our priority
        // In case of equal depth, we sort lexicographically to guaranty the order
        // Important to preserve order of deleting of obsolete paths
        val obsoletePathsRemovalOrder = obsoletePaths.sortedWith { relPath1, relPath2 ->
            val comparatorResultByDepth = pathDepthDescendingComparator.compare(relPath1, relPath2)
            if (comparatorResultByDepth != 0) {
                comparatorResultByDepth
            } else {
                relPath1.compareTo(relPath2)
            }
        }
        // Migrate to new paths according to the removal order
        // Folders whose new name equals the old one produce no step, so the plan may be empty.
        return obsoletePathsRemovalOrder
            .mapNotNull { obsoletePath -> migratedFolderName(obsoletePath).let { newPath -> if (newPath == obsoletePath) null else MigrationStep(obsoletePath, newPath) } }
    }

    /**
     * Map outdated folder name (relative) to new one.
     */
    private fun migratedFolderName(oldName: String): String {
        // A leading DTD_Active_ and then DTD_Default_ prefix are kept as is and only the rest is
        // mapped, e.g. "DTD_Active_x" becomes "DTD_Active_" plus getRemoteConfigFolderId("x").
        var originalName = oldName
        val head = buildString {
            // if we meet this prefix we pass it to the result name and remove it from the original name
            fun String.dropPrefixIfPresent(prefix: String): String {
                if (startsWith(prefix)) {
                    append(prefix)
                    return removePrefix(prefix)
                }
                return this
            }

            val prefixActive = "DTD_Active_"
            val prefixDefault = "DTD_Default_"

            originalName = oldName.dropPrefixIfPresent(prefixActive).dropPrefixIfPresent(prefixDefault)
        }
        return head + getRemoteConfigFolderId(originalName)
    }

    /**
     * Removes empty parents for [steps].
     */
    private fun removeEmptyAncestors(steps: List<MigrationStep>, projectFolder: File) {
        // Collects every ancestor of each moved path, e.g. "a/b/c" adds "a/b" and "a"; the linked
        // set drops repeats.
        val parentsToRemove = linkedSetOf<String>()
        for (step in steps) {
            var parentPath = File(step.from).parent
            while (!parentPath.isNullOrEmpty()) {
                parentsToRemove += parentPath
                parentPath = File(parentPath).parent
            }
        }
        val pathDepthDescendingComparator = compareByDescending { relPath: String -> pathDepth(relPath) }
        // Deepest first so children go before parents; File.delete removes only empty folders, so
        // folders that still hold data stay.
        val depthDescendingOrdered = parentsToRemove.sortedWith(pathDepthDescendingComparator)
        for (path in depthDescendingOrdered) {
            val parent = File(projectFolder, path)
            if (parent.isDirectory) {
                parent.delete()
            }
        }
    }

    /**
     * A missing source means the step already ran in an earlier pass; an existing target is never
     * overwritten, only logged.
     */
    private fun perform(step: MigrationStep, projectFolder: File) {
        val oldPath = File(projectFolder, step.from)
        if (!oldPath.exists()) {
            // Move already applied
            return
        }
        val newPath = File(projectFolder, step.to)
        if (newPath.exists() || !oldPath.renameTo(newPath)) {
            Logger.error("Remote config migration to ${step.to} failed")
        }
    }

    /**
     * Returns null when there is no journal or it cannot be parsed, so the caller builds a fresh
     * plan.
     */
    private fun readMigrationJournal(journal: File): List<MigrationStep>? {
        return try {
            if (!journal.isFile) {
                null
            } else {
                val planJson = JSONArray(journal.readText())
                (0 until planJson.length()).map {
                    val stepJson = planJson.getJSONObject(it)
                    MigrationStep(stepJson.getString(FROM), stepJson.getString(TO))
                }
            }
        } catch (e: Throwable) {
            Logger.error("Can't load migration journal.", e)
            null
        }
    }

    /**
     * Writes the migration [plan] into the [journal] stored in the [projectFolder].
     *
     * Written synchronously, then moved into place by a rename.
     *
     * It's important that we use atomic journal creation to be sure that it won't stay in broken
     * state e.g. if power is cut.
     */
    private fun writeMigrationJournal(
        plan: List<MigrationStep>,
        journal: File,
        projectFolder: File
    ): Boolean {
        var tmp: File? = null
        return try {
            // Create temporary journal file and fill it with the plan
            tmp = serviceSibling(projectFolder, journal.name + TEMP_SUFFIX)
            val planJson = JSONArray()
            for (step in plan) {
                planJson.put(
                    JSONObject()
                        .put(FROM, step.from)
                        .put(TO, step.to)
                )
            }
            // Writing must be synced with the storage
            FileOutputStream(tmp).use { out ->
                out.write(planJson.toString().toByteArray())
                // Forces the bytes to storage before the rename, so the journal never appears with
                // partial content.
                out.fd.sync()
            }
            // Performing atomic movement to the journal file
            val success = tmp.renameTo(journal)
            if (!success) Logger.error("Remote config migration journal write failed")
            success
        } catch (e: Throwable) {
            Logger.error("Remote config migration journal write failed: ${e.message}", e)
            false
        } finally {
            // After a successful rename the temp file is gone; otherwise the leftover is removed
            // here.
            if (tmp != null && tmp.isFile) tmp.delete()
        }
    }

    /**
     * Both paths are relative to the project folder and are stored as the journal's from and to
     * fields.
     */
    data class MigrationStep(val from: String, val to: String)
}
