/*
 * Checks the status that verifyPaymentWithCompletion reports for a receipt signed with a fresh RSA
 * key, in each of Core's states. These are before initialization, with the BackendReplacement
 * answering, with its verify route returning 500, and after the server is stopped. The server has
 * installVerify applied when it is constructed.
 */
package com.eltenix.analytics.internal.modues.anticheat

import com.eltenix.analytics.external.anticheat.DTDReceiptStatus
import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.core.await
import com.eltenix.analytics.stub.BackendReplacement
import com.eltenix.analytics.stub.installVerify
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VerifyJobTest {
    private val server = BackendReplacement().apply { installVerify() }

    /**
     * Turns the callback into a blocking call: the response is put on a queue and polled for up to
     * 20 seconds, so a missing answer gives null rather than hanging.
     */
    private fun verify(receipt: String, signature: String, key: String): DTDReceiptStatus? =
        LinkedBlockingQueue<DTDVerifyResponse>().also { q ->
            Core.instance.antiCheatProxy.verifyPaymentWithCompletion(receipt, signature, key) { q.put(it) }
        }.poll(20, TimeUnit.SECONDS)?.status

    @Test
    fun receiptSignatureIsCheckedByTheBackend() {
        // A new 2048-bit RSA pair on each run; the receipt is signed with SHA1withRSA, and both
        // the signature and the X.509-encoded public key are passed as Base64 text.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val receipt = """{"orderId":"o1","productId":"gems"}"""
        val signature = Signature.getInstance("SHA1withRSA").run {
            initSign(keys.private)
            update(receipt.toByteArray())
            Base64.getEncoder().encodeToString(sign())
        }
        val key = Base64.getEncoder().encodeToString(keys.public.encoded)
        // Before Core.initialize the call still answers, with ReceiptInternalError.
        assertEquals(DTDReceiptStatus.ReceiptInternalError, verify(receipt, signature, key))

        API.TEST_CUSTOM_URL = server.start()
        Core.instance.initialize(RuntimeEnvironment.getApplication(), "app-key")
        // Waits for the ss request, so Core is running before the first real verification.
        assertNotNull(server.await("ss").firstOrNull())
        assertEquals(DTDReceiptStatus.ReceiptValid, verify(receipt, signature, key))
        // Changing o1 to o2 after signing breaks the signature, giving ReceiptNotValid.
        assertEquals(DTDReceiptStatus.ReceiptNotValid, verify(receipt.replace("o1", "o2"), signature, key))
        // A key string that is not key material gives ReceiptServerError, the same status as a 500
        // from the route below.
        assertEquals(DTDReceiptStatus.ReceiptServerError, verify(receipt, signature, "not a key"))
        server.route("/v2/verify/payment") { _, _ -> 500 to "{}" }
        assertEquals(DTDReceiptStatus.ReceiptServerError, verify(receipt, signature, key))
        server.stop()
        // With the server stopped no answer arrives from it, and the status becomes
        // ReceiptInternalError.
        assertEquals(DTDReceiptStatus.ReceiptInternalError, verify(receipt, signature, key))
    }
}
