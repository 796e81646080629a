/*
 * Sets out the contract for the two backend requests behind A/B testing: neither returns a value,
 * and each answer reaches only the callbacks already set. Callbacks should therefore be set before
 * any request is made.
 */
package com.eltenix.analytics.internal.services.abtest

import com.eltenix.analytics.internal.backend.repository.InvolvedExperiment
import com.eltenix.analytics.internal.backend.repository.RemoteConfig

/**
 * Requests the remote config and the experiment offers from the backend and hands the answers to
 * the callbacks set here. The callbacks may be called on another thread than the one that set
 * them.
 */
internal interface IAbTestConfigService {
    /**
     * Requests the remote config; the answer goes to the config update or no-connection callback.
     */
    fun receiveABConfig()

    /**
     * Requests offers for the suitable experiments; the answer goes to the offer callbacks.
     */
    fun receiveAbBackendOffers()

    /**
     * Receives the config when the backend answered with one.
     */
    fun setConfigUpdate(callback: (RemoteConfig) -> Unit)

    /**
     * Called when the config request fails.
     */
    fun setConfigUpdateNoConnection(callback: () -> Unit)

    /**
     * Gets the experiments the backend joined the user to (empty when it refused them all) and
     * the context the request was sent with.
     */
    fun setOfferUpdate(callback: (List<InvolvedExperiment>, OfferContext) -> Unit)

    /**
     * Called when the offer request fails.
     */
    fun setOfferNoConnection(callback: () -> Unit)

    /**
     * Called when the active user changed while the offer request was in flight; the answer is
     * dropped.
     */
    fun setOfferUserChanged(callback: (Throwable?) -> Unit)
}
