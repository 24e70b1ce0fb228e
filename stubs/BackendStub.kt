/*
 * Stand-in for the SDK's backends (the merchant backend and the face backend), compiled with the
 * tests only. It is an okhttp MockWebServer on 127.0.0.1 whose Dispatcher serves every path that
 * ApiService declares for one merchant. It makes an RSA-2048 key pair; publicKeyPem is what a host
 * passes to initializeSdk. Face recognition is a stand-in: an image matches an enrolled face when
 * their bytes have the same SHA-256.
 */
package `in`.galvitra.sdk.stubs

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import `in`.galvitra.sdk.models.EncryptedResponse
import `in`.galvitra.sdk.models.HybridEncryptedRequest
import `in`.galvitra.sdk.models.InitRequest
import `in`.galvitra.sdk.models.credsResponse

import java.net.InetAddress
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class BackendStub(private val merchantId: String, private val apiKey: String) : Dispatcher() {

    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    val publicKeyPem = "-----BEGIN PUBLIC KEY-----\n" +
        Base64.getMimeEncoder().encodeToString(keys.public.encoded) + "\n-----END PUBLIC KEY-----"

    private val gson = Gson()
    private val users = ConcurrentHashMap<String, String>() // userId to the details sent with addUser
    private val faces = ConcurrentHashMap<String, String>() // SHA-256 of an image to its userId
    private val cards = ConcurrentHashMap<String, MutableList<JsonElement>>() // userId to cards

    val server = MockWebServer().also {
        it.dispatcher = this
        it.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** The base URL that the galvitra.*.url properties take. */
    val url get() = server.url("/").toString()

    override fun dispatch(request: RecordedRequest): MockResponse = try {
        when (val path = request.requestUrl!!.encodedPath.removePrefix("/")) {
            "merchant/initialise" -> {
                val init = gson.fromJson(request.body.readUtf8(), InitRequest::class.java)
                if (init.merchantId == merchantId && init.apiKey == apiKey) json(mapOf("success" to true))
                else json(mapOf("success" to false, "message" to "Unknown merchant or API key"))
            }
            "appcreds.php" -> json(credsResponse(merchantId, apiKey, publicKeyPem))
            "addUser", "verifyUser", "addCard", "getUserCards" -> {
                val id = request.getHeader("X-Merchant-ID")
                val key = request.getHeader("X-API-Key")
                if ((id != null || key != null) && (id != merchantId || key != apiKey)) MockResponse().setResponseCode(401)
                else if (path == "addUser" || path == "verifyUser") faceRequest(path, request)
                else cardRequest(path, request)
            }
            else -> MockResponse().setResponseCode(404)
        }
    } catch (e: Exception) {
        MockResponse().setResponseCode(400)
    }

    private fun faceRequest(path: String, request: RecordedRequest): MockResponse {
        val boundary = request.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!
        val reader = MultipartReader(request.body, boundary)
        val parts = generateSequence { reader.nextPart() }.map { part ->
            val name = Regex(" name=\"([^\"]*)\"").find(part.headers["Content-Disposition"]!!)!!.groupValues[1]
            name to part.body.readByteArray()
        }.toList()
        val text = { name: String -> String(parts.first { it.first == name }.second) }
        val aesKey = unwrap(text("encrypted_key"))
        if (path == "verifyUser") {
            val userId = faces[sha256(parts.first { it.first == "image" }.second)]
            return if (userId != null) sealed(aesKey, mapOf("status" to "success", "userId" to userId))
            else sealed(aesKey, mapOf("status" to "failed", "message" to "Face not recognised"))
        }
        val userId = UUID.randomUUID().toString()
        users[userId] = open(aesKey, text("iv"), text("data"))
        parts.filter { it.first !in setOf("data", "encrypted_key", "iv") }.forEach { faces[sha256(it.second)] = userId }
        return sealed(aesKey, mapOf("status" to "success", "userId" to userId))
    }

    private fun cardRequest(path: String, request: RecordedRequest): MockResponse {
        val body = gson.fromJson(request.body.readUtf8(), HybridEncryptedRequest::class.java)
        val aesKey = unwrap(body.encryptedKey)
        val data = JsonParser.parseString(open(aesKey, body.iv, body.data)).asJsonObject
        val userCards = cards.getOrPut(data["userId"].asString) { mutableListOf() }
        if (path == "getUserCards") return sealed(aesKey, mapOf("status" to "success", "cards" to userCards))
        userCards.add(data)
        return sealed(aesKey, mapOf("status" to "success"))
    }

    // The wrapped value is the Base64 text of the AES key, RSA-OAEP encrypted as RSAUtils does it.
    private fun unwrap(encryptedKey: String): ByteArray {
        val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
        cipher.init(Cipher.DECRYPT_MODE, keys.private)
        return Base64.getDecoder().decode(cipher.doFinal(Base64.getDecoder().decode(encryptedKey)))
    }

    private fun aes(mode: Int, key: ByteArray, iv: ByteArray, input: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        return cipher.doFinal(input)
    }

    private fun open(key: ByteArray, iv: String, data: String) =
        String(aes(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(iv), Base64.getDecoder().decode(data)))

    private fun sealed(key: ByteArray, reply: Any): MockResponse {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val data = aes(Cipher.ENCRYPT_MODE, key, iv, gson.toJson(reply).toByteArray())
        val encoder = Base64.getEncoder()
        return json(EncryptedResponse(encoder.encodeToString(iv), encoder.encodeToString(data)))
    }

    private fun json(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
