/*
 * Verifies receipts through the backend by wrapping the receipt's JSON and the current identifiers
 * in one BackendMessage, sent under the active project's application key; the repository's
 * response is returned as is.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.backend.repository.BackendMessage
import com.eltenix.analytics.internal.backend.repository.IBackendRepository
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.modues.anticheat.Receipt

/**
 * Sends the receipt to the backend's verify endpoint with the active user's ids; every failure
 * comes back from the repository as a server or internal error.
 */
internal class AntiCheatService(
    private val stateManager: IStateManager,
    private val projectService: IProjectService,
    private val backendRepository: IBackendRepository
) : IAntiCheatService {

    /**
     * getIdentifiers() with no user, like the application key, reads the active state at call
     * time.
     */
    override fun receiveReceiptStatus(receipt: Receipt): DTDVerifyResponse =
        backendRepository.sendVerifyReceipt(
            stateManager.activeProject.applicationKey,
            BackendMessage(receipt.toJson(), projectService.getIdentifiers())
        )
}
