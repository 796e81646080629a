/*
 * The outcome of sending one analytics report to the backend.
 */
package com.eltenix.analytics.internal.backend.repository

/**
 * Success only when the backend answered the report with a result.
 */
internal enum class AnalyticsReport {
    Success,
    Error
}
