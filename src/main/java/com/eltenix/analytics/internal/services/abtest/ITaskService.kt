/*
 * Gives the A/B test module its single activation timer.
 */
package com.eltenix.analytics.internal.services.abtest

/**
 * The timed tasks of the A/B test module.
 */
internal interface ITaskService {
    val activationTask: IActivationTask
}
