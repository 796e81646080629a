/*
 * The result type that a config request and JsonParser.parseConfig return.
 */
package com.eltenix.analytics.internal.backend

/**
 * The answer to a config request: the SDK config, or [ConfigErr] when none could be had.
 */
sealed class BackendConfig

object ConfigErr : BackendConfig()
