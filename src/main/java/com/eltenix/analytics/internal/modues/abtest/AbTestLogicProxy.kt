/*
 * Wraps an A/B-test logic object that stays null until initialize supplies it, so earlier calls
 * either log an error or do nothing. Most calls are posted to QueueManager.runIncoming, but
 * getConfig and invalidateActiveConfig run on the caller's thread. After initialize, background
 * and foreground events are forwarded to the logic as stopActivity and startActivity.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.internal.lifecycle.ILifecycle
import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager

class AbTestLogicProxy : IAbTestProxy {

  private var abTestLogic: IAbTestLogic? = null

  /**
   * Each queued block reads abTestLogic when it runs, not when it is posted, so it acts on
   * whatever logic is set at that moment.
   */
  private val lifecycleListener = object : ILifecycle {
    override fun onEnterBackground() {
      QueueManager.runIncoming {
        abTestLogic?.stopActivity()
      }
    }

    override fun onEnterForeground() {
      QueueManager.runIncoming {
        abTestLogic?.startActivity()
      }
    }
  }

  private fun validateInitialization(method: String) {
    Logger.error("In the $method method error has occurred: The SDK is not initialized yet!", null)
  }

  override fun getConfig(): UserRemoteConfig? {
    // Copied to a local so that the null check and the call use the same reference.
    val logic = abTestLogic
    if (logic == null) {
      validateInitialization("getConfig")
      return null
    }
    return logic.getConfig()
  }

  override fun initialize(abTestLogic: IAbTestLogic, lifecycleRepository: ILifecycleRepository) {
    this.abTestLogic = abTestLogic
    lifecycleRepository.addLifeCycleListener(lifecycleListener)
  }

  override fun invalidateActiveConfig() {
    // The error is logged only when abTestLogic is null; startActivity and stopActivity skip this
    // and do nothing silently.
    abTestLogic?.invalidateActiveConfig() ?: run {
      validateInitialization("invalidateActiveConfig")
    }
  }

  override fun resetActiveConfigData() {
    QueueManager.runIncoming {
      abTestLogic?.resetActiveConfigData() ?: run {
        validateInitialization("resetActiveConfigData")
      }
    }
  }

  override fun resetConfig() {
    QueueManager.runIncoming {
      abTestLogic?.resetConfig() ?: run {
        validateInitialization("resetConfig")
      }
    }
  }

  override fun startActivity() {
    QueueManager.runIncoming {
      abTestLogic?.startActivity()
    }
  }

  override fun stopActivity() {
    QueueManager.runIncoming {
      abTestLogic?.stopActivity()
    }
  }
}
