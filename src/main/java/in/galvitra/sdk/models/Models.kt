/*
 * The JSON bodies exchanged with the backends, converted by Gson. EncryptedResponse carries an
 * AES-GCM reply as Base64 iv and data; HybridEncryptedRequest is the JSON form of the same hybrid
 * encryption that registerUser sends as form parts.
 */
package `in`.galvitra.sdk.models

import com.google.gson.annotations.SerializedName

data class EncryptedResponse(val iv: String, val data: String)

data class InitRequest(val merchantId: String, val apiKey: String)

data class InitResponse(val success: Boolean?, val message: String?)

data class VerifyResponse(val status: String?, val userId: String?, val message: String?)

data class HybridEncryptedRequest(
    @SerializedName("encrypted_key") val encryptedKey: String,
    val iv: String,
    val data: String
)

data class credsResponse(val merchantId: String, val apiKey: String, val publicKey: String)
