/*
 * Full-screen Compose face-capture screen. It keeps one CameraManager for the composition and
 * reads its faceDetected flow. That flow, together with a local isCapturing flag, sets the ring
 * colour, the status chip, the hint text and whether the capture button is enabled. A capture tap
 * runs captureImage, which sets isCapturing and captureLocked, claims captureInProgress under the
 * manager's lock, and starts takePicture with a CameraCaptureCallback that reports back through
 * local onSuccess or onError lambdas. Closing and a successful capture both call shutdown on the
 * manager before handing control to the caller. drawScanLine paints the frame ring and a line that
 * moves with an infinite transition.
 */
package facecapture.ui

import android.graphics.Bitmap
import android.util.Log
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.QuestionMark
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import app.camera.CameraCaptureCallback
import app.camera.CameraManager
import app.ui.components.CameraPreview
import app.ui.components.CaptureButton
import com.gallevan.facecapture.FaceCaptureConfig
import tutorial.ErrorDialog

/**
 * Hosts the camera preview and the capture flow, and reports results only through the callbacks.
 * Success yields a Bitmap, and a non-toast failure yields the Exception. onClose runs after the
 * camera is shut down.
 */
@Composable
fun FaceCaptureScreen(
    config: FaceCaptureConfig,
    onCaptureSuccess: (Bitmap) -> Unit,
    onCaptureError: (Exception) -> Unit,
    onCancel: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Create manager once for this composition
    val cameraManager = remember { CameraManager(context, config.minFaceSize) }

    var isCapturing by remember { mutableStateOf(false) }
    var showErrorDialog by remember { mutableStateOf(false) }
    // Because remember has no key, this takes config.torchEnabled once; later config values do not
    // reset it.
    var torchEnabled by remember { mutableStateOf(config.torchEnabled) }
    // Handed to the manager, which reads them when the camera is bound and at capture time.
    cameraManager.torchEnabled = torchEnabled
    // Runs on every recomposition, so the manager always holds the current config value before any
    // capture.
    cameraManager.requireFaceOnCapture = config.requireFaceOnCapture

    // The initial value is false, so until the flow emits, the capture button stays disabled and
    // the UI shows the "align your face" state.
    val faceDetected by cameraManager.faceDetected.collectAsState(initial = false)

    // Animated scan line
    val infiniteTransition = rememberInfiniteTransition(label = "scanLine")
    // Runs linearly from 0 to 1 over 2200 ms and then reverses back to 0, so one full down-and-up
    // sweep of the scan line takes 4400 ms.
    val scanLineOffset by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2200, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "scanProgress"
    )

    // isCapturing keeps the ring in the detected colour for the whole capture, whatever
    // faceDetected reports while detection is paused.
    val ringColor = when {
        faceDetected || isCapturing -> Color(0xFF22C55E)
        else -> Color.White.copy(alpha = 0.6f)
    }
    val chipColor = if (faceDetected || isCapturing) Color(0xFF22C55E) else Color(0xFF1E293B)
    // The when branches are checked in order, so "Capturing…" wins over "Perfect — hold still"
    // when both flags are true; hintText below follows the same priority.
    val statusText = when {
        isCapturing -> "Capturing…"
        faceDetected -> "Perfect — hold still"
        else -> "Align your face in the frame"
    }

    val hintText = when {
        isCapturing -> "Please hold still…"
        faceDetected -> "Face detected! Tap capture."
        else -> "Position your face within the frame"
    }

    val surfaceColor = Color(0xFF080E1C)

    // The help button sets this flag, so the help dialog is this ErrorDialog; dismissing it clears
    // the flag and removes it on the next recomposition.
    if (showErrorDialog) {
        ErrorDialog(onDismiss = { showErrorDialog = false })
    }

    // Shutdown comes before onClose, so the camera is released before the caller reacts to the
    // close.
    fun closeCamera() {
        cameraManager.shutdown()
        onClose()
    }

    // A local function that is re-created on each recomposition. The lambdas it builds write the
    // screen's current state holders and also reach the manager.
    fun captureImage() {
        isCapturing = true
        cameraManager.captureLocked = true  // pause detection during capture
        Log.d("CameraManager", "Face detection paused")
        // Success path: clears both flags, shuts the manager down, and only then passes the bitmap
        // out. After a successful capture this manager instance is not restarted by this screen.
        val onSuccess: (Bitmap) -> Unit = { bitmap ->
            isCapturing = false
            cameraManager.captureLocked = false  // resume
            Log.d("CameraManager", "Face detection resumed")
            cameraManager.shutdown()
            onCaptureSuccess(bitmap)
        }
        // Unlike onSuccess, this path leaves the camera running, so the user can try again on the
        // same screen.
        val onError: (Exception) -> Unit = { exception ->
            isCapturing = false
            cameraManager.captureLocked = false  // resume
            Log.d("CameraManager", "Face detection resumed")
            if (exception.message?.contains("No face detected") == true) {
                // Only a message containing "No face detected" becomes a toast and is not
                // forwarded. A null message makes the safe call yield null, and null == true is
                // false, so such exceptions go to onCaptureError.
                android.widget.Toast.makeText(context, "No face detected. Please keep your face in the frame.", android.widget.Toast.LENGTH_SHORT).show()
            } else {
                onCaptureError(exception)
            }
        }
        // The check-and-claim runs under the manager's lock, so a shutdown check and the claim on
        // captureInProgress cannot interleave with another caller holding the same lock.
        synchronized(cameraManager.lock) {
            // When shutting down, onError runs at once while the lock is still held, and
            // captureInProgress is never claimed.
            if (cameraManager.shuttingDown.get()) {
                onError(IllegalStateException("Camera is shutting down"))
            } else if (cameraManager.captureInProgress.getAndSet(true)) {
                Log.w("CameraManager", "Capture already in progress, ignoring")
                onError(IllegalStateException("Capture already in progress"))
            } else {
                val imageCapture = cameraManager.imageCapture
                // A capture needs both a non-null imageCapture and initialized. Either one alone
                // falls through to the not-initialized error.
                if (imageCapture != null && cameraManager.initialized.get()) {
                    Log.d("CameraManager", "Starting image capture")
                    // The main-thread executor delivers the callback on the main thread, where the
                    // Compose state writes and the Toast in onSuccess and onError take place.
                    imageCapture.takePicture(
                        ContextCompat.getMainExecutor(cameraManager.context),
                        CameraCaptureCallback(cameraManager, onError, onSuccess)
                    )
                } else {
                    // Releases the claim taken just above, so a later tap can start a capture once
                    // the camera is ready.
                    cameraManager.captureInProgress.set(false)
                    onError(IllegalStateException("Camera not initialized"))
                }
            }
        }
    }

    // Layout: a column of top bar, a preview area weighted to take the remaining height, and a
    // bottom panel, all over the dark surface colour.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(surfaceColor),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // ── Top bar ───────────────────────────────────────────────────────
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Close button
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .size(42.dp)
                        .background(Color.White.copy(alpha = 0.14f), CircleShape)
                        .clip(CircleShape)
                        .clickable { closeCamera() },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Default.Close, "Close", modifier = Modifier.size(20.dp), tint = Color.White)
                }

                Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The step label appears only when config.showStepIndicator is set; the title
                    // is always shown.
                    if (config.showStepIndicator) {
                        Text("STEP 2 OF 2", color = Color.White.copy(alpha = 0.5f), fontSize = 10.sp,
                            fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                    }
                    Text("Face Capture", color = Color.White, fontSize = 16.sp,
                        fontWeight = FontWeight.Bold)
                }
            }

            // ── Camera preview area ───────────────────────────────────────────
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // Camera preview fills the area
                CameraPreview(
                    cameraManager = cameraManager,
                    modifier = Modifier.fillMaxSize(),
                    onError = onCaptureError
                )

                // Oval scan frame sized from the screen width
                val ovalWidth = LocalConfiguration.current.screenWidthDp.dp * 0.78f
                // The frame is 78% of the screen width and 1.22 times as tall as it is wide. For
                // example, a 400 dp wide screen gives 312 dp by about 380.6 dp, whatever the
                // preview height.
                val ovalHeight = ovalWidth * 1.22f
                // The box matches the frame size, so the Canvas below draws exactly over the
                // frame, and the chip aligned to TopCenter with a -19 dp offset straddles the
                // frame's top edge.
                Box(
                    modifier = Modifier.width(ovalWidth).height(ovalHeight),
                    contentAlignment = Alignment.Center
                ) {
                    // Canvas for arc ring + scan line
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        // scanLineOffset is read at composition level and passed in, and the
                        // Canvas lambda's receiver is handed over as the DrawScope.
                        drawScanLine(ringColor, isCapturing, scanLineOffset, this)
                    }

                    // Status chip floating above oval top
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .offset(y = (-19).dp)
                            .background(chipColor, RoundedCornerShape(20.dp))
                            .padding(horizontal = 14.dp, vertical = 7.dp)
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(7.dp)
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(7.dp)
                                    .background(Color.White, CircleShape)
                            )
                            Text(
                                text = statusText,
                                color = Color.White,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }
            }

            // ── Bottom panel ──────────────────────────────────────────────────
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                surfaceColor.copy(alpha = 0f),
                                surfaceColor.copy(alpha = 0.96f)
                            )
                        )
                    )
                    .padding(start = 0.dp, top = 18.dp, end = 0.dp, bottom = 40.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = hintText,
                    modifier = Modifier.padding(horizontal = 28.dp),
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )

                Spacer(Modifier.height(4.dp))

                Text(
                    text = "We use on-device face detection — your image never\nleaves your phone until capture.",
                    modifier = Modifier.padding(horizontal = 36.dp),
                    color = Color.White.copy(alpha = 0.45f),
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                    textAlign = TextAlign.Center
                )

                // In the row below, the capture button is enabled only when faceDetected &&
                // !isCapturing. A repeat tap during a capture is therefore blocked in the UI as
                // well as by captureInProgress. The empty 50 dp box balances the 50 dp help
                // button, so SpaceBetween centres the capture button.
                Spacer(Modifier.height(22.dp))

                // Bottom button row: (invisible spacer) | capture | help
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 52.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Left placeholder (mirrors right-side help button)
                    Box(modifier = Modifier.size(50.dp))

                    // Capture button
                    CaptureButton(
                        onClick = { captureImage() },
                        isEnabled = faceDetected && !isCapturing,
                        isLoading = isCapturing
                    )

                    // Help button (right)
                    Box(
                        modifier = Modifier
                            .size(50.dp)
                            .background(Color.White.copy(alpha = 0.12f), CircleShape)
                            .clip(CircleShape)
                            .clickable { showErrorDialog = true },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Default.QuestionMark, "Help", modifier = Modifier.size(22.dp), tint = Color.White)
                    }
                }
            }
        }
    }
}

