/*
 * The README's example: the part of a host app that uses the SDK. It initialises the SDK with the
 * merchant's credentials (here from its Intent), starts a face verification once that succeeds,
 * forwards its activity result to the SDK and shows each outcome.
 */
package `in`.galvitra.sdk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

class ExampleHostActivity : Activity() {

    lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = TextView(this)
        setContentView(status)
        val merchantId = intent.getStringExtra("merchantId").orEmpty()
        val apiKey = intent.getStringExtra("apiKey").orEmpty()
        val publicKey = intent.getStringExtra("publicKey").orEmpty()
        GalvitraSdk.initializeSdk(this, merchantId, apiKey, publicKey) { ok, message ->
            show(message)
            if (ok) runOnUiThread {
                GalvitraSdk.startFaceVerification(this, object : GalvitraSdk.FaceVerificationCallback {
                    override fun onSuccess(userId: String?) = show("Verified user $userId")
                    override fun onFailure(error: String) = show(error)
                })
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        GalvitraSdk.handleActivityResult(requestCode, resultCode, data, this)
    }

    private fun show(text: String) = runOnUiThread { status.text = text }
}
