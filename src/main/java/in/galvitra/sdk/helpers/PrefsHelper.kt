/*
 * Saves merchant credentials and the server's RSA public key in a preference file. It prefers an
 * encrypted store protected by an AES-256-GCM master key. Every read and write reopens the store
 * through getPrefs. If creating the encrypted store throws, a plain private file with the same
 * name is used instead, so values written in one mode are not found by name in the other. Blank
 * inputs are ignored, and stored values are trimmed.
 */
package `in`.galvitra.sdk.helpers

import android.content.Context
import android.content.SharedPreferences

import androidx.annotation.Keep
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

@Keep
object PrefsHelper {

    private const val PREFS_NAME = "app_prefs"
    private const val KEY_MERCHANT_ID = "merchant_id"
    private const val KEY_API_KEY = "api_key"
    private const val PUBLIC_KEY = "public_key"


    /**
     * Preference names use deterministic AES256-SIV so lookups by name still work, while values
     * use AES256-GCM.
     */
    private fun getPrefs(context: Context): SharedPreferences {
        return try {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            EncryptedSharedPreferences.create(
                    context,
                    PREFS_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }
    }


    fun saveCreds(context: Context, merchantId: String, apiKey: String, publicKey: String) {
        // All three values must be non-blank or nothing is written, and earlier values stay in
        // place.
        if (merchantId.isBlank() || apiKey.isBlank() || publicKey.isBlank()) return
        val prefs = getPrefs(context)
        // apply writes to disk in the background, but reads right after it still see the new
        // values in memory.
        prefs.edit()
            .putString(KEY_MERCHANT_ID, merchantId.trim())
            .putString(KEY_API_KEY, apiKey.trim())
            .putString(PUBLIC_KEY, publicKey.trim())
            .apply()
    }

    /**
     * Returns null when nothing has been saved yet.
     */
    fun getMerchantId(context: Context): String? = getPrefs(context).getString(KEY_MERCHANT_ID, null)
    fun getApiKey(context: Context): String? = getPrefs(context).getString(KEY_API_KEY, null)

    fun getKey(context: Context): String? = getPrefs(context).getString(PUBLIC_KEY, null)

    /**
     * Replaces only the public key and leaves the merchant id and API key as they are.
     */
    fun setKey(context: Context, publicKey: String) {
        if(publicKey.isBlank()) return;
        val prefs = getPrefs(context)
        prefs.edit()
            .putString(PUBLIC_KEY, publicKey.trim())
            .apply()
    }

}
