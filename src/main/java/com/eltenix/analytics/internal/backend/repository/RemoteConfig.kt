/*
 * One of the RemoteConfigSealedClass variants, a mutable holder whose fields start at zero
 * versions, no user properties and empty lists and parameters until a caller fills them.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment

internal class RemoteConfig : RemoteConfigSealedClass() {
    var remoteVersion: Long = 0
    var experimentsVersion: Long = 0
    var userProperties: UserProperties? = null
    var abExperiments: List<AbTestsExperiment> = listOf()
    var summaryBackendData: SummaryBackendData = SummaryBackendData(UserIdentifications(),UserData())
    var remoteParameters: RemoteParameters = RemoteParameters()
    var defaultParameters: DefaultParameters = DefaultParameters()
}
