/*
 * End-to-end tests of GalvitraSdk, RetrofitClient, ApiService and PrefsHelper against one
 * BackendStub. The stub lives in the companion, so its enrolled faces and cards persist from test
 * to test. Before each test the three galvitra.*.url system properties point at it; some tests
 * then repoint a property at a missing path or at a separate MockWebServer. The helpers build
 * requests by hand: hybrid seals JSON with an AES key and wraps that key with the stub's public
 * key, open reverses the AES step on a reply, and enrol registers a face so that verification can
 * find it. Outcomes arrive on other threads, so they are read through blocking queues or
 * idleUntil.
 */
package `in`.galvitra.sdk

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonObject
import `in`.galvitra.sdk.activities.FaceDetectionActivity
import `in`.galvitra.sdk.helpers.PrefsHelper
import `in`.galvitra.sdk.helpers.RSAUtils
import `in`.galvitra.sdk.models.EncryptedResponse
import `in`.galvitra.sdk.models.HybridEncryptedRequest
import `in`.galvitra.sdk.models.InitRequest
import `in`.galvitra.sdk.network.ApiService
import `in`.galvitra.sdk.network.RetrofitClient
import `in`.galvitra.sdk.stubs.BackendStub
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Call

/** Runs the main looper until the condition holds; Retrofit calls back on OkHttp threads. */
fun idleUntil(condition: () -> Boolean) {
    // Budget of 20 seconds. Each pass runs the queued main-looper tasks, then sleeps 10 ms so
    // OkHttp threads can post more.
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        // check throws IllegalStateException with "timed out" once the budget is spent.
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

@RunWith(RobolectricTestRunner::class)
class GalvitraSdkTest {

    companion object {
        const val MERCHANT = "merchant-1"
        const val API_KEY = "key-1"
        /**
         * Built once per test class, and its server starts during construction.
         */
        val stub = BackendStub(MERCHANT, API_KEY)
    }

    private val context = RuntimeEnvironment.getApplication()
    private val outcomes = LinkedBlockingQueue<String>()
    private val callback = object : GalvitraSdk.FaceVerificationCallback {
        override fun onSuccess(userId: String?) { outcomes.add("user $userId") }
        override fun onFailure(error: String) { outcomes.add(error) }
    }

    @Before
    fun pointAtStub() {
        // All three backends share one base URL, because a single server dispatches every path.
        listOf("python", "laravel", "testing").forEach { System.setProperty("galvitra.$it.url", stub.url) }
    }

    /**
     * The given text is the file's whole content, so different texts give different images and one
     * text always gives the same bytes.
     */
    private fun image(bytes: String) = File(context.cacheDir, "$bytes.jpg").apply { writeText(bytes) }

    /**
     * execute() runs synchronously. The !! fails the test when the response has no parsed body,
     * for example on an error status.
     */
    private fun <T> Call<T>.body(): T = execute().body()!!

    private fun open(reply: EncryptedResponse, aesKey: String) =
        Gson().fromJson(RSAUtils.aesDecrypt(reply.iv, reply.data, aesKey), JsonObject::class.java)

    private fun hybrid(json: String, aesKey: String): HybridEncryptedRequest {
        val sealed = RSAUtils.encryptWithAES(json, aesKey)
        // The map from encryptWithAES holds "iv" and "data". The encrypted key is the AES key
        // wrapped with RSA under the stub's public key.
        return HybridEncryptedRequest(RSAUtils.encryptWithPublicKey(aesKey, stub.publicKeyPem), sealed["iv"]!!, sealed["data"]!!)
    }

    private fun enrol(api: ApiService, face: File): String {
        val aesKey = RSAUtils.generateRandomAESKey()
        val sealed = hybrid("""{"name":"Asha"}""", aesKey)
        val text = { value: String -> value.toRequestBody("text/plain".toMediaType()) }
        val images = listOf(MultipartBody.Part.createFormData("images", face.name, face.asRequestBody()))
        // registerUser takes the sealed data, the wrapped key and the iv as text parts, in that
        // order, followed by the image parts.
        val reply = api.registerUser(text(sealed.data), text(sealed.encryptedKey), text(sealed.iv), images).body()
        // The reply is sealed with the same AES key that sealed the request, so open can read it.
        return open(reply, aesKey)["userId"].asString
    }

    private fun initialise(merchantId: String, apiKey: String): String {
        val result = LinkedBlockingQueue<String>()
        // The callback may run on another thread. poll waits up to 20 seconds, and the !! fails
        // the test on a timeout.
        GalvitraSdk.initializeSdk(context, merchantId, apiKey, stub.publicKeyPem) { ok, message -> result.add("$ok $message") }
        return result.poll(20, TimeUnit.SECONDS)!!
    }

    // Jobs 1, 2 and 4 as the README's host example runs them.
    @Test
    fun hostInitialisesStartsCaptureAndVerifiesAnEnrolledFace() {
        val face = image("enrolled face")
        // The face is enrolled through the python instance built with a null context before the
        // host exists, so that the later verification finds it.
        val userId = enrol(RetrofitClient.createPythonInstance(null), face)
        val intent = Intent(context, ExampleHostActivity::class.java)
            .putExtra("merchantId", MERCHANT).putExtra("apiKey", API_KEY).putExtra("publicKey", stub.publicKeyPem)
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java, intent).setup().get()
        // A capture is started only after initialisation reported success, so this also waits for
        // the init round trip.
        idleUntil { shadowOf(host).peekNextStartedActivityForResult() != null }
        assertEquals("SDK initialized successfully", host.status.text.toString())
        assertEquals(MERCHANT, PrefsHelper.getMerchantId(host))
        assertEquals(API_KEY, PrefsHelper.getApiKey(host))
        assertEquals(stub.publicKeyPem, PrefsHelper.getKey(host))

        val capture = shadowOf(host).nextStartedActivityForResult
        assertEquals(FaceDetectionActivity::class.java.name, capture.intent.component!!.className)
        // 9090 is the request code the SDK starts the capture with; handleActivityResult is later
        // called with the same value.
        assertEquals(9090, capture.requestCode)
        // The result goes to the host's onActivityResult, which forwards it to the SDK with the
        // enrolled face's path. No FaceDetectionActivity ever runs.
        shadowOf(host).receiveResult(capture.intent, Activity.RESULT_OK, Intent().putExtra("imagePath", face.path))
        idleUntil { host.status.text.toString() == "Verified user $userId" }
    }

    @Test
    fun versionIsReported() {
        assertEquals("1.0.6", GalvitraSdk.getVersion())
    }

    @Test
    fun initialiseReportsEachFailureAndStoresNothing() {
        // A merchant id made only of a space is refused with the "empty" message.
        assertEquals("false Invalid credentials: empty merchantId or publicKey", initialise(" ", API_KEY))
        assertEquals("false Unknown merchant or API key", initialise(MERCHANT, "other key"))
        // The stub returns 404 for any path it does not know, and the added prefix makes every
        // path unknown.
        System.setProperty("galvitra.laravel.url", stub.url + "missing/")
        assertEquals("false Server validation failed: 404", initialise(MERCHANT, API_KEY))
        // The server is started and then shut down at once, so its URL names a port that refuses
        // connections.
        System.setProperty("galvitra.laravel.url", MockWebServer().apply { start(); shutdown() }.url("/").toString())
        assertTrue(initialise(MERCHANT, API_KEY).startsWith("false Network error: "))
        // None of the four failed attempts stored credentials.
        assertNull(PrefsHelper.getMerchantId(context))
    }

    @Test
    fun verificationReportsEachFailure() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The host was never initialised, so no public key is stored yet.
        GalvitraSdk.startFaceVerification(host, callback)
        val face = Intent().putExtra("imagePath", image("unknown face").path)
        GalvitraSdk.handleActivityResult(9090, Activity.RESULT_OK, face, host)
        assertEquals("SDK not initialized. Missing public key.", outcomes.poll())
        // A stored value that is not a key makes the RSA step fail.
        PrefsHelper.setKey(host, "not a key")
        GalvitraSdk.handleActivityResult(9090, Activity.RESULT_OK, face, host)
        assertTrue(outcomes.poll()!!.startsWith("Encryption error: "))
        // An empty path is treated like a failed capture.
        GalvitraSdk.handleActivityResult(9090, Activity.RESULT_OK, Intent().putExtra("imagePath", ""), host)
        assertEquals("Image capture failed", outcomes.poll())
        // No outcome is expected for a cancel: the next poll must return the backend's reply.
        GalvitraSdk.handleActivityResult(9090, Activity.RESULT_CANCELED, null, host)

        PrefsHelper.saveCreds(host, MERCHANT, API_KEY, stub.publicKeyPem)
        // "unknown face" was never enrolled, so the stub answers with status failed.
        GalvitraSdk.handleActivityResult(9090, Activity.RESULT_OK, face, host)
        assertEquals("Face not recognised", outcomes.poll(20, TimeUnit.SECONDS))

        val backend = MockWebServer()
        // A well-formed EncryptedResponse whose fixed iv and data were not made with the request's
        // AES key, so decrypting it fails.
        backend.enqueue(MockResponse().setBody("""{"iv":"AAAAAAAAAAAAAAAA","data":"AAAAAAAAAAAAAAAAAAAAAAAA"}"""))
        System.setProperty("galvitra.python.url", backend.url("/").toString())
        GalvitraSdk.handleActivityResult(9090, Activity.RESULT_OK, face, host)
        assertTrue(outcomes.poll(20, TimeUnit.SECONDS)!!.startsWith("Decryption error: "))
        backend.shutdown()
    }

    // Job 8: every ApiService call against the backend stand-in.
    @Test
    fun apiServiceServesEveryCall() {
        // Credentials are saved before the instance is built from the context.
        PrefsHelper.saveCreds(context, MERCHANT, API_KEY, stub.publicKeyPem)
        val api = RetrofitClient.createTestingInstance(context)
        assertEquals(stub.publicKeyPem, api.getCreds().body().publicKey)
        assertEquals(true, api.initSDK(InitRequest(MERCHANT, API_KEY)).body().success)

        val face = image("card holder")
        val userId = enrol(api, face)
        val aesKey = RSAUtils.generateRandomAESKey()
        val verifyPart = MultipartBody.Part.createFormData("image", face.name, face.asRequestBody())
        // verifyUser takes the wrapped AES key as a bare body next to the image part, and its
        // reply is sealed with that AES key.
        val wrapped = RSAUtils.encryptWithPublicKey(aesKey, stub.publicKeyPem).toRequestBody()
        assertEquals(userId, open(api.verifyUser(wrapped, verifyPart).body(), aesKey)["userId"].asString)

        val card = """{"userId":"$userId","last4":"4242"}"""
        assertEquals("success", open(api.addCard(hybrid(card, aesKey)).body(), aesKey)["status"].asString)
        val cards = open(api.getUserCards(hybrid("""{"userId":"$userId"}""", aesKey)).body(), aesKey)["cards"]
        // Cards are kept per userId, and this user has exactly the one card added above.
        assertEquals("4242", cards.asJsonArray.single().asJsonObject["last4"].asString)
    }

    @Test
    fun merchantHeadersGoOnlyWithAContext() {
        // The stored API key differs from the stub's, so any request that carries merchant headers
        // gets 401.
        PrefsHelper.saveCreds(context, MERCHANT, "revoked key", stub.publicKeyPem)
        val request = hybrid("""{"userId":"nobody"}""", RSAUtils.generateRandomAESKey())
        // Built with a context, the instance sends the stored ID and key as headers and is
        // refused.
        assertEquals(401, RetrofitClient.createLaravelInstance(context).getUserCards(request).execute().code())
        // The shared laravelInstance sends no merchant headers, so the stub skips the check. An
        // unknown userId still gets 200 with an empty card list.
        assertEquals(200, RetrofitClient.laravelInstance.getUserCards(request).execute().code())
    }
}
