/*
 * A plain View-based activity. onCreate registers with FaceCaptureSDK, then lays out the capture
 * button above a result TextView. Each tap starts capture with the step indicator on. The callback
 * writes Success with the bitmap's size, Cancelled, or Error with its message into the TextView,
 * which CaptureHost.handBack reads.
 */
package example

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.gallevan.facecapture.FaceCaptureConfig
import com.gallevan.facecapture.FaceCaptureResult
import com.gallevan.facecapture.FaceCaptureSDK

/** The example app: registers the SDK, starts it from one button and shows what came back. */
class ExampleActivity : ComponentActivity() {
    lateinit var captureButton: Button
    lateinit var resultText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered during onCreate, as the SDK's error text demands; FaceCaptureFlowTest checks
        // that start without this fails.
        FaceCaptureSDK.register(this)
        resultText = TextView(this)
        captureButton = Button(this).apply {
            text = "Capture face"
            setOnClickListener {
                FaceCaptureSDK.start(this@ExampleActivity, FaceCaptureConfig(showStepIndicator = true)) { result ->
                    resultText.text = when (result) {
                        is FaceCaptureResult.Success -> "Success ${result.bitmap.width}x${result.bitmap.height}"
                        is FaceCaptureResult.Cancelled -> "Cancelled"
                        is FaceCaptureResult.Error -> "Error: ${result.message}"
                    }
                }
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(captureButton)
            addView(resultText)
        })
    }
}
