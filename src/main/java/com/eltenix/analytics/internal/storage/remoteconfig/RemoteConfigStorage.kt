/*
 * Persists per-user remote config maps as JSON files in folders under an app-key directory, and
 * mirrors the active and pending maps in memory. Folder roles live in the folder names: A_ marks
 * the active user's folder, D_ a default user's folder, and a DeviceCounting marker file switches
 * to device counting. Most calls queue their file work on remoteConfigStorageQueue, and queued
 * tasks return early until the queued initialize task has set fileDirectory. readConfig picks or
 * renames the active folder and loads NewConfig and ActiveConfig with their test overlays;
 * writeConfig stores a fresh NewConfig, and activateNewConfig promotes it to ActiveConfig.
 * awaitIfRead lets a caller block briefly until a read finishes.
 */
package com.eltenix.analytics.internal.storage.remoteconfig

import android.content.Context
import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.storage.remoteconfig.migrations.RemoteConfigStorageMigrator
import com.eltenix.analytics.internal.storage.remoteconfig.migrations.getRemoteConfigFolderId
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Keeps remote configs per user under filesDir/eltenix_remotes/<appKey>/, one folder per user id.
 * The active user's folder carries the A_ prefix, and a default active user carries A_ followed by
 * D_. For example, "DTD_Active_DTD_Default_u1". File work is posted to remoteConfigStorageQueue,
 * while the in-memory maps are read directly by callers.
 */
internal class RemoteConfigStorage : IRemoteConfigStorage {

    /**
     * Root app folder, set only by the queued initialize task. It is null before that task runs or
     * if the folder could not be created, and then most operations return early or return false.
     */
    private var fileDirectory: File? = null

    /**
     * Current user's folder, set by readConfig, writeConfig and renameActiveConfigFolder;
     * deleteTestExperimentFiles, deleteActiveConfigFiles and activateNewConfig act on it.
     */
    private var activeUserFolder: File? = null

    /**
     * Chained callbacks run at the end of each queued readConfig, whether or not the read threw;
     * they are set only through setOnCompleteCallback, under lock.
     */
    private var onComplete: (() -> Unit)? = null
    /**
     * In-memory ActiveConfig with the ActiveTestConfig entries laid over it. It is null when no
     * file was read or after clearLocalConfigs, and an empty map after deleteActiveConfigFiles
     * removed the file.
     */
    private var localActiveConfig: Map<String, ConfigValue>? = null
    /**
     * In-memory NewConfig with the NewTestConfig entries laid over it, or a map set directly by
     * updateNewConfig; null and empty follow the same rules as the active map.
     */
    private var localNewConfig: Map<String, ConfigValue>? = null
    private var appKey: String? = null
    /**
     * True once a queued readConfig reached its end without throwing; resetIsReady clears it, so
     * awaitIfRead blocks again.
     */
    private var isRead = false
    private var currentConfigIsUsed = false

    /**
     * Last folder id checked by isUserCanBeChanged or isUserCanBeReplaced, or null for an empty
     * id; isUserCanBeChanged only keeps an active default user when this is null.
     */
    private var prevUserId: String? = null

    override fun getCurrentConfigIsUsed(): Boolean = currentConfigIsUsed

    override fun setCurrentConfigIsUsed(currentConfigIsUsed: Boolean) {
        this.currentConfigIsUsed = currentConfigIsUsed
    }

    /**
     * Creates filesDir/eltenix_remotes/<projectFolderName> when missing and returns it; any thrown
     * error is printed and yields null, which leaves the storage without a root.
     */
    private fun createRemoteConfigFolder(
        context: Context,
        projectFolderName: String
    ): File? {
        return try {
            val remotesFile = File(context.filesDir, ELTENIX_REMOTES)
            if (!remotesFile.exists()) {
                remotesFile.mkdirs()
            }

            val appFolder = File(remotesFile, projectFolderName)
            if (!appFolder.exists()) {
                appFolder.mkdirs()
            }
            appFolder
        } catch (t: Throwable) {
            t.printStackTrace()
            null
        }
    }

