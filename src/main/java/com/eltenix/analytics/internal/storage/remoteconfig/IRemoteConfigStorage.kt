/*
 * Declares the per-user remote config store the SDK drives: a project is initialized once, configs
 * are read, written, activated and handed between user ids, and folders of users no longer in use
 * are removed. Callers that need the config can block in awaitIfRead until a read has finished.
 * Nothing here holds state; each implementation keeps its own.
 */
package com.eltenix.analytics.internal.storage.remoteconfig

import android.content.Context
import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue

/**
 * The per-user store of remote configs. RemoteConfigStorage keeps them in files;
 * RemoteConfigStorageEngine, used until remote config starts, keeps nothing.
 */
interface IRemoteConfigStorage {

    fun getCurrentConfigIsUsed(): Boolean

    fun setCurrentConfigIsUsed(currentConfigIsUsed: Boolean)

    /**
     * Prepares (and migrates) the folder of the project [appKey].
     */
    fun initialize(appKey: String, context: Context)

    /**
     * Gives the active folder to [userId]; a null id does nothing.
     */
    fun renameActiveConfigFolder(userId: String?, isDefaultUser: Boolean)

    fun renameConfig(fromUserId: String, toUserId: String)

    fun deleteTestExperimentFiles()

    /**
     * Reads the config of [userId]: null keeps the active user, "" selects the default user.
     */
    fun readConfig(userId: String?)

    fun deleteActiveConfigFiles()

    fun removeInactiveConfigFolders(usersIds: List<String>)

    fun setCountingType(isUserCounting: Boolean)

    /**
     * Takes the same String-keyed map of ConfigValue that getActiveConfig returns.
     */
    fun updateNewConfig(newConfig: Map<String, ConfigValue>)

    /**
     * Null while no active config has been read or written.
     */
    fun getActiveConfig(): Map<String, ConfigValue>?

    fun writeConfig(
        userId: String,
        isDefault: Boolean,
        config: Map<String, ConfigValue>,
        testConfig: Map<String, ConfigValue>
    )

    fun activateNewConfig()

    /**
     * Blocks until the config has been read (at most a few seconds).
     */
    fun awaitIfRead()

    fun isUserCanBeChanged(userId: String): Boolean

    /**
     * Takes the same pair of ids as renameConfig, in the same order.
     */
    fun isUserCanBeReplaced(fromUserId: String, toUserId: String): Boolean

    fun resetIsReady()

    fun clearLocalConfigs()
}