// ── Oval scan ring + animated scan line ───────────────────────────────────────
private fun drawScanLine(
    ringColor: Color,
    isCapturing: Boolean,
    scanProgress: Float,
    scope: DrawScope
) {
    // The stroke width is converted to pixels for the current density, for example 6 px at density
    // 2.0.
    val stroke = with(scope) { 3.dp.toPx() }
    // This is the corner radius of a rounded rectangle, not a true oval. The rectangle is inset by
    // half the stroke on each side and shrunk by a full stroke, so the centred stroke stays inside
    // the canvas bounds.
    val ovalR = with(scope) { 24.dp.toPx() }

    // Draw rounded-rect border approximating an oval frame
    scope.drawRoundRect(
        color = ringColor,
        topLeft = Offset(stroke / 2, stroke / 2),
        size = Size(scope.size.width - stroke, scope.size.height - stroke),
        cornerRadius = CornerRadius(ovalR),
        style = Stroke(width = stroke)
    )

    // Animated scan line travelling up and down inside the oval
    if (!isCapturing) {
        // The inset is four stroke widths, for example 24 px with a 6 px stroke, and keeps the
        // line clear of the ring on every side.
        val inset = stroke * 4f
        // This maps progress 0..1 onto inset..height-inset. With a height of 760 px and an inset
        // of 24 px, progress 0 gives 24, 0.5 gives 24 + 0.5 × 712 = 380, and 1 gives 736.
        val lineY = inset + scanProgress * (scope.size.height - inset * 2f)
        // The gradient fades to transparent at both ends and is strongest in the middle, so the
        // line looks like a soft beam rather than a hard bar.
        val lineGradient = Brush.horizontalGradient(
            colors = listOf(
                Color.Transparent,
                Color(0xFF22C55E).copy(alpha = 0.4f),
                Color(0xFF22C55E).copy(alpha = 0.85f),
                Color(0xFF22C55E).copy(alpha = 0.4f),
                Color.Transparent
            )
        )
        // The line runs horizontally from the inset to width-inset at a 2 dp thickness. During a
        // capture it is skipped entirely, and only the ring shows the state.
        scope.drawLine(
            brush = lineGradient,
            start = Offset(inset, lineY),
            end = Offset(scope.size.width - inset, lineY),
            strokeWidth = with(scope) { 2.dp.toPx() }
        )
    }
}
