/*
 * Tests how RemoteConfigStorage lays out folders under filesDir/eltenix_remotes/rules. There is
 * one folder per user: DTD_Active_ marks the active user's folder, DTD_Default_ marks the default
 * user's, and a '/' in an id is escaped as %2F. File work finishes asynchronously, so folders()
 * waits with awaitConfigFiles before listing and leaves out the Version_ entry. The test writes,
 * restarts, switches users, renames, changes the counting type and removes folders, checking the
 * folder set after each step.
 */
package com.eltenix.analytics.internal.storage.remoteconfig

import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource.AbTest
import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource.Remote
import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue
import com.eltenix.analytics.internal.modues.abtest.awaitConfigFiles
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RemoteConfigStorageTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun folders() = File(app.filesDir, "eltenix_remotes/rules").also { awaitConfigFiles() }.list()!!.filterNot { it.startsWith("Version_") }.toSet()
    private fun storage() = RemoteConfigStorage().apply { initialize("rules", app) }

    @Test
    fun foldersFollowTheActiveUserAndConfigsSurviveARestart() {
        val a = mapOf("a" to ConfigValue(1, Remote))
        storage().apply {
            // "d" written with true ends up as the DTD_Default_d folder; the AbTest value t does
            // not come back after the restart.
            writeConfig("d", true, a, mapOf("t" to ConfigValue(true, AbTest)))
            updateNewConfig(a)
            activateNewConfig()
            // The default user's next write keeps its own active folder.
            writeConfig("d", true, a, mapOf())
        }
        assertEquals(setOf("DTD_Active_DTD_Default_d"), folders())
        // A restart reads the default user's active files back (values as text); test files are dropped.
        val s = storage().apply { readConfig(""); awaitIfRead() }
        // The integer 1 comes back as the string "1".
        assertEquals(mapOf("a" to ConfigValue("1", Remote)), s.getActiveConfig())
        assertEquals(setOf("ActiveConfig", "NewConfig"), File(app.filesDir, "eltenix_remotes/rules/DTD_Active_DTD_Default_d").list()!!.toSet())
        // Another user's write takes A_ from the default folder; reading "" gives it back.
        s.writeConfig("u/1", false, a, mapOf())
        // "u/1" is stored as u%2F1 and becomes active, and the default folder loses its
        // DTD_Active_ prefix.
        assertEquals(setOf("DTD_Default_d", "DTD_Active_u%2F1"), folders())
        s.readConfig("")
        // Reading "" moves the active prefix back to the default folder.
        assertEquals(setOf("DTD_Active_DTD_Default_d", "u%2F1"), folders())
        // The active folder, the default user's, becomes DTD_Active_u2 and drops the DTD_Default_
        // prefix.
        s.renameActiveConfigFolder("u2", false)
        s.renameConfig("u/1", "u3")
        // u2 is the active folder, and renameConfig leaves it as it is; only u%2F1 was renamed, to
        // u3.
        s.renameConfig("u2", "u4")
        assertEquals(setOf("DTD_Active_u2", "u3"), folders())
        assertFalse(s.isUserCanBeChanged("u2"))
        assertTrue(s.isUserCanBeChanged("u3"))
        // An inactive user (u3) can replace the active one (u2).
        assertTrue(s.isUserCanBeReplaced("u3", "u2"))
        // Device counting: no user change; the marker goes with user counting.
        s.setCountingType(false)
        awaitConfigFiles()
        assertFalse(s.isUserCanBeChanged("u3"))
        s.setCountingType(true)
        // Only the listed inactive folder, u3, is deleted; the active one stays.
        s.removeInactiveConfigFolders(listOf("u3"))
        assertEquals(setOf("DTD_Active_u2"), folders())
    }
}