    /**
     * appKey is stored at once, but the folder is created and migrated on the queue, so later
     * queued tasks see fileDirectory only after migration has run.
     */
    override fun initialize(appKey: String, context: Context) {
        this.appKey = appKey
        QueueManager.remoteConfigStorageQueue {
            val fileDirectory = createRemoteConfigFolder(context, appKey)
            RemoteConfigStorageMigrator().migrateIfNeeded(fileDirectory)
            this.fileDirectory = fileDirectory
        }
    }

    /**
     * Renames whichever folder carries A_ to the active name of the given user, putting D_ after
     * A_ for a default user. A null id does nothing, and so does a root with no A_ folder. For
     * example, with folder id u2 and isDefaultUser true, DTD_Active_u1 becomes
     * DTD_Active_DTD_Default_u2.
     */
    override fun renameActiveConfigFolder(userId: String?, isDefaultUser: Boolean) {
        val folderIdentifierName = userId?.let {
            getRemoteConfigFolderId(userId)
        }
        QueueManager.remoteConfigStorageQueue {
            if (folderIdentifierName == null) return@remoteConfigStorageQueue
            val fileDirectory = fileDirectory ?: return@remoteConfigStorageQueue
            try {
                val currentUserFolder = getAllFolders(fileDirectory)
                    .firstOrNull { file -> file.name.startsWith(A_) }

                if (currentUserFolder == null) return@remoteConfigStorageQueue
                val renamedFolder = if (isDefaultUser) {
                    File(fileDirectory, A_ + D_ + folderIdentifierName)
                } else {
                    File(fileDirectory, A_ + folderIdentifierName)
                }
                currentUserFolder.renameTo(renamedFolder)

                activeUserFolder = renamedFolder
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    /**
     * Renames only the plain, unprefixed folder of fromUserId to toUserId's folder id; folders
     * carrying A_ or D_ do not match, and a missing source folder does nothing.
     */
    override fun renameConfig(fromUserId: String, toUserId: String) {
        val oldUserFolderName = getRemoteConfigFolderId(fromUserId)
        val newUserFolderName = getRemoteConfigFolderId(toUserId)
        QueueManager.remoteConfigStorageQueue {
            val fileDirectory = fileDirectory ?: return@remoteConfigStorageQueue
            try {
                val userFolder = File(fileDirectory, oldUserFolderName)
                if (userFolder.exists()) {
                    userFolder.renameTo(
                        File(fileDirectory, newUserFolderName)
                    )
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    /**
     * Removes the NewTestConfig and ActiveTestConfig files and leaves the main config files. It
     * runs inline and is called only from queued tasks.
     */
    private fun deleteTestExperimentFiles(activeUserFolder: File) {
        try {
            val newTestConfigFile = File(activeUserFolder, NEW_TEST_CONFIG)
            val activeTestConfigFile = File(activeUserFolder, ACTIVE_TEST_CONFIG)

            if (newTestConfigFile.exists()) newTestConfigFile.delete()
            if (activeTestConfigFile.exists()) activeTestConfigFile.delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun deleteTestExperimentFiles() {
        QueueManager.remoteConfigStorageQueue {
            val activeUserFolder = activeUserFolder ?: return@remoteConfigStorageQueue
            deleteTestExperimentFiles(activeUserFolder)
        }
    }

    /**
     * Renames folder to fromPrefix + toSuffix inside fileDirectory and returns that target path; a
     * null folder gives null. For example, folder u1 with A_ and u1 becomes DTD_Active_u1.
     */
    private fun renameFolderWithPrefix(
        folder: File?, fromPrefix: String, toSuffix: String
    ): File? {
        if (folder == null) return null
        return File(fileDirectory, fromPrefix + toSuffix).apply {
            folder.renameTo(this)
        }
    }

    /**
     * Strips prefix from the folder name and renames the folder to the result, so a name without
     * the prefix is renamed to itself. For example, DTD_Active_DTD_Default_u1 with A_ becomes
     * DTD_Default_u1.
     */
    private fun deleteFolderPrefix(
        folder: File?, prefix: String
    ): File? {
        if (folder == null) return null
        val oldName = folder.name.removePrefix(prefix)
        return File(fileDirectory, oldName).apply {
            folder.renameTo(this)
        }
    }

    /**
     * Lists root entries except the DeviceCounting marker and the migration bookkeeping entries. A
     * null listing, as for a missing or unreadable directory, becomes an empty list.
     */
    private fun getAllFolders(fileDirectory: File): List<File> {
        return fileDirectory
            .listFiles()
            ?.filter {
                !(it.name == DEVICE_COUNTING || it.name == "MigrationJournal" || it.name.startsWith("Version_"))
            } ?: emptyList()
    }

    /**
     * Guards the chaining of onComplete and the clearing of the in-memory maps.
     */
    private val lock = Object()
    /**
     * Chooses the active folder from the user id, loads its configs into memory and records the
     * folder. A null id keeps the current active folder, a non-empty id activates that user's
     * folder, and an empty id activates the default user's folder. The cacheTestExperiment flag
     * and the folder id are read on the calling thread before queuing.
     */
    override fun readConfig(userId: String?) {
        val folderIdentifierName = userId?.let { getRemoteConfigFolderId(userId) }
        val isCacheTestExperiment = Core.instance.abTestInitialData.cacheTestExperiment

        QueueManager.remoteConfigStorageQueue {
            try {
                val fileDirectory = fileDirectory ?: return@remoteConfigStorageQueue
                val folders = getAllFolders(fileDirectory)
                val isDeviceCounting: Boolean = File(fileDirectory, DEVICE_COUNTING).exists()
                // Indexes folders by role. A_+D_ names go under A_+D_, other A_ names under A_, D_
                // names under D_, and the rest under their own names. The check order matters
                // because every A_+D_ name also starts with A_. When several folders share a role,
                // the last one listed wins.
                val safeFolders = mutableMapOf<String, File>().apply {
                    folders.forEach { file ->
                        when {
                            file.name.startsWith(A_ + D_) -> {
                                put(A_ + D_, file)
                            }
                            file.name.startsWith(A_) -> {
                                put(A_, file)
                            }
                            file.name.startsWith(D_) -> {
                                put(D_, file)
                            }
                            else -> {
                                put(file.name, file)
                            }
                        }
                    }
                }
                val activeUserFolder = when {
                    folderIdentifierName == null -> {
                        safeFolders[A_ + D_]
                            ?: safeFolders[A_]
                    }
                    // Non-empty id. Under device counting, the first indexed folder, whatever its
                    // role, is renamed to A_ plus the id.
                    folderIdentifierName.isNotEmpty() -> when {
                        isDeviceCounting -> {
                            renameFolderWithPrefix(
                                safeFolders.values.firstOrNull(), A_, folderIdentifierName
                            )
                        }
                        else -> {
                            val current = safeFolders[A_ + D_]
                                ?: safeFolders[A_]
                            // Strips only A_, so a default active folder gives DTD_Default_u1 and
                            // differs from a plain id such as u1.
                            val currentName = current?.name?.removePrefix(A_)

                            if (currentName != folderIdentifierName) {
                                //user changed or create
                                val safeFile = safeFolders[A_ + D_]
                                val active = safeFolders[A_]
                                (safeFolders[folderIdentifierName]?.let {
                                    renameFolderWithPrefix(it, A_, folderIdentifierName)
                                } ?: renameFolderWithPrefix(
                                    safeFile, A_, folderIdentifierName
                                )).also {
                                    deleteFolderPrefix(safeFile, A_)
                                    deleteFolderPrefix(active, A_)
                                }
                            } else {
                                current
                            }
                        }
                    }
                    else -> when (folderIdentifierName) {
                        "" -> {
                            // Empty id: an existing A_+D_ folder is kept. Otherwise, under device
                            // counting, the first indexed folder gets A_+D_ plus its name without
                            // A_; for example, DTD_Active_u1 becomes DTD_Active_DTD_Default_u1.
                            safeFolders[A_ + D_] ?: when (isDeviceCounting) {
                                true -> {
                                    val firstFolder = safeFolders.values.firstOrNull()
                                    val firstFolderName = firstFolder?.name?.removePrefix(A_)
                                    File(fileDirectory, A_ + D_ + firstFolderName)
                                        .also {
                                            firstFolder?.renameTo(it)
                                        }
                                }
                                else -> {
                                    // Without device counting, the D_ folder gets A_ prepended, so
                                    // DTD_Default_u1 becomes DTD_Active_DTD_Default_u1, and the A_
                                    // folder loses its prefix. With no D_ folder the result is
                                    // null.
                                    renameFolderWithPrefix(
                                        safeFolders[D_],
                                        A_,
                                        safeFolders[D_]?.name ?: ""
                                    ).also {
                                        deleteFolderPrefix(safeFolders[A_], A_)
                                    }
                                }
                            }
                        }
                        else -> null
                    }
                }

                // Test overlays survive only when cacheTestExperiment is set; otherwise they are
                // deleted before reading, so the maps below hold base values only.
                if (activeUserFolder != null && !isCacheTestExperiment) deleteTestExperimentFiles(activeUserFolder)

                // When no folder was chosen, java.io.File treats these as bare relative names.
                val newConfigFile = File(activeUserFolder, NEW_CONFIG_NAME)
                val activeConfigFile = File(activeUserFolder, ACTIVE_CONFIG_NAME)
                val newTestConfigFile = File(activeUserFolder, NEW_TEST_CONFIG)
                val activeTestConfigFile = File(activeUserFolder, ACTIVE_TEST_CONFIG)

                // The base map comes from NewConfig, with NewTestConfig entries laid over it, so a
                // test key replaces a base key with the same name. With no NewConfig the result is
                // null, even when a test file exists.
                val newConfig = when {
                    newConfigFile.exists() -> {
                        fromJson(JSONObject(newConfigFile.readText()))
                            .toMutableMap()
                            .apply {
                                if (newTestConfigFile.exists()) {
                                    putAll(
                                        fromJson(JSONObject(newTestConfigFile.readText()))
                                    )
                                }
                            }
                    }
                    else -> null
                }
                // Replaced whether or not the file existed, so switching users drops the previous
                // user's pending values.
                localNewConfig = newConfig

                val activeConfig = when {
                    activeConfigFile.exists() -> {
                        fromJson(JSONObject(activeConfigFile.readText()))
                            .toMutableMap()
                            .apply {
                                if (activeTestConfigFile.exists()) {
                                    putAll(
                                        fromJson(JSONObject(activeTestConfigFile.readText()))
                                    )
                                }
                            }
                    }
                    else -> null
                }
                // Same rule as the pending map: a user without ActiveConfig leaves the active map
                // null.
                localActiveConfig = activeConfig
                this.activeUserFolder = activeUserFolder

                // Any parse or I/O error skips the assignments after it and leaves isRead false,
                // yet onComplete below still runs, so waiters are released.
                isRead = true
            } catch (t: Throwable) {
                t.printStackTrace()
            }
            onComplete?.invoke()
        }
    }

    /**
     * Runs on the calling thread, not the queue. Each in-memory map becomes empty only when its
     * main file existed; test overlay files are deleted without touching memory.
     */
    override fun deleteActiveConfigFiles() {
        val activeUserFolder: File? = this.activeUserFolder

        activeUserFolder?.let {
            try {
                val newConfigFile = File(it, NEW_CONFIG_NAME)
                val activeConfigFile = File(it, ACTIVE_CONFIG_NAME)
                val newTestConfigFile = File(it, NEW_TEST_CONFIG)
                val activeTestConfigFile = File(it, ACTIVE_TEST_CONFIG)

                if (newConfigFile.exists()) {
                    localNewConfig = mutableMapOf()
                    newConfigFile.delete()
                }
                if (activeConfigFile.exists()) {
                    localActiveConfig = mutableMapOf()
                    activeConfigFile.delete()
                }

                if (newTestConfigFile.exists()) newTestConfigFile.delete()
                if (activeTestConfigFile.exists()) activeTestConfigFile.delete()
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    /**
     * Deletes, with their contents, the folders whose name without a leading D_ equals one of the
     * given users' folder ids. For example, DTD_Default_u1 and u1 both match u1, while
     * DTD_Active_u1 does not.
     */
    override fun removeInactiveConfigFolders(usersIds: List<String>) {
        val modifiedUsersIds = usersIds.map { userId ->
            getRemoteConfigFolderId(userId)
        }
        QueueManager.remoteConfigStorageQueue {
            try {
                val fileDirectory = fileDirectory ?: return@remoteConfigStorageQueue
                getAllFolders(fileDirectory).forEach { folder ->
                    val folderName = folder.name.removePrefix(D_)
                    modifiedUsersIds.forEach {
                        if (folderName == it) {
                            folder.deleteRecursively()
                        }
                    }
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    /**
     * A present DeviceCounting marker file means device counting, and user counting removes it;
     * readConfig, isUserCanBeChanged and isUserCanBeReplaced check for the file.
     */
    override fun setCountingType(isUserCounting: Boolean) {
        QueueManager.remoteConfigStorageQueue {
            val fileDirectory = fileDirectory ?: return@remoteConfigStorageQueue
            try {
                val deviceCountingFile = File(fileDirectory, DEVICE_COUNTING)
                when (isUserCounting) {
                    true -> if (deviceCountingFile.exists()) deviceCountingFile.delete()
                    else -> if (!deviceCountingFile.exists()) deviceCountingFile.createNewFile()
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    /**
     * Replaces only the pending in-memory map and leaves the files alone. activateNewConfig then
     * copies this map into memory but promotes whatever NewConfig is on disk.
     */
    override fun updateNewConfig(newConfig: Map<String, ConfigValue>) {
        localNewConfig = newConfig
    }

    override fun getActiveConfig(): Map<String, ConfigValue>? = localActiveConfig

    /**
     * Makes the user's folder the active one, writes config to NewConfig, and writes testConfig to
     * NewTestConfig when it is non-empty. The first folder carrying A_ loses its prefix unless it
     * already belongs to this user. Memory is not updated here. For example, for user u2 with
     * isDefault false and DTD_Active_u1 present, u1 is renamed back and DTD_Active_u2 receives the
     * files.
     */
    override fun writeConfig(
        userId: String,
        isDefault: Boolean,
        config: Map<String, ConfigValue>,
        testConfig: Map<String, ConfigValue>
    ) {

        val folderIdentifierName: String = getRemoteConfigFolderId(userId)
        val userFolderName = if (isDefault) D_ + folderIdentifierName else folderIdentifierName

        QueueManager.remoteConfigStorageQueue {
            val fileDirectory = fileDirectory ?: return@remoteConfigStorageQueue
            try {
                getAllFolders(fileDirectory)
                    .firstOrNull { folder ->
                        folder.name.startsWith(A_)
                    }
                    ?.let { folder ->
                        val folderName = folder.name.removePrefix(A_)
                        if (folderName != userFolderName) {
                            try {
                                folder.renameTo(
                                    File(
                                        fileDirectory, folderName
                                    )
                                )
                            } catch (t: Throwable) {
                                t.printStackTrace()
                            }
                        }
                    }

                val activeUserFolderName =
                    A_ + userFolderName

                // A plain folder with this user's id is not reused here; mkdirs creates a separate
                // A_ folder beside it.
                File(fileDirectory, activeUserFolderName).apply {
                    if (!exists()) mkdirs()
                    activeUserFolder = this
                }.also { userFolder ->
                    val fileNew = File(userFolder, NEW_CONFIG_NAME)
                    fileNew.writeText(toJson(config).toString())

                    // An empty testConfig leaves any earlier NewTestConfig in the folder.
                    if (testConfig.isNotEmpty()) {
                        val fileTestNew = File(userFolder, NEW_TEST_CONFIG)
                        fileTestNew.writeText(toJson(testConfig).toString())
                    }
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    /**
     * Memory switches at once on the calling thread, and a null pending map keeps the current
     * active map. On the queue, NewConfig replaces ActiveConfig and NewTestConfig replaces
     * ActiveTestConfig, each only when the new file exists, so a missing new test file leaves the
     * old active test file in place.
     */
    override fun activateNewConfig() {
        localNewConfig?.also { localActiveConfig = it }

        QueueManager.remoteConfigStorageQueue {
            try {
                val activeUserFolder = activeUserFolder ?: return@remoteConfigStorageQueue
                val newConfigFile = File(activeUserFolder, NEW_CONFIG_NAME)
                val activeConfigFile = File(activeUserFolder, ACTIVE_CONFIG_NAME)

                if (newConfigFile.exists()) {
                    if (activeConfigFile.exists()) activeConfigFile.delete()
                    newConfigFile.renameTo(File(activeUserFolder, ACTIVE_CONFIG_NAME))
                }

                val newTestConfigFile = File(activeUserFolder, NEW_TEST_CONFIG)
                val activeTestConfigFile = File(activeUserFolder, ACTIVE_TEST_CONFIG)

                if (newTestConfigFile.exists()) {
                    if (activeTestConfigFile.exists()) activeTestConfigFile.delete()
                    newTestConfigFile.renameTo(File(activeUserFolder, ACTIVE_TEST_CONFIG))
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    /**
     * Adds the callback to those stored at once. The queued check fires them right away if the read
     * has already finished; otherwise readConfig fires them when done.
     */
    private fun setOnCompleteCallback(
        onComplete: () -> Unit
    ) {
        // Chaining keeps earlier waiters. Callbacks are never removed, so every later read fires
        // all of them again.
        synchronized(lock) {
            val previous = this.onComplete
            this.onComplete = { previous?.invoke(); onComplete() }
        }

        QueueManager.remoteConfigStorageQueue {
            if (isRead) {
                this@RemoteConfigStorage.onComplete?.invoke()
            }
        }
    }

    /**
     * Blocks the caller for up to five seconds until a queued read completes. The latch result is
     * ignored, so after a timeout it returns anyway and callers find whatever maps are in memory.
     */
    override fun awaitIfRead() {
        if (!isRead) {
            val latch = CountDownLatch(1)
            setOnCompleteCallback {
                latch.countDown()
            }
            latch.await(5L, TimeUnit.SECONDS)
        }
    }

    /**
     * Each value is an object with one entry that maps the value string to a source code. For
     * example, {"k":{"42":1}} gives k -> ConfigValue("42", the source whose value is 1). An empty
     * inner object gives code 0, and a code with no matching DTDRemoteConfigSource drops the key.
     * A non-integer code throws and aborts the read.
     */
    private fun fromJson(json: JSONObject): MutableMap<String, ConfigValue> {
        val values = mutableMapOf<String, ConfigValue>()
        for (key in json.keys()) {
            val value = json.getJSONObject(key)
            val valueJson = JSONObject(value.toString())
            val configValueKey = valueJson.keys()
            val configValue = if (configValueKey.hasNext()) {
                val configKey = configValueKey.next()
                configKey to valueJson.getInt(configKey)
            } else {
                "" to 0
            }
            val typeValue = DTDRemoteConfigSource.values().find { it.value == configValue.second }
            if (typeValue != null) {
                values[key] = ConfigValue(configValue.first, typeValue)
            }
        }
        return values
    }

    /**
     * Inverse of fromJson: each key maps to an object with the value's string form as its key and
     * the source code as its value. Every key from the map constructor is overwritten, so only
     * these objects remain.
     */
    private fun toJson(map: Map<String, ConfigValue>): JSONObject {
        val json = JSONObject(map)
        map.forEach { (key, value) ->
            val configValueJson = JSONObject()
                .apply {
                    put(value.value.toString(), value.source.value)
                }
            json.put(key, configValueJson)
        }
        return json
    }

    /**
     * Runs on the calling thread and reads the disk directly, so it sees the folder names left by
     * queued tasks so far. It returns false under device counting, when the target is already the
     * active user, and when a default user is active, no earlier id was checked and no folder
     * matches the target.
     */
    override fun isUserCanBeChanged(userId: String): Boolean {
        val userFolderName = getRemoteConfigFolderId(userId)
        val fileDirectory = fileDirectory ?: return false
        val isDeviceCounting: Boolean = File(fileDirectory, DEVICE_COUNTING).exists()

        return when (isDeviceCounting) {
            true -> false
            else -> {
                val folders = getAllFolders(fileDirectory)

                val isDefaultUser = folders.find { file ->
                    file.name.contains(A_ + D_)
                } != null

                // folder id of the currently active user, without the active prefix
                val current: String? = folders.find { file ->
                    file.name.contains(A_)
                }?.name?.removePrefix(A_)

                val isDefault = when {
                    isDefaultUser -> {
                        if (prevUserId == null) {
                            val activeUserExists = folders.any { file: File ->
                                file.name.removePrefix(A_).removePrefix(D_) == userFolderName
                            }
                            !activeUserExists
                        } else false
                    }
                    else -> false
                }
                // Recorded after the check, so only a first call, or one after an empty id, takes
                // the default branch above.
                prevUserId = if (userFolderName.isNotEmpty()) userFolderName else null

                !isDefault
                        && userFolderName != current
            }
        }
    }

    override fun resetIsReady() {
        isRead = false
    }

    override fun clearLocalConfigs() {
        synchronized(lock) {
            localActiveConfig = null
            localNewConfig = null
        }
    }

    /**
     * Returns true only without device counting, with distinct ids, with a folder for fromUserId
     * under any prefix, and when toUserId's folder is the active one. For example, with
     * DTD_Active_u2 and u1 present, replacing u1 with u2 gives true. With no active folder it
     * returns false.
     */
    override fun isUserCanBeReplaced(fromUserId: String, toUserId: String): Boolean {
        val fromFolderId = getRemoteConfigFolderId(fromUserId)
        val toFolderId = getRemoteConfigFolderId(toUserId)
        val fileDirectory = fileDirectory ?: return false
        return when (File(fileDirectory, DEVICE_COUNTING).exists()) {
            true -> false
            else -> {
                val folders = getAllFolders(fileDirectory)

                // nothing to replace when both ids point to the same folder
                if (fromFolderId == toFolderId) return false

                folders.find { file ->
                    file.name
                        .removePrefix(A_)
                        .removePrefix(D_) == fromFolderId
                } ?: return false

                // folder id of the currently active user, without the active prefix
                val current: String = folders.find { file ->
                    file.name.contains(A_)
                }?.name?.removePrefix(A_) ?: return false

                // Recorded only after the earlier checks pass, unlike isUserCanBeChanged, which
                // records it on every call made without device counting.
                prevUserId = if (toFolderId.isNotEmpty()) toFolderId else null

                current == toFolderId
            }
        }
    }

    /**
     * Folder prefixes and file names. Existing folders and files are found only by these exact
     * names, and readConfig tells folder roles apart by these prefixes.
     */
    companion object {
        const val ELTENIX_REMOTES = "eltenix_remotes"
        const val D_ = "DTD_Default_"
        const val A_ = "DTD_Active_"
        const val ACTIVE_CONFIG_NAME = "ActiveConfig"
        const val NEW_CONFIG_NAME = "NewConfig"
        const val ACTIVE_TEST_CONFIG = "ActiveTestConfig"
        const val NEW_TEST_CONFIG = "NewTestConfig"
        const val DEVICE_COUNTING = "DeviceCounting"
    }
}
