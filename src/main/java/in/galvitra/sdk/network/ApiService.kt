/*
 * Declares the HTTP endpoints as a Retrofit interface. Each method returns an unexecuted Call that
 * the caller must execute or enqueue, and the response body is converted into the given model
 * type. Paths are relative, so one interface serves whichever base URL built it.
 */
package `in`.galvitra.sdk.network

import `in`.galvitra.sdk.models.EncryptedResponse
import `in`.galvitra.sdk.models.HybridEncryptedRequest
import `in`.galvitra.sdk.models.InitRequest
import `in`.galvitra.sdk.models.InitResponse
import `in`.galvitra.sdk.models.credsResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface ApiService {
    // Initialise SDK
    @POST("merchant/initialise")
    fun initSDK(
        @Body request: InitRequest
    ): Call<InitResponse>

    // Get App Credentials
    @GET("appcreds.php")
    fun getCreds(): Call<credsResponse>

    /**
     * The named parts go as parts under those names. The images are passed without a name because
     * each MultipartBody.Part carries its own form-data name.
     */
    @Multipart
    @POST("addUser")
    fun registerUser(
        @Part("data") name: RequestBody,
        @Part("encrypted_key") encryptedKey: RequestBody,
        @Part("iv") iv: RequestBody,
        @Part images: List<MultipartBody.Part>
    ): Call<EncryptedResponse>

    @Multipart
    @POST("verifyUser")
    fun verifyUser(
        @Part("encrypted_key") encryptedKey: RequestBody,
        @Part image: MultipartBody.Part
    ): Call<EncryptedResponse>

    /**
     * addCard and getUserCards send a single JSON body instead of form parts.
     */
    @POST("addCard")
    fun addCard(
        @Body request: HybridEncryptedRequest
    ): Call<EncryptedResponse>

    @POST("getUserCards")
    fun getUserCards(
        @Body request: HybridEncryptedRequest
    ): Call<EncryptedResponse>

}
