/*
 * Robolectric tests of the capture screen, each reached through openScreen, which asks
 * GalvitraSdk.startFaceVerification to start it from a bare host Activity and then builds the
 * screen from the Intent the host recorded. One test registers a front camera with the shadow
 * CameraManager and waits until CameraX reports it open while the screen keeps running. The other
 * two cover a refused permission and a granted permission with no camera added. Grants and CameraX
 * setup are made before openScreen, because onCreate checks the permission and may start the
 * camera at once.
 */
package `in`.galvitra.sdk

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.util.Size
import androidx.camera.camera2.Camera2Config
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.lifecycle.ProcessCameraProvider
import `in`.galvitra.sdk.activities.FaceDetectionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

@RunWith(RobolectricTestRunner::class)
class FaceDetectionActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    // Opens the capture screen the way GalvitraSdk.startFaceVerification asks for it.
    private fun openScreen(): FaceDetectionActivity {
        // setup() takes the host through create, start and resume, so it can start an activity for
        // result as a real host would.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        GalvitraSdk.startFaceVerification(host, object : GalvitraSdk.FaceVerificationCallback {
            override fun onSuccess(userId: String?) {}
            override fun onFailure(error: String) {}
        })
        // This takes the Intent the SDK recorded on the host's shadow, so the screen gets the same
        // component and extras that startFaceVerification built.
        val started = shadowOf(host).nextStartedActivityForResult
        return Robolectric.buildActivity(FaceDetectionActivity::class.java, started.intent).setup().get()
    }

    @Test
    fun screenBindsTheFrontCamera() {
        // The configuration has to be set before getInstance is called below; otherwise the
        // provider would have no configuration to start from.
        ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig())
        // These characteristics describe one backward-compatible, LIMITED-level front camera with
        // a sensor orientation of 270 degrees.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = shadowOf(characteristics)
        shadow.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_FRONT)
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
            intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        val streams = StreamConfigurationMapBuilder.newBuilder()
        // Each of the three formats gets the same two output sizes, 640x480 and 320x240.
        for (format in listOf(ImageFormat.YUV_420_888, ImageFormat.PRIVATE, 0x21)) {
            streams.addOutputSize(format, Size(640, 480)).addOutputSize(format, Size(320, 240))
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build())
        // Camera id "1" becomes the only camera the shadow CameraManager lists.
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", characteristics)
        // Granted before openScreen, so onCreate goes straight to startCamera instead of
        // requesting the permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val provider = ProcessCameraProvider.getInstance(app).get()
        try {
            val screen = openScreen()
            val camera = provider.getCameraInfo(CameraSelector.DEFAULT_FRONT_CAMERA)
            // OPEN is reached only after bindToLifecycle succeeds inside the provider listener. A
            // screen that is not finishing therefore never went through finishWith(null).
            idleUntil { camera.cameraState.value?.type == CameraState.Type.OPEN }
            assertFalse(screen.isFinishing)
        } finally {
            // Shut down in finally so the process-wide provider is released even when an assertion
            // fails.
            provider.shutdownAsync().get()
        }
    }

    @Test
    fun screenAsksForTheCameraAndCancelsWhenRefused() {
        // No grant is made here, so onCreate requests CAMERA instead of starting the camera.
        val screen = openScreen()
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // The result is delivered directly with DENIED; onRequestPermissionsResult only looks at
        // the first grant result.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
    }

    @Test
    fun screenWithoutACameraReturnsNoImage() {
        // The permission is granted, but no camera is added to CameraManager.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val screen = openScreen()
        // startCamera's listener runs on the main executor, so the looper must be idled before the
        // screen can reach finishWith.
        idleUntil { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // RESULT_OK with no imagePath is how the screen reports that no image was taken, as
        // opposed to RESULT_CANCELED for a refusal.
        assertNull(shadowOf(screen).resultIntent.getStringExtra("imagePath"))
    }
}
