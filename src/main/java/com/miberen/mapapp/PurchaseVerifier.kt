package com.miberen.mapapp

import android.util.Base64
import R.AppLog
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks that a purchase was signed by the store: the signature of the purchase JSON must verify
 * with the app's public key (Base64, X.509) as SHA1withRSA. Without a key nothing verifies.
 */
object PurchaseVerifier {

    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        if (base64PublicKey.isEmpty() || signedData.isEmpty() || signature.isEmpty()) {
            AppLog.warn("purchase not verified: key, data or signature missing")
            return false
        }
        return try {
            val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)))
            Signature.getInstance("SHA1withRSA").run {
                initVerify(key)
                update(signedData.toByteArray())
                verify(Base64.decode(signature, Base64.DEFAULT))
            }
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
            false
        }
    }
}
