/*
 * Builds ApiService instances for three hosts, each on a new OkHttpClient. Each host's URL is a JVM
 * system property (galvitra.python.url, galvitra.laravel.url, galvitra.testing.url), read when a
 * client is built, with the production host as its default. The client's first
 * interceptor adds merchant headers from preferences, and its second logs nothing. The factory
 * methods taking a Context build a fresh client on every call. The lazy properties build one
 * instance per host on first use and pass no Context, so their requests never carry merchant
 * headers.
 */
package `in`.galvitra.sdk.network

import android.content.Context
import `in`.galvitra.sdk.helpers.PrefsHelper
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

        private val PYTHON_BASE_URL get() = System.getProperty("galvitra.python.url", "https://backend-api.vendor.example/")
        private val LARAVEL_BASE_URL get() = System.getProperty("galvitra.laravel.url", "https://vendor.example/api/")
    private val TESTING_BASE_URL get() = System.getProperty("galvitra.testing.url", "https://www.testing-host.example/")



    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.NONE
    }

    // Intercepts requests to add X-Merchant-ID and X-API-Key headers
    private fun createHeaderInterceptor(context: Context?): Interceptor {
        // Preferences are read on every request, not when the client is built, so credentials
        // stored later still reach later calls. A null or blank value skips its header.
        return Interceptor { chain ->
            val originalRequest = chain.request()
            val requestBuilder = originalRequest.newBuilder()

            if (context != null) {
                val merchantId = PrefsHelper.getMerchantId(context)
                val apiKey = PrefsHelper.getApiKey(context)
                
                merchantId?.takeIf { it.isNotBlank() }?.let { requestBuilder.addHeader("X-Merchant-ID", it) }
                apiKey?.takeIf { it.isNotBlank() }?.let { requestBuilder.addHeader("X-API-Key", it) }
            }

            chain.proceed(requestBuilder.build())
        }
    }

    /**
     * Interceptors run in the order added, so logging sees the request with the headers already
     * added.
     */
    private fun createOkHttpClient(context: Context?): OkHttpClient {
        return OkHttpClient.Builder()
                .addInterceptor(createHeaderInterceptor(context))
                .addInterceptor(loggingInterceptor)
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
    }

    /**
     * Each call creates a new OkHttpClient with its own connection pool.
     */
    fun createPythonInstance(context: Context?): ApiService {
            return createRetrofit(PYTHON_BASE_URL, context)
        }

        fun createLaravelInstance(context: Context?): ApiService {
            return createRetrofit(LARAVEL_BASE_URL, context)
        }

    fun createTestingInstance(context: Context?): ApiService {
        return createRetrofit(TESTING_BASE_URL, context)
    }

        // Point to Python, without merchant headers
        val pythonInstance: ApiService by lazy {
            createRetrofit(PYTHON_BASE_URL, null)
        }

    /**
     * Retrofit rejects a base URL whose path lacks a trailing slash, which all three constants
     * have.
     */
    private fun createRetrofit(baseUrl: String, context: Context?): ApiService {
            return Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(createOkHttpClient(context))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiService::class.java)
        }

        val laravelInstance: ApiService by lazy {
            createRetrofit(LARAVEL_BASE_URL, null)
        }

    val testingInstance: ApiService by lazy {
        createRetrofit(TESTING_BASE_URL, null)
    }
}
