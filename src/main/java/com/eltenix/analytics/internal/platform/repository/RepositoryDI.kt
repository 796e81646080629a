/*
 * Holds lazily built repositories around one Context, each created on first access and reused
 * afterwards. PUBLICATION mode lets concurrent first accesses each run the initializer, but all
 * callers receive the first value stored.
 */
package com.eltenix.analytics.internal.platform.repository

import android.content.Context
import com.eltenix.analytics.internal.platform.repository.android.AndroidApplication
import com.eltenix.analytics.internal.platform.repository.android.AndroidConstants
import com.eltenix.analytics.internal.platform.repository.android.AndroidContextAPI
import com.eltenix.analytics.internal.platform.repository.playservice.ReferrerClient
import com.eltenix.analytics.internal.platform.repository.utils.ElteNixUdid

class RepositoryDI(val context: Context) {

    /**
     * The shared instance keeps listener state, so every caller's start or stop call replaces the
     * listener of the previous one.
     */
    internal val playServiceRepository: PlayServiceRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        PlayServiceRepository(
            ReferrerClient(context)
        )
    }

    internal val googleApiRepository: GoogleApiRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        GoogleApiRepository(context)
    }

    internal val huaweiApiRepository: HuaweiApiRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        HuaweiApiRepository(context)
    }

    /**
     * DeviceRepository gets its own AndroidConstants, AndroidContextAPI and ElteNixUdid; none are
     * shared with other repositories.
     */
    internal val deviceRepository: DeviceRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        DeviceRepository(
            androidConstants = AndroidConstants(),
            androidContextAPI = AndroidContextAPI(context),
            elteNixUdid = ElteNixUdid()
        )
    }

    /**
     * Application metadata is read through a single AndroidApplication that this repository owns.
     */
    internal val applicationRepository: ApplicationRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        ApplicationRepository(AndroidApplication(context))
    }
}
