/*
 * Robolectric tests of the face checks, with native graphics so bitmaps hold real pixels:
 * FaceAnalyzer on YUV frames, CameraCaptureCallback with CameraManager on JPEG stills,
 * CameraManager.cropBitmap and FaceCaptureConfig's Parcel round trip. uprightFrame draws each
 * frame upright at 240x320, frame() lays it out as the sensor's 320x240, and TestImageProxy wraps
 * it and reports rotation 90. Callbacks are reached through the main looper, so the tests idle it
 * before reading what they recorded.
 */
package app.camera

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import android.os.Looper
import android.os.Parcel
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.test.core.app.ApplicationProvider
import com.gallevan.facecapture.FaceCaptureConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import kotlin.math.abs

/**
 * Colours are ARGB Ints; the literals exceed Int's range, hence toInt. The oval's yellow and white
 * are far brighter than the dark ground, well past FaceDetection's threshold of 40.
 */
private const val DARK = 0xFF101010.toInt()
private const val WHITE = 0xFFFFFFFF.toInt()
private const val YELLOW = 0xFFFFFF00.toInt()

/**
 * The face checks on frames handed in the way CameraX hands them: the live analyzer on YUV frames,
 * the capture path on JPEG stills. Frames come from the sensor turned a quarter left, so the code
 * must turn them upright (rotation 90).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceDetectionTest {
    // Upright 240x320 frame with an oval 100 wide, 120 tall: its box is (70, 80, 170, 200).
    private val face = uprightFrame(Rect(70, 80, 170, 200))
    // An oval only 30 wide, near the left edge: too small for minFaceSize 0.15 (36 of 240).
    private val smallMark = uprightFrame(Rect(10, 10, 40, 40))

    @Test
    fun analyzerReportsFaceWithGrownBoundsAndNoFaceOnPlainFrame() {
        val reports = mutableListOf<Pair<Boolean, Rect?>>()
        val analyzer = FaceAnalyzer { found, bounds -> reports += found to bounds }
        val faceFrame = frame(face, ImageFormat.YUV_420_888)
        analyzer.analyze(faceFrame)
        // The detector's task listeners run on the main looper, so each report lands only when the
        // looper is idled; idling after every frame also keeps the three reports in frame order.
        idleMain()
        analyzer.analyze(frame(uprightFrame(null), ImageFormat.YUV_420_888))
        idleMain()
        // A frame the detector cannot read fails its task: no face, and the frame is released.
        val unreadable = frame(face, ImageFormat.JPEG)
        analyzer.analyze(unreadable)
        idleMain()

        // Grown by 20% of its width (20) and height (24) on every side.
        assertEquals(listOf(true to Rect(50, 56, 190, 224), false to null, false to null), reports)
        assertTrue(faceFrame.closed && unreadable.closed)
        assertFalse(analyzer.analyzing.get())
    }

    @Test
    fun captureTurnsStillUprightCropsToFaceAndMirrors() {
        val manager = CameraManager(ApplicationProvider.getApplicationContext(), 0.15f)
        val result = capture(manager, face)

        // Box (70, 80, 170, 200) grown by 20% of its width: (50, 60, 190, 220), mirrored, so the
        // oval's yellow left half is now on the right.
        val bitmap = result as Bitmap
        assertEquals(140, bitmap.width)
        assertEquals(160, bitmap.height)
        // Mirroring maps crop x to 139 - x. Here x 30 is crop 109, which is original 159, right of
        // the oval's centre 120, so white. x 110 is original 79, so yellow. (2, 2) is original
        // (187, 62), outside the oval, so dark.
        assertColor(WHITE, bitmap.getPixel(30, 80))
        assertColor(YELLOW, bitmap.getPixel(110, 80))
        assertColor(DARK, bitmap.getPixel(2, 2))
        assertFalse(manager.captureInProgress.get())
    }

    @Test
    fun captureWithoutFaceIsRefusedUnlessConfigAllowsIt() {
        val manager = CameraManager(ApplicationProvider.getApplicationContext(), 0.15f)
        val refused = capture(manager, smallMark) as Exception
        assertEquals("No face detected at capture time", refused.message)
        assertFalse(manager.captureInProgress.get())

        // requireFaceOnCapture = false: the whole frame, mirrored.
        manager.requireFaceOnCapture = false
        val bitmap = capture(manager, smallMark) as Bitmap
        assertEquals(240, bitmap.width)
        assertEquals(320, bitmap.height)
        // Here mirroring maps x to 239 - x: the yellow at original (15, 25) moves to x 224, and x
        // 15 shows the dark from original x 224.
        assertColor(YELLOW, bitmap.getPixel(239 - 15, 25))
        assertColor(DARK, bitmap.getPixel(15, 25))
    }

    @Test
    fun cropBitmapClampsToTheBitmap() {
        val bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
        // (-20, 50, 700, 400) is clamped to (0, 50, 640, 400), which is 640 by 350.
        val cropped = CameraManager.cropBitmap(bitmap, Rect(-20, 50, 700, 400))
        assertEquals(640, cropped.width)
        assertEquals(350, cropped.height)
    }

    @Test
    fun configSurvivesParcel() {
        val config = FaceCaptureConfig(minFaceSize = 0.3f, requireFaceOnCapture = false, showStepIndicator = true, torchEnabled = true)
        val parcel = Parcel.obtain()
        config.writeToParcel(parcel, 0)
        // Rewind before reading back; the assertion then rests on FaceCaptureConfig's equals.
        parcel.setDataPosition(0)
        assertEquals(config, FaceCaptureConfig.CREATOR.createFromParcel(parcel))
        parcel.recycle()
    }

    /** Runs a still through the capture callback; returns the bitmap or the exception it gave. */
    private fun capture(manager: CameraManager, upright: Bitmap): Any? {
        var outcome: Any? = null
        // Set first, so the later assertFalse shows that the callback cleared it.
        manager.captureInProgress.set(true)
        // The first lambda takes the error and the second the bitmap; whichever runs sets outcome.
        CameraCaptureCallback(manager, { e -> outcome = e }, { b -> outcome = b })
            .onCaptureSuccess(frame(upright, ImageFormat.JPEG))
        idleMain()
        return outcome
    }

    private fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    /** Each channel within 40 of the expected colour: the still went through JPEG. */
    private fun assertColor(expected: Int, actual: Int) {
        // Shifts 16, 8 and 0 pick red, green and blue; alpha is not compared.
        for (shift in intArrayOf(16, 8, 0)) {
            assertTrue("%08x for %08x".format(actual, expected), abs((expected shr shift and 0xFF) - (actual shr shift and 0xFF)) <= 40)
        }
    }
}

