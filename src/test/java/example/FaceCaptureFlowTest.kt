/*
 * Robolectric tests of the SDK's whole flow, driven through CaptureHost and the example app. They
 * cover a start without register, the screen's texts and close, a refused permission, Back,
 * CameraX failing for want of a camera, the default config, the help dialog, and the preview's
 * shutdown and restart. Camera shutdown is read from the log, and results are read from the app's
 * result text.
 */
package example

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import app.camera.CameraManager
import app.ui.components.CameraPreview
import com.gallevan.facecapture.FaceCaptureConfig
import com.gallevan.facecapture.FaceCaptureResult
import com.gallevan.facecapture.FaceCaptureSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The SDK's flow as the example app and the host run it: one test a job. */
@RunWith(RobolectricTestRunner::class)
class FaceCaptureFlowTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * A log line under the tag CameraManager with this message is taken as proof that shutdown was
     * asked for.
     */
    private fun cameraShutDown() = ShadowLog.getLogsForTag("CameraManager").any { it.msg == "Camera shutdown requested" }

    @Test
    fun startWithoutRegisterFailsAtOnce() {
        // A fresh process: no activity has registered yet.
        FaceCaptureSDK::class.java.getDeclaredField("launcher").apply { isAccessible = true }.set(null, null)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val results = mutableListOf<FaceCaptureResult>()
        FaceCaptureSDK.start(activity) { results += it }
        // There is no idling before this check, so the error is reported before start returns.
        assertEquals(listOf(FaceCaptureResult.Error("Call FaceCaptureSDK.register(activity) in onCreate first.")), results)
    }

    @Test
    fun startShowsScreenAndCloseReportsCancelledOnce() {
        val host = CaptureHost(compose)
        host.tapCaptureFace(grantCamera = true)
        assertEquals("com.gallevan.facecapture.internal.FaceCaptureActivity", host.request.component!!.className)
        @Suppress("DEPRECATION")
        assertEquals(FaceCaptureConfig(showStepIndicator = true), host.request.getParcelableExtra<FaceCaptureConfig>("face_capture_config"))
        // These show right after start; STEP 2 OF 2 appears because the example app turns the step
        // indicator on.
        assertTrue(host.texts().containsAll(listOf("STEP 2 OF 2", "Face Capture", "Align your face in the frame", "Capture Disabled", "Help")))

        host.tap("Close")
        assertTrue(host.screen.isFinishing)
        assertTrue(cameraShutDown())
        assertEquals("Cancelled", host.handBack())
        // A second result for the same launch reaches no callback.
        shadowOf(host.app).receiveResult(host.request, Activity.RESULT_OK, Intent())
        assertEquals("Cancelled", host.app.resultText.text.toString())
    }

    @Test
    fun refusedPermissionReportsError() {
        val host = CaptureHost(compose)
        host.tapCaptureFace(grantCamera = false)
        // No tap is needed: the refused permission alone ends the screen with this error.
        assertEquals("Error: Camera permission denied.", host.handBack())
    }

    @Test
    fun backReportsCancelledAndReleasesCamera() {
        val host = CaptureHost(compose)
        host.tapCaptureFace(grantCamera = true)
        host.screen.onBackPressedDispatcher.onBackPressed()
        assertEquals("Cancelled", host.handBack())
        assertTrue(cameraShutDown())
    }

    @Test
    fun missingCameraReachesAppAsError() {
        val host = CaptureHost(compose)
        host.tapCaptureFace(grantCamera = true)
        // Releasing lets CameraX start; Robolectric offers no camera, so the screen finishes with
        // CameraX's error.
        host.releaseCamera()
        assertTrue(host.awaitFinish(30))
        assertTrue(host.handBack().startsWith("Error: No available camera can be found"))
    }

    @Test
    fun defaultConfigHidesStepIndicator() {
        val host = CaptureHost(compose)
        // Started directly with no config extra, so the screen uses the defaults.
        host.start(Intent().setClassName(host.app, "com.gallevan.facecapture.internal.FaceCaptureActivity"), grantCamera = true)
        val texts = host.texts()
        assertTrue(texts.contains("Face Capture"))
        assertFalse(texts.contains("STEP 2 OF 2"))
    }

    @Test
    fun helpButtonOpensTipsAndTheirButtonClosesThem() {
        val host = CaptureHost(compose)
        host.tapCaptureFace(grantCamera = true)
        host.tap("Help")
        assertTrue(host.texts().contains("Keep your whole face inside the oval frame."))
        host.tap("Got it")
        assertFalse(host.texts().contains("Keep your whole face inside the oval frame."))
    }

    @Test
    fun previewLeavingCompositionShutsCameraDownAndReturningRestartsIt() {
        val host = CaptureHost(compose) // holds the scan-line clock and CameraX's start-up, as elsewhere
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val manager = CameraManager(activity, 0.15f)
        val shown = mutableStateOf(true)
        val errors = mutableListOf<Exception>()
        activity.setContent { if (shown.value) CameraPreview(manager) { errors += it } }
        compose.waitForIdle()
        assertFalse(manager.shuttingDown.get())
        shown.value = false
        compose.waitForIdle()
        // The clock does not advance by itself here, so one frame is advanced before the check.
        compose.mainClock.advanceTimeByFrame()
        assertTrue(manager.shuttingDown.get())

        // Back again: the camera starts anew and sets up frame analysis before binding, which
        // fails here (no camera).
        shown.value = true
        host.frames(3)
        host.releaseCamera()
        val end = System.currentTimeMillis() + 30_000
        // Waits up to 30 seconds of wall clock, idling the main looper, for the bind error to
        // reach the preview's error lambda.
        while (errors.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(errors.isNotEmpty() && !manager.shuttingDown.get())
        // A frame's result, on the executor that the analysis was given, still updates the face.
        manager.executor.submit { manager.faceAnalyzer.callback.invoke(true, null) }.get()
        assertTrue(manager.faceDetected.value)
    }
}
