/*
 * Provides the crypto for the verification exchange. A random 32-byte AES key is generated,
 * wrapped with the server's RSA public key using OAEP with SHA-256, and later used to open the
 * AES-GCM reply. Every value crosses this API as Base64 text without line breaks. encryptWithAES
 * produces the same iv/data shape that aesDecrypt consumes, with a fresh 12-byte nonce each time.
 */
package `in`.galvitra.sdk.helpers

import android.util.Base64

import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.text.Charsets

object RSAUtils {

    // Encrypt plain text using public key in Base64 or PEM format — used for AES key
    fun encryptWithPublicKey(plainText: String, publicKeyPem: String): String {
        return try {
            // Removing the PEM header, footer and all whitespace reduces both PEM and bare Base64
            // input to the Base64 of the X.509 encoded key.
            val sanitizedKey = publicKeyPem
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replace("\\s+".toRegex(), "")

            val publicKeyBytes = Base64.decode(sanitizedKey, Base64.DEFAULT)
            val keySpec = X509EncodedKeySpec(publicKeyBytes)
            val keyFactory = KeyFactory.getInstance("RSA")
            val publicKey = keyFactory.generatePublic(keySpec)

            val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
            cipher.init(Cipher.ENCRYPT_MODE, publicKey)
            // Here plainText is the 44-character Base64 form of the AES key, so 44 UTF-8 bytes are
            // encrypted. OAEP with SHA-256 on a 2048-bit key accepts up to 190 bytes.
            val encrypted = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
            Base64.encodeToString(encrypted, Base64.NO_WRAP)
        } catch (e: Exception) {
            // Every failure, such as bad Base64 or a non-RSA key, is rethrown as a
            // RuntimeException with the original cause attached.
            throw RuntimeException("RSA encryption failed: ${e.message}", e)
        }
    }


    /**
     * 32 bytes make an AES-256 key. In Base64 they become 11 groups of 4 characters, which is 44
     * characters including one '=' pad.
     */
    fun generateRandomAESKey(): String {
        val keyBytes = ByteArray(32)
        SecureRandom().nextBytes(keyBytes)
        return Base64.encodeToString(keyBytes, Base64.NO_WRAP)
    }

    fun encryptWithAES(plainText: String, secretKeyBase64: String): Map<String, String> {
        val keyBytes = Base64.decode(secretKeyBase64, Base64.NO_WRAP)
        val secretKey = SecretKeySpec(keyBytes, "AES")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")

        // A new nonce is drawn on every call, because reusing a nonce with the same key breaks
        // GCM.
        val iv = ByteArray(12)
        SecureRandom().nextBytes(iv) // GCM standard nonce size
        val spec = GCMParameterSpec(128, iv) // 128-bit auth tag
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, spec)

        // The result is the ciphertext with the 16-byte tag appended; for example, 10 plaintext
        // bytes produce 26 bytes.
        val encrypted = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))

        return mapOf(
            "iv" to Base64.encodeToString(iv, Base64.NO_WRAP),
            "data" to Base64.encodeToString(encrypted, Base64.NO_WRAP)
        )
    }




    /**
     * Decrypts AES-GCM encrypted data using a Base64-encoded AES key.
     * iv and data are both Base64 encoded.
     */
    fun aesDecrypt(ivBase64: String, dataBase64: String, aesKeyBase64: String): String {
        try {
            val keyBytes = Base64.decode(aesKeyBase64, Base64.NO_WRAP)
            val ivBytes = Base64.decode(ivBase64, Base64.NO_WRAP)
            val encryptedBytes = Base64.decode(dataBase64, Base64.NO_WRAP)

            // GCM appends the tag automatically, so we just need to pass it along
            if (encryptedBytes.size < 16) {
                throw IllegalArgumentException("Ciphertext too short")
            }

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The tag length must match the sender's 128 bits. The iv is used at whatever length
            // the reply supplies.
            val spec = GCMParameterSpec(128, ivBytes) // 128-bit auth tag
            val secretKey = SecretKeySpec(keyBytes, "AES")
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)

            // doFinal checks the tag and throws if the key, iv or data do not match. The catch
            // below wraps that error with its cause.
            val decryptedBytes = cipher.doFinal(encryptedBytes)
            return String(decryptedBytes, Charsets.UTF_8)
        } catch (e: Exception) {
            throw RuntimeException("AES-GCM decryption failed: ${e.message}", e)
        }
    }



}