/** A dark 240x320 frame with a bright oval in [oval], its left half yellow and right half white. */
private fun uprightFrame(oval: Rect?): Bitmap {
    val bitmap = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888)
    for (y in 0 until 320) for (x in 0 until 240) {
        var color = DARK
        if (oval != null) {
            // A pixel is filled when its centre lies inside the ellipse. For the face, (x + 0.5 -
            // 120) / 50 stays within ±1 for columns 70 to 169, and rows run 80 to 199, so the
            // filled area's box is exactly the Rect.
            val dx = (x + 0.5 - oval.exactCenterX()) / (oval.width() / 2.0)
            val dy = (y + 0.5 - oval.exactCenterY()) / (oval.height() / 2.0)
            // centerX is the integer centre, 120 for the face, so the columns below it are yellow.
            if (dx * dx + dy * dy <= 1) color = if (x < oval.centerX()) YELLOW else WHITE
        }
        bitmap.setPixel(x, y, color)
    }
    return bitmap
}

/** The frame as the sensor gives it (turned a quarter left), in an ImageProxy that says 90. */
private fun frame(upright: Bitmap, format: Int): TestImageProxy {
    val width = upright.height
    val height = upright.width
    val sensor = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    // Sensor (x, y) takes upright (239 - y, x), so upright (0, 0) lands at sensor (0, 239), the
    // bottom-left. That is a quarter turn left, which turning 90 clockwise undoes.
    for (y in 0 until height) for (x in 0 until width) sensor.setPixel(x, y, upright.getPixel(height - 1 - y, x))
    return if (format == ImageFormat.YUV_420_888) {
        // Luminance plane only, with 8 bytes of padding at the end of each row.
        val rowStride = width + 8
        // With stride 328, row y starts at byte 328 * y; a reader that used the width instead
        // would drift 8 bytes a row.
        val luma = ByteBuffer.allocateDirect(rowStride * height)
        for (y in 0 until height) for (x in 0 until width) {
            val c = sensor.getPixel(x, y)
            // These are the same 299/587/114 luminance weights that InputImage uses for bitmaps.
            luma.put(y * rowStride + x, ((299 * (c shr 16 and 0xFF) + 587 * (c shr 8 and 0xFF) + 114 * (c and 0xFF)) / 1000).toByte())
        }
        // One byte per pixel in a single plane; InputImage reads only plane 0.
        TestImageProxy(format, width, height, luma, rowStride, 1)
    } else {
        val jpeg = ByteArrayOutputStream().also { sensor.compress(Bitmap.CompressFormat.JPEG, 100, it) }.toByteArray()
        TestImageProxy(format, width, height, ByteBuffer.wrap(jpeg), 0, 0)
    }
}

/** Test helper: one frame in CameraX's ImageProxy form, rotation 90, with a media Image for YUV. */
private class TestImageProxy(
    private val imageFormat: Int,
    private val imageWidth: Int,
    private val imageHeight: Int,
    private val data: ByteBuffer,
    private val rowBytes: Int,
    private val pixelBytes: Int,
) : ImageProxy {
    /**
     * Set by close and never cleared; the analyzer test checks it to see that frames were
     * released.
     */
    var closed = false
    private var crop = Rect(0, 0, imageWidth, imageHeight)
    private val plane = object : ImageProxy.PlaneProxy {
        override fun getRowStride() = rowBytes
        override fun getPixelStride() = pixelBytes
        override fun getBuffer() = data
    }
    /**
     * The same buffer as an android.media.Image; its close does nothing, so releases show only on
     * the proxy's flag.
     */
    private val media = object : Image() {
        override fun getFormat() = imageFormat
        override fun getWidth() = imageWidth
        override fun getHeight() = imageHeight
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun close() {}
        override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
            override fun getRowStride() = rowBytes
            override fun getPixelStride() = pixelBytes
            override fun getBuffer() = data
        })
    }

    override fun close() { closed = true }
    override fun getCropRect() = crop
    /**
     * Null restores the full frame.
     */
    override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, imageWidth, imageHeight) }
    override fun getFormat() = imageFormat
    override fun getWidth() = imageWidth
    override fun getHeight() = imageHeight
    override fun getPlanes() = arrayOf(plane)
    override fun getImage() = media
    override fun getImageInfo() = object : ImageInfo {
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun getTimestamp() = 0L
        // Always 90, matching the quarter turn left that frame() applied.
        override fun getRotationDegrees() = 90
        override fun populateExifData(exifBuilder: ExifData.Builder) {}
    }
}
