package com.eltenix.analytics.internal.backend.repository

/**
 * No remote config could be had.
 */
internal object RemoteConfigErr : RemoteConfigSealedClass()
