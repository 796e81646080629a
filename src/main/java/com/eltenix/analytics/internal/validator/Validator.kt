/*
 * Holds the shared argument checks, which log an error and return false on failure. It also holds
 * the event exclusions from the SDK config, which updateExclusions replaces as a whole and
 * isExcluded reads.
 */
package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.internal.logger.Logger

/**
 * Argument checks shared by the proxies, and the exclusions of the SDK config.
 */
internal object Validator {

    /**
     * Event code to excluded keys, as the project service last set them. An empty key list excludes
     * the whole event.
     */
    @Volatile
    private var exclusions: Map<String, List<String>> = emptyMap()

    fun updateExclusions(exclusions: Map<String, List<String>>) {
        // Stores a fresh copy of every key list, so changes the caller makes to its lists
        // afterwards are not seen; the whole map is swapped in one volatile write.
        this.exclusions = exclusions.mapValues { it.value.toList() }
    }

    /**
     * True when the config excludes the whole event forModule, or the given key of it. The match is
     * case-sensitive. A null key matches only a whole-event exclusion; a validated social post is
     * keyed on its network name, any other key on its string form.
     */
    fun isExcluded(forModule: String, forKey: Any?): Boolean {
        // An event code with no entry is never excluded.
        val keys = exclusions[forModule] ?: return false
        val excluded = if (keys.isEmpty()) {
            true
        } else {
            val key = when (forKey) {
                null -> null
                is ValidatorRules.SocialNetworkPostData -> forKey.name
                else -> forKey.toString()
            }
            // For exclusions {"ce": ["a"]}, isExcluded("ce", "a") is true, while isExcluded("ce",
            // "b") and isExcluded("ce", null) are false.
            key != null && key in keys
        }
        if (excluded) Logger.debug("The event [$forModule]${forKey?.let { " with key [$it]" } ?: ""} is excluded by the SDK config")
        return excluded
    }

    /**
     * A value of spaces only counts as empty.
     */
    fun notNullOrEmpty(method: String, argName: String, value: String?): Boolean {
        if (value.isNullOrBlank()) {
            Logger.error("In the $method method an error has occurred: $argName is null or empty!")
            return false
        }
        return true
    }

    /**
     * Both bounds are inside the interval.
     */
    fun inInterval(method: String, argName: String, value: Int, min: Int, max: Int): Boolean {
        // With min 1 and max 5, both 1 and 5 pass and 0 fails.
        if (value < min || value > max) {
            Logger.error("In the $method method an error has occurred: $argName [$value] is outside the interval [$min, $max]!")
            return false
        }
        return true
    }
}
