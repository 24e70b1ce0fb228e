/*
 * The capture screen that GalvitraSdk.startFaceVerification opens. It asks for the camera, shows
 * the front camera in a SurfaceView and passes each analysed frame to android.media.FaceDetector.
 * The first frame with a face is written as a JPEG into cacheDir, and its absolute path goes back
 * as the "imagePath" extra with RESULT_OK. A camera that cannot start, or a frame that cannot be
 * saved, returns RESULT_OK with no path; a refused permission returns RESULT_CANCELED.
 */
package `in`.galvitra.sdk.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.FaceDetector
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class FaceDetectionActivity : Activity(), LifecycleOwner {

    // CameraX binds to this lifecycle, so it follows the Activity's own callbacks.
    private val registry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = registry

    private lateinit var surfaceView: SurfaceView
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    // Set by the first frame with a face, so later frames are only closed.
    private val captured = AtomicBoolean(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.currentState = Lifecycle.State.CREATED
        surfaceView = SurfaceView(this)
        setContentView(surfaceView)
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CODE_CAMERA)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        registry.currentState = Lifecycle.State.STARTED
    }

    override fun onResume() {
        super.onResume()
        registry.currentState = Lifecycle.State.RESUMED
    }

    override fun onPause() {
        registry.currentState = Lifecycle.State.STARTED
        super.onPause()
    }

    override fun onStop() {
        registry.currentState = Lifecycle.State.CREATED
        super.onStop()
    }

    override fun onDestroy() {
        registry.currentState = Lifecycle.State.DESTROYED
        analysisExecutor.shutdown()
        super.onDestroy()
    }

    // CameraX not configured (it throws here), no front camera or a failed bind: no image.
    private fun startCamera() {
        try {
            val providerFuture = ProcessCameraProvider.getInstance(this)
            providerFuture.addListener({
                try {
                    val preview = Preview.Builder().build()
                    preview.setSurfaceProvider(::provideSurface)
                    val analysis = ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()
                    analysis.setAnalyzer(analysisExecutor, ::analyze)
                    val provider = providerFuture.get()
                    provider.unbindAll()
                    provider.bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, preview, analysis)
                } catch (e: Exception) {
                    finishWith(null)
                }
            }, mainExecutor)
        } catch (e: Exception) {
            finishWith(null)
        }
    }

    // The surface may not exist yet when CameraX asks; then it is handed over once created.
    private fun provideSurface(request: SurfaceRequest) {
        val holder = surfaceView.holder
        if (holder.surface?.isValid == true) {
            request.provideSurface(holder.surface, mainExecutor) {}
            return
        }
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(created: SurfaceHolder) {
                created.removeCallback(this)
                request.provideSurface(created.surface, mainExecutor) {}
            }

            override fun surfaceChanged(changed: SurfaceHolder, format: Int, width: Int, height: Int) {}

            override fun surfaceDestroyed(destroyed: SurfaceHolder) {}
        })
    }

    private fun analyze(image: ImageProxy) {
        image.use {
            if (captured.get()) return
            val rotation = Matrix().apply { postRotate(it.imageInfo.rotationDegrees.toFloat()) }
            val source = it.toBitmap()
            val upright = Bitmap.createBitmap(source, 0, 0, source.width, source.height, rotation, true)
            // FaceDetector takes RGB_565 bitmaps of even width only.
            val frame = Bitmap.createBitmap(upright, 0, 0, upright.width and 1.inv(), upright.height)
                .copy(Bitmap.Config.RGB_565, false)
            val faces = arrayOfNulls<FaceDetector.Face>(1)
            if (FaceDetector(frame.width, frame.height, 1).findFaces(frame, faces) == 0) return
            if (!captured.compareAndSet(false, true)) return
            val path = try {
                val file = File(cacheDir, "face_${System.currentTimeMillis()}.jpg")
                file.outputStream().use { out -> frame.compress(Bitmap.CompressFormat.JPEG, 90, out) }
                file.absolutePath
            } catch (e: Exception) {
                null
            }
            runOnUiThread { finishWith(path) }
        }
    }

    private fun finishWith(imagePath: String?) {
        setResult(RESULT_OK, Intent().putExtra("imagePath", imagePath))
        finish()
    }

    private companion object {
        const val REQUEST_CODE_CAMERA = 9091
    }
}
