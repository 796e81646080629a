/*
 * Stands in for the backend's receipt check (/v2/verify/payment): the body is Receipt.toJson(), and
 * "sig" must be a base64 SHA1withRSA signature of "receipt" under "key", a base64 X.509 RSA key.
 * Answers {"status":0} valid, 1 not valid, 2 when the request cannot be read.
 */
package com.eltenix.analytics.stub

import java.security.KeyFactory
import java.security.Signature
import java.security.SignatureException
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

fun BackendReplacement.installVerify() {
    route("/v2/verify/payment") { _, body ->
        val status = try {
            val key = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(body.getString("key"))))
            val sig = Base64.getDecoder().decode(body.getString("sig"))
            val verifier = Signature.getInstance("SHA1withRSA")
            verifier.initVerify(key)
            verifier.update(body.getString("receipt").toByteArray(Charsets.UTF_8))
            try {
                if (verifier.verify(sig)) 0 else 1
            } catch (e: SignatureException) {
                1
            }
        } catch (e: Exception) {
            2
        }
        200 to "{\"status\":$status}"
    }
}
