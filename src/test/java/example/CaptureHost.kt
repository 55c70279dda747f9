/*
 * Plays the Android host around one capture run, and construction must come first: it freezes the
 * Compose clock, resets CameraX with its start-up held on a HeldExecutor, and starts
 * ExampleActivity. After that, tapCaptureFace or start opens the screen. frames, tap and texts
 * drive and read the screen. releaseCamera with awaitFinish lets CameraX work, and handBack
 * delivers the screen's result to the app.
 */
package example

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.camera.camera2.Camera2Config
import androidx.camera.core.CameraXConfig
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Test helper: does the Android host's part under Robolectric. It starts the example app, starts
 * the activity that the app asks for with the intent it gave, answers the camera permission, runs
 * the screen's frames and hands the activity's result back to the app.
 */
class CaptureHost(private val compose: ComposeTestRule) {
    val app: ExampleActivity
    lateinit var request: Intent
    lateinit var screen: ComponentActivity
    private lateinit var screenController: ActivityController<ComponentActivity>

    init {
        // The scan line animates for ever: frames advance only when this host says so.
        compose.mainClock.autoAdvance = false
        // CameraX answers at once here (no camera), before any user could tap: its start-up is
        // held on an executor of the host's until releaseCamera().
        cameraStartup.release()
        // Shut down first so configureInstance can take the new config; the wait is bounded at 10
        // seconds.
        ProcessCameraProvider.shutdown().get(10, TimeUnit.SECONDS)
        cameraStartup = HeldExecutor()
        ProcessCameraProvider.configureInstance(CameraXConfig.Builder.fromConfig(Camera2Config.defaultConfig())
            .setCameraExecutor(cameraStartup).build())
        app = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
    }

    /** The user taps "Capture face"; the host starts what the app asked for. */
    fun tapCaptureFace(grantCamera: Boolean) {
        app.captureButton.performClick()
        // Robolectric records started activities instead of launching them; this takes the one the
        // app just started.
        request = shadowOf(app).nextStartedActivityForResult.intent
        start(request, grantCamera)
    }

    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent, grantCamera: Boolean) {
        // Granted before the activity is built, so the screen already holds the permission in
        // onCreate.
        if (grantCamera) shadowOf(app.application).grantPermissions(Manifest.permission.CAMERA)
        val type = Class.forName(intent.component!!.className) as Class<ComponentActivity>
        screenController = Robolectric.buildActivity(type, intent).setup()
        screen = screenController.get()
        // Otherwise the screen's own request is answered with every permission denied, as the
        // system dialog would answer it.
        if (!grantCamera) {
            val asked = shadowOf(screen).lastRequestedPermission
            screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun frames(count: Int) = repeat(count) {
        compose.mainClock.advanceTimeByFrame()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Every text and icon description that the screen (and any dialog over it) shows. */
    fun texts(): List<String> =
        compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            }

    fun tap(label: String) {
        // A label matches shown text or an icon's description; five frames then let the click's
        // effects draw.
        compose.onNode(hasText(label) or hasContentDescription(label)).performClick()
        frames(5)
    }

    fun releaseCamera() = cameraStartup.release()

    /** Lets CameraX start in the background until the screen ends, for at most [seconds]. */
    fun awaitFinish(seconds: Int): Boolean {
        // A wall-clock wait is used because CameraX runs on the executor's own thread, and what it
        // posts to the main looper runs only when the looper is idled here, every 20 ms.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!screen.isFinishing && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return screen.isFinishing
    }

    /**
     * Destroys the finished activity, as Android does, and hands its result back to the app;
     * returns what the app then shows.
     */
    fun handBack(): String {
        // Only a finishing screen is destroyed; the result is handed back either way, with an
        // empty Intent when none was set.
        if (screen.isFinishing) screenController.pause().stop().destroy()
        val shadow = shadowOf(screen)
        shadowOf(app).receiveResult(request, shadow.resultCode, shadow.resultIntent ?: Intent())
        shadowOf(Looper.getMainLooper()).idle()
        return app.resultText.text.toString()
    }

    /** Runs nothing until released, then runs in order on one thread of its own. */
    class HeldExecutor : Executor {
        private val held = mutableListOf<Runnable>()
        private var thread: ExecutorService? = null

        /**
         * execute returns Unit, which is non-null, so held.add runs only before release.
         */
        @Synchronized override fun execute(task: Runnable) {
            thread?.execute(task) ?: held.add(task)
        }

        @Synchronized fun release() {
            // The first release starts one thread and queues the held tasks on it in order; a
            // later release changes nothing, since held is empty by then.
            if (thread == null) thread = Executors.newSingleThreadExecutor().also { pool -> held.forEach(pool::execute) }
            held.clear()
        }
    }

    companion object {
        /**
         * Shared by every host in the process, so each new host can release the previous host's
         * executor.
         */
        private var cameraStartup = HeldExecutor()
    }
}
