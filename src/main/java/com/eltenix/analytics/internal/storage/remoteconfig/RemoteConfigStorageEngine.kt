/*
 * Satisfies IRemoteConfigStorage without storing anything: lifecycle, file and write methods do
 * nothing, getActiveConfig always yields an empty map and both user checks always answer false.
 * The only state is the currentConfigIsUsed flag, set and read through its accessors, plus an
 * optional onComplete callback that readConfig invokes when it is non-null.
 */
package com.eltenix.analytics.internal.storage.remoteconfig

import android.content.Context
import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue

@Suppress("EmptyFunctionBlock")
class RemoteConfigStorageEngine: IRemoteConfigStorage {
    override fun activateNewConfig() {

    }

    override fun deleteActiveConfigFiles() {

    }

    override fun removeInactiveConfigFolders(usersIds: List<String>) {

    }

    override fun deleteTestExperimentFiles() {

    }

    override fun clearLocalConfigs() {

    }

    override fun awaitIfRead() {

    }

    override fun resetIsReady() {

    }

    override fun initialize(appKey: String, context: Context) {

    }

    override fun renameActiveConfigFolder(userId: String?, isDefaultUser: Boolean) {

    }

    /**
     * Returns false for any pair of user IDs.
     */
    override fun isUserCanBeReplaced(fromUserId: String, toUserId: String): Boolean {
        return false
    }

    override fun isUserCanBeChanged(userId: String): Boolean {
        return false
    }

    private var currentConfigIsUsed: Boolean = false

    override fun getCurrentConfigIsUsed(): Boolean = currentConfigIsUsed

    override fun setCurrentConfigIsUsed(currentConfigIsUsed: Boolean) {
        this.currentConfigIsUsed = currentConfigIsUsed
    }

    /**
     * A fresh empty map, regardless of what updateNewConfig or writeConfig received.
     */
    override fun getActiveConfig(): Map<String, ConfigValue> {
        return mapOf()
    }

    @Suppress("EmptyFunctionBlock")
    override fun updateNewConfig(newConfig: Map<String, ConfigValue>) {
    }

    override fun writeConfig(
        userId: String,
        isDefault: Boolean,
        config: Map<String, ConfigValue>,
        testConfig: Map<String, ConfigValue>
    ) {
    }

    override fun setCountingType(isUserCounting: Boolean) {
    }

    private var onComplete: (() -> Unit)? = null
    override fun readConfig(userId: String?) {
        // Reads nothing; it only signals completion through onComplete if one is set.
        onComplete?.let { it() }
    }

    override fun renameConfig(fromUserId: String, toUserId: String) {
    }
}
