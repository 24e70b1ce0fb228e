/*
 * Unit tests of PrefsHelper and RSAUtils with no server involved. The first test shows that
 * saveCreds stores nothing when the public key is blank, trims what it does store, and that setKey
 * ignores a blank key. The second wraps a generated AES key under a fresh RSA key pair, given both
 * as PEM and as bare Base64, unwraps it with the private half, and round-trips AES-GCM.
 */
package `in`.galvitra.sdk

import android.util.Base64
import `in`.galvitra.sdk.helpers.PrefsHelper
import `in`.galvitra.sdk.helpers.RSAUtils
import java.security.KeyPairGenerator
import javax.crypto.Cipher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun prefsStoreTrimmedCredentialsAndIgnoreBlanks() {
        PrefsHelper.saveCreds(context, "m", "k", " ")
        // A blank public key stops the whole save, so not even the merchant id is stored.
        assertNull(PrefsHelper.getMerchantId(context))
        PrefsHelper.saveCreds(context, " m ", "k ", " pem")
        // A blank key is ignored, so the key saved just before it, trimmed to "pem", remains.
        PrefsHelper.setKey(context, " ")
        assertEquals("pem", PrefsHelper.getKey(context))
        PrefsHelper.setKey(context, "new pem ")
        assertEquals(listOf("m", "k", "new pem"),
            listOf(PrefsHelper.getMerchantId(context), PrefsHelper.getApiKey(context), PrefsHelper.getKey(context)))
    }

    @Test
    fun rsaWrapsTheAesKeyAndAesGcmRoundTrips() {
        // The private half of this pair does the unwrapping that a server would.
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val bare = Base64.encodeToString(pair.public.encoded, Base64.DEFAULT)
        val aesKey = RSAUtils.generateRandomAESKey()
        // The key is Base64 text of 32 random bytes, which makes it an AES-256 key.
        assertEquals(32, Base64.decode(aesKey, Base64.NO_WRAP).size)
        for (publicKey in listOf("-----BEGIN PUBLIC KEY-----\n$bare-----END PUBLIC KEY-----", bare)) {
            // RSA-OAEP with SHA-256 and MGF1, the same transformation BackendStub uses. The
            // unwrapped bytes are the Base64 text itself, so they are compared as a String.
            val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
            cipher.init(Cipher.DECRYPT_MODE, pair.private)
            val wrapped = Base64.decode(RSAUtils.encryptWithPublicKey(aesKey, publicKey), Base64.NO_WRAP)
            assertEquals(aesKey, String(cipher.doFinal(wrapped)))
        }
        assertThrows(RuntimeException::class.java) { RSAUtils.encryptWithPublicKey(aesKey, "not a key") }

        val sealed = RSAUtils.encryptWithAES("card 4242", aesKey)
        assertEquals("card 4242", RSAUtils.aesDecrypt(sealed["iv"]!!, sealed["data"]!!, aesKey))
        assertThrows(RuntimeException::class.java) {
            // A different random key fails the GCM tag check, which surfaces as a
            // RuntimeException.
            RSAUtils.aesDecrypt(sealed["iv"]!!, sealed["data"]!!, RSAUtils.generateRandomAESKey())
        }
    }
}
