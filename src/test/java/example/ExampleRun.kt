/*
 * A single Robolectric test meant to be run by hand with system properties. It drives CaptureHost
 * and prints what each stage shows, without asserting anything.
 */
package example

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs the example app under Robolectric, as the README's start command says:
 * `-Dcamera=deny` refuses the camera; `-Daction=close` (the default), `back`, `help` (prints the
 * tips, then closes) or `none` (waits for the screen to end by itself).
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val host = CaptureHost(compose)
        println("App shows: \"${host.app.captureButton.text}\"; tapping it")
        // Any value other than deny grants the camera, including no property at all.
        host.tapCaptureFace(grantCamera = System.getProperty("camera") != "deny")
        // A screen that has already finished, as after a refused camera, gets no action; only its
        // result is printed.
        if (!host.screen.isFinishing) {
            println("Capture screen shows: ${host.texts()}")
            when (System.getProperty("action", "close")) {
                "back" -> host.screen.onBackPressedDispatcher.onBackPressed()
                "none" -> host.releaseCamera().also { host.awaitFinish(30) }
                "help" -> {
                    // Taken before the tap, so that the set difference below leaves just the
                    // dialog's texts.
                    val screenTexts = host.texts().toSet()
                    host.tap("Help")
                    println("Help dialog shows: ${host.texts() - screenTexts}")
                    host.tap("Got it")
                    host.tap("Close")
                }
                else -> host.tap("Close")
            }
        }
        println("App shows: ${host.handBack()}")
    }
}
