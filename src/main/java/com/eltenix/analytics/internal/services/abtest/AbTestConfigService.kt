/*
 * Sends the two A/B requests with the active project's application key and the project service's
 * current identifiers, and routes each answer to one registered callback. receiveAbBackendOffers
 * captures the suitable list, app key and user key on the calling thread. It sends from the offer
 * thread, then posts the decision to the QueueManager incoming queue. There the decision checks
 * the user and the suitable list again before any callback runs. The callbacks are volatile so
 * that a setter call on one thread is seen by those other threads.
 */
package com.eltenix.analytics.internal.services.abtest

import com.eltenix.analytics.internal.backend.repository.BackendMessage
import com.eltenix.analytics.internal.backend.repository.IBackendRepository
import com.eltenix.analytics.internal.backend.repository.InvolvedExperiment
import com.eltenix.analytics.internal.backend.repository.InvolvedExperiments
import com.eltenix.analytics.internal.backend.repository.RemoteConfig
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.services.IProjectService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * The config request runs on the calling queue. An offer request runs on a thread of its own, so
 * the activation window runs while it is in flight; its body is {"suitableExperiments": [ids]}.
 * An answer ends the wait for those experiments (the suitable list is cleared) and keeps only
 * offers of experiments that were asked about; an answer for an ended window is not handed on.
 */
internal class AbTestConfigService(
    private val stateManager: IStateManager,
    private val backendRepository: IBackendRepository,
    private val projectService: IProjectService,
    private val suitableExperimentsService: ISuitableExperimentsService,
    private val remoteConfigService: IRemoteConfigService
) : IAbTestConfigService {

    /**
     * One daemon thread, so offer requests run one at a time in the order they were made.
     */
    private val offerThread = Executors.newSingleThreadExecutor { Thread(it, "EltenixAnalytics-offer").apply { isDaemon = true } }

    @Volatile private var configUpdate: ((RemoteConfig) -> Unit)? = null
    @Volatile private var configNoConnection: (() -> Unit)? = null
    @Volatile private var offerUpdate: ((List<InvolvedExperiment>, OfferContext) -> Unit)? = null
    @Volatile private var offerNoConnection: (() -> Unit)? = null
    @Volatile private var offerUserChanged: ((Throwable?) -> Unit)? = null

    /**
     * The identifiers are taken when the message is built, not when it is sent.
     */
    private fun message(body: JSONObject) = BackendMessage(body.toString(), projectService.getIdentifiers())

    override fun receiveABConfig() {
        val config = backendRepository.requestABTestConfig(stateManager.activeProject.applicationKey, message(JSONObject()))
        // Any result that is not a RemoteConfig goes to the no-connection callback.
        if (config is RemoteConfig) configUpdate?.invoke(config) else configNoConnection?.invoke()
    }

    override fun receiveAbBackendOffers() {
        // A snapshot of the suitable list, compared against the current list when the answer
        // arrives.
        val context = OfferContext(suitableExperimentsService.getSuitableExperiments())
        val appId = stateManager.activeProject.applicationKey
        // Captured now so a user switch during the request can be detected.
        val userKey = stateManager.activeUser.idKey
        val message = message(JSONObject().put("suitableExperiments", JSONArray(context.suitableExperiments)))
        offerThread.execute {
            // A thrown exception is logged and ends the task; no callback runs at all.
            val offer = try {
                backendRepository.requestABTestOffer(appId, message)
            } catch (t: Throwable) {
                return@execute Logger.error("[A/B-Test Module] The offer request failed", t)
            }
            // Decided on the incoming queue, in order with the activation window's own steps.
            QueueManager.runIncoming {
                when {
                    // Checked first, so an answer meant for a previous user is never applied,
                    // whatever its content.
                    stateManager.activeUser.idKey != userKey ->
                        offerUserChanged?.invoke(IllegalStateException("[A/B-Test Module] The user changed while offers were requested"))

                    // Any other kind of answer goes to offerNoConnection. When the list has
                    // changed and some offers match, the answer is dropped without any call.
                    offer is InvolvedExperiments -> {
                        // For example, asking about [1, 2] and receiving 2 and 3 leaves offers for
                        // 2 only.
                        val offers = offer.involvedExperiments.filter { it.id in context.suitableExperiments }
                        // An unchanged list means no timeout or earlier answer has consumed this
                        // request's window.
                        if (suitableExperimentsService.getSuitableExperiments() == context.suitableExperiments) {
                            // The list is cleared before the callback runs, so a second answer
                            // with the same snapshot falls into the other branch.
                            suitableExperimentsService.setSuitableExperiments(null)
                            offerUpdate?.invoke(offers, context)
                        } else if (offers.isEmpty()) {
                            // An answer for a window that has ended only records refusals, as a late answer does.
                            remoteConfigService.markAsRefused(context.suitableExperiments)
                        }
                    }

                    else -> offerNoConnection?.invoke()
                }
            }
        }
    }

    override fun setConfigUpdate(callback: (RemoteConfig) -> Unit) {
        configUpdate = callback
    }

    override fun setConfigUpdateNoConnection(callback: () -> Unit) {
        configNoConnection = callback
    }

    override fun setOfferUpdate(callback: (List<InvolvedExperiment>, OfferContext) -> Unit) {
        offerUpdate = callback
    }

    override fun setOfferNoConnection(callback: () -> Unit) {
        offerNoConnection = callback
    }

    override fun setOfferUserChanged(callback: (Throwable?) -> Unit) {
        offerUserChanged = callback
    }
}
