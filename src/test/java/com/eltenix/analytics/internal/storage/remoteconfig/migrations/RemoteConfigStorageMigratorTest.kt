/*
 * Checks RemoteConfigStorageMigrator on a temporary project folder. Folders that were nested
 * because an id held '/' are flattened into one folder named by getRemoteConfigFolderId. The
 * DTD_Active_ and DTD_Default_ prefixes and the file contents are kept, and ids without '/' are
 * left as they are. The migration writes a Version_1 entry, and once that entry exists a second
 * run changes nothing.
 */
package com.eltenix.analytics.internal.storage.remoteconfig.migrations

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteConfigStorageMigratorTest {

    @get:Rule
    val temporaryFolder = TemporaryFolder()

    /**
     * Creates the parent folders first, since writeText does not.
     */
    private fun write(projectFolder: File, path: String, text: String) {
        File(projectFolder, path).apply {
            parentFile?.mkdirs()
            writeText(text)
        }
    }

    @Test
    fun movesNestedFoldersToFolderIdsOnce() {
        // Creates eltenix_remotes/appKey inside the temporary folder.
        val projectFolder = temporaryFolder.newFolder("eltenix_remotes", "appKey")
        // Old layout: ids holding '/' made nested folders.
        write(projectFolder, "DTD_Active_a/b/NewConfig", "{\"k\":{\"1\":1}}")
        write(projectFolder, "DTD_Active_a/b/ActiveConfig", "{\"k\":{\"0\":1}}")
        write(projectFolder, "c/d/ActiveConfig", "{}")
        write(projectFolder, "DTD_Default_e/f/ActiveConfig", "{}")
        // An id without '/' needs no move.
        write(projectFolder, "u1/ActiveConfig", "{}")

        RemoteConfigStorageMigrator().migrateIfNeeded(projectFolder)

        // The expected name is built with the same function the migrator uses.
        val active = File(projectFolder, "DTD_Active_" + getRemoteConfigFolderId("a/b"))
        assertEquals("{\"k\":{\"1\":1}}", File(active, "NewConfig").readText())
        assertEquals("{\"k\":{\"0\":1}}", File(active, "ActiveConfig").readText())
        assertTrue(File(projectFolder, getRemoteConfigFolderId("c/d") + "/ActiveConfig").isFile)
        assertTrue(File(projectFolder, "DTD_Default_" + getRemoteConfigFolderId("e/f") + "/ActiveConfig").isFile)
        assertTrue(File(projectFolder, "u1/ActiveConfig").isFile)
        val expected = setOf(
            "DTD_Active_" + getRemoteConfigFolderId("a/b"),
            getRemoteConfigFolderId("c/d"),
            "DTD_Default_" + getRemoteConfigFolderId("e/f"),
            "u1",
            "Version_1"
        )
        assertEquals(expected, projectFolder.list()!!.toSet())
        // Nothing is left or added beside appKey in eltenix_remotes.
        assertEquals(setOf("appKey"), projectFolder.parentFile!!.list()!!.toSet())

        // The recorded version keeps the second run from touching anything.
        write(projectFolder, "g/h/NewConfig", "{}")
        RemoteConfigStorageMigrator().migrateIfNeeded(projectFolder)

        assertTrue(File(projectFolder, "g/h/NewConfig").isFile)
        // The new nested g/h stays, so the listing gains g.
        assertEquals(expected + "g", projectFolder.list()!!.toSet())
    }
}
