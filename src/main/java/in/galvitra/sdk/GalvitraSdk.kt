/*
 * Checks merchant credentials with a backend and stores them. It then runs a face check: a capture
 * activity is launched and the captured image is uploaded. initializeSdk must succeed first,
 * because verifyFace reads the public key that only a successful init saves through PrefsHelper.
 * The host calls startFaceVerification, passes its onActivityResult arguments to
 * handleActivityResult, and the single stored callback receives the outcome. Each verification
 * sends a fresh random AES key wrapped with the stored RSA public key, and the reply is decrypted
 * with that same key before its JSON is parsed.
 */
package `in`.galvitra.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.annotation.Keep
import androidx.annotation.OptIn
import androidx.camera.core.ExperimentalGetImage

import com.google.gson.Gson

import `in`.galvitra.sdk.activities.FaceDetectionActivity
import `in`.galvitra.sdk.helpers.PrefsHelper
import `in`.galvitra.sdk.helpers.RSAUtils
import `in`.galvitra.sdk.models.EncryptedResponse
import `in`.galvitra.sdk.models.InitRequest
import `in`.galvitra.sdk.models.InitResponse
import `in`.galvitra.sdk.models.VerifyResponse
import `in`.galvitra.sdk.network.RetrofitClient

import java.io.File

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Keep
object GalvitraSdk {

    /**
     * Holds the application context, not the Activity passed in, so this singleton never keeps a
     * caller's Activity through this field.
     */
    private var appContext: Context? = null

    fun initializeSdk(
      context: Context,
      merchantId: String,
      apiKey: String,
      publicKey: String,
      callback: (Boolean, String) -> Unit
    ) {
        appContext = context.applicationContext

        // saveCreds stores nothing when any value is blank, so a blank publicKey fails here too.
        if (merchantId.isBlank() || apiKey.isBlank() || publicKey.isBlank()) {
            callback(false, "Invalid credentials: empty merchantId or publicKey")
            return
        }

        val request = InitRequest(merchantId = merchantId, apiKey = apiKey)
        val api = RetrofitClient.createLaravelInstance(context)

        // The request runs asynchronously, and the lambda callback is invoked later, never before
        // initializeSdk returns.
        api.initSDK(request).enqueue(object : Callback<InitResponse> {
            override fun onResponse(call: Call<InitResponse>, response: Response<InitResponse>) {
                if (response.isSuccessful && response.body() != null) {
                    val result = response.body()!!
                    // Only success exactly true counts. For example, a 200 reply with
                    // success=false and no message yields "Invalid credentials".
                    if (result.success == true) {
                        // Credentials are saved only after server approval, so a failed init
                        // leaves earlier stored values unchanged.
                        PrefsHelper.saveCreds(context, merchantId, apiKey, publicKey)
                        callback(true, "SDK initialized successfully")
                    } else {
                        callback(false, result.message ?: "Invalid credentials")
                    }
                } else {
                    // Covers a non-2xx status or an empty body; a 401, for example, becomes
                    // "Server validation failed: 401".
                    callback(false, "Server validation failed: ${response.code()}")
                }
            }

            override fun onFailure(call: Call<InitResponse>, t: Throwable) {
                callback(false, "Network error: ${t.localizedMessage}")
            }
        })
    }

    // -------------------- Face Verification --------------------

    private var callback: FaceVerificationCallback? = null
    /**
     * Ties the capture activity's result back to handleActivityResult, which ignores every other
     * request code.
     */
    private const val REQUEST_CODE_FACE = 9090

    @OptIn(ExperimentalGetImage::class)
    fun startFaceVerification(activity: Activity, callback: FaceVerificationCallback) {

        // Replaces any earlier callback, so if verifications overlap, only the latest caller hears
        // the results.
        this.callback = callback
        val intent = Intent(activity, FaceDetectionActivity::class.java)
        // The host Activity must forward its onActivityResult arguments to handleActivityResult,
        // or no result is ever delivered.
        activity.startActivityForResult(intent, REQUEST_CODE_FACE)
    }


    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?, activity: Activity) {
        // A cancelled capture or an unrelated request code returns without calling the callback at
        // all.
        if (requestCode == REQUEST_CODE_FACE && resultCode == Activity.RESULT_OK) {
            val imagePath = data?.getStringExtra("imagePath")
            if (imagePath.isNullOrEmpty()) {
                callback?.onFailure("Image capture failed")
            } else {
               verifyFace(activity,imagePath)
            }
        }
    }

    private fun verifyFace(context: Activity,imagePath: String) {

        // Prepare image part for Retrofit
        val file = File(imagePath)
        // The file is read from disk when the request body is written, so it must still exist when
        // the call runs.
        val requestFile = file.asRequestBody("image/jpeg".toMediaTypeOrNull())
        val imagePart = MultipartBody.Part.createFormData("image", file.name, requestFile)

        // Generate AES key and encrypt using RSA public key
        val aesKey = RSAUtils.generateRandomAESKey()
        // A missing public key stops the flow before any upload, even though the image part is
        // already built.
        val publicKey = PrefsHelper.getKey(context)

        if (publicKey.isNullOrEmpty()) {
            callback?.onFailure("SDK not initialized. Missing public key.")
            return
        }

        // Only the wrapped key travels with the image; the raw aesKey stays in this scope to
        // decrypt the reply. A malformed stored key makes this throw, and the callback hears it.
        val encryptedAesKey = try {
            RSAUtils.encryptWithPublicKey(aesKey, publicKey)
        } catch (e: Exception) {
            callback?.onFailure("Encryption error: ${e.localizedMessage}")
            return
        }

        // Make Retrofit call
        val api = RetrofitClient.createPythonInstance(context)
        val call = api.verifyUser(
            encryptedAesKey.toRequestBody("text/plain".toMediaTypeOrNull()),
            imagePart
        )

        call.enqueue(object : Callback<EncryptedResponse> {
            override fun onResponse(call: Call<EncryptedResponse>, response: Response<EncryptedResponse>) {
                if (response.isSuccessful && response.body() != null) {
                    try {
                        val body = response.body()!!
                        // A tag mismatch, bad Base64 or malformed JSON throws and falls into the
                        // catch below as a decryption error.
                        val decryptedJson = RSAUtils.aesDecrypt(body.iv, body.data,aesKey)
                        val verifyResponse = Gson().fromJson(decryptedJson, VerifyResponse::class.java)

                        // The status match ignores case, so "SUCCESS" also counts. A null userId
                        // reaches onSuccess as the text "null".
                        if (verifyResponse.status.equals("success", ignoreCase = true)) {
                            callback?.onSuccess(verifyResponse.userId.toString())
                        } else {
                            callback?.onFailure(verifyResponse.message ?: "Verification failed")
                        }

                    } catch (e: Exception) {
                        callback?.onFailure("Decryption error: ${e.localizedMessage}")
                    }
                } else {
                    // For example, HTTP 500 becomes "Server error: 500".
                    callback?.onFailure("Server error: ${response.code()}")
                }
            }

            override fun onFailure(call: Call<EncryptedResponse>, t: Throwable) {
                callback?.onFailure("Network error: ${t.localizedMessage}")
            }
        })
    }

    private fun String.toMediaTypeOrDefault(): MediaType =
        this.toMediaTypeOrNull() ?: "text/plain".toMediaTypeOrNull()!!

    fun getVersion(): String = "1.0.6"



    /**
     * The host implements this to receive the verification outcome: the server's user id as text,
     * or a readable error message.
     */
    interface FaceVerificationCallback {
        fun onSuccess(userId:String?)
        fun onFailure(error: String)
    }


}
