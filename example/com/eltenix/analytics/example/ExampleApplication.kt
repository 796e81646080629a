/*
 * Stands up a local backend replacement that serves a fixed remote config, points the SDK's
 * analytics proxy at it, and then starts the SDK. The SDK is started with a listener that prints
 * each config change and raises the flag the test waits on.
 */
package com.eltenix.analytics.example

import android.app.Application
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.external.abtest.DTDRemoteConfigUpdate
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.stub.BackendReplacement
import com.eltenix.analytics.stub.installRemoteConfig
import org.json.JSONObject

/**
 * The host's part: starts the analytics backend replacement on localhost, points the SDK at it and
 * starts the SDK with a remote config listener that prints what it hears.
 */
class ExampleApplication : Application() {
    /**
     * Created with the application, so the test can read what the backend received.
     */
    val backend = BackendReplacement()
    /**
     * The listener writes this on the SDK's own thread and the test thread reads it, hence
     * volatile.
     */
    @Volatile var configHeard = false

    override fun onCreate() {
        super.onCreate()
        backend.installRemoteConfig().remoteConfig =
            JSONObject("""{"remoteVersion":1,"experimentsVersion":1,"remoteParameters":{"greeting":"hello","lives":3}}""")
        Core.instance.analyticsProxy.setCustomUrl(backend.start())
        Core.instance.initialize(this, "example-app-key", remoteConfigListener = object : DTDRemoteConfigListener {
            override fun onChanged(update: DTDRemoteConfigUpdate) {
                println("Remote config listener heard: " + update.changes.joinToString { "${it.key} (${it.source})" })
                configHeard = true
            }
        })
    }
}
