package com.syvonix.lib.applet.modules.mediaviewer

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.syvonix.lib.applet.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Native graphics give real pixel data for setPixel, PNG encoding and JPEG decoding.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageEditeActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /** The colour of the test image at x, y: red, green / blue, yellow quarters. */
    private fun colorAt(x: Int, y: Int) =
        if (y < 50) (if (x < 100) Color.RED else Color.GREEN) else (if (x < 100) Color.BLUE else Color.YELLOW)

    /** A 200x100 PNG of four coloured quarters. */
    private fun image(): String {
        val bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        for (y in 0 until 100) for (x in 0 until 200) bitmap.setPixel(x, y, colorAt(x, y))
        val file = tmp.newFile()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.path
    }

    /** The editor as start() opens it from a page's screen. */
    private fun open(file: String, cacheDir: File, mode: String, scale: String = ""): ImageEditeActivity {
        val page = Robolectric.buildActivity(Activity::class.java).setup().get()
        ImageEditeActivity.start(page, 7, "demo", file, cacheDir.path, mode, scale)
        val started = shadowOf(page).nextStartedActivityForResult
        assertEquals(7, started.requestCode)
        val editor = Robolectric.buildActivity(ImageEditeActivity::class.java, started.intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return editor
    }

    /**
     * Each click is followed by idling, so posted layout and animation work is done before the
     * next step.
     */
    private fun ImageEditeActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The file that the editor saved and returned. */
    private fun saved(editor: ImageEditeActivity, cacheDir: File): Bitmap {
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        assertTrue(editor.isFinishing)
        val path = shadowOf(editor).resultIntent.getStringExtra(ImageEditeActivity.EXTRA_TEMP_FILE_PATH)!!
        assertTrue(path, path.matches(Regex("finfile://tmp_[0-9a-f]{32}\\.jpg")))
        return BitmapFactory.decodeFile(File(cacheDir, path.removePrefix("finfile://")).path)
    }

    /**
     * Compares red, green and blue separately, each within 23 of the expected value, and ignores
     * alpha.
     */
    private fun assertColor(expected: Int, actual: Int) {
        val near = listOf(16, 8, 0).all { abs((expected shr it and 0xff) - (actual shr it and 0xff)) < 24 }
        assertTrue("%08x vs %08x".format(expected, actual), near)
    }

    @Test
    fun freeCropRotateAndDone() {
        val cacheDir = File(tmp.root, "tmp")
        val editor = open(image(), cacheDir, ImageEditeActivity.EDITE_MODE_UNFIXED_CROP)
        editor.click(R.id.iv_edit)
        editor.click(R.id.iv_rotate)
        editor.click(R.id.iv_reset)
        // The frame's top left corner is dragged from the image's top left to its pixel (50, 25).
        val clip = editor.findViewById<View>(R.id.image_clip)
        // The image is fitted inside the clip view and centred: for example a 400x400 view gives
        // scale 2, left 0 and top 100.
        val scale = min(clip.width / 200f, clip.height / 100f)
        val left = (clip.width - 200 * scale) / 2
        val top = (clip.height - 100 * scale) / 2
        val time = SystemClock.uptimeMillis()
        // Down, move and up at the frame's top left corner move it from the image's (0, 0) to its
        // (50, 25).
        for ((action, x, y) in listOf(
            Triple(MotionEvent.ACTION_DOWN, left, top),
            Triple(MotionEvent.ACTION_MOVE, left + 50 * scale, top + 25 * scale),
            Triple(MotionEvent.ACTION_UP, left + 50 * scale, top + 25 * scale)
        )) {
            clip.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
        }
        editor.click(R.id.iv_rotate)
        editor.click(R.id.iv_done)
        // An edit cancelled after the confirmed clip leaves the preview, and so the file, with that clip.
        editor.click(R.id.iv_edit)
        editor.click(R.id.iv_cancel)
        editor.click(R.id.tv_done)

        // The 150x75 clip from (50, 25), turned clockwise.
        val bitmap = saved(editor, cacheDir)
        // The 150x75 clip turned clockwise becomes 75 wide and 150 high.
        assertEquals(75 to 150, bitmap.width to bitmap.height)
        // Output (18, 20) comes from clip point (20, 56), which is image pixel (70, 81), in the
        // blue quarter; the other three checks trace the same way.
        assertColor(Color.BLUE, bitmap.getPixel(18, 20))
        assertColor(Color.RED, bitmap.getPixel(62, 20))
        assertColor(Color.YELLOW, bitmap.getPixel(18, 100))
        assertColor(Color.GREEN, bitmap.getPixel(62, 100))
    }

    @Test
    fun fixedCropAtEachRatio() {
        val image = image()
        // Every ratio the editor reports is opened on the same image with an empty cache dir each
        // time.
        for (scale in ImageEditeActivity.getSupportFixedSize()) {
            val cacheDir = tmp.newFolder()
            val editor = open(image, cacheDir, ImageEditeActivity.EDITE_MODE_FIXED_CROP, scale)
            editor.click(R.id.iv_done)

            // The largest centred frame of the ratio.
            val bitmap = saved(editor, cacheDir)
            val (w, h) = scale.split(":").map { it.toInt() }
            // The largest frame fills either the full 200 width or the full 100 height.
            assertTrue(scale, bitmap.width == 200 || bitmap.height == 100)
            // The frame keeps its ratio up to rounding: a 3:4 frame of 75x100 gives 75*4 - 100*3 =
            // 0.
            assertTrue(scale, abs(bitmap.width * h - bitmap.height * w) <= max(w, h))
            // The frame is centred, so its offset in the image is half the space left over on each
            // axis.
            val x = (200 - bitmap.width) / 2
            val y = (100 - bitmap.height) / 2
            // Corners are sampled 4 pixels inside, away from JPEG edge blur, and compared with the
            // image's colour at the same point.
            assertColor(colorAt(x + 4, y + 4), bitmap.getPixel(4, 4))
            assertColor(colorAt(x + bitmap.width - 5, y + bitmap.height - 5), bitmap.getPixel(bitmap.width - 5, bitmap.height - 5))
        }
    }

    @Test
    fun unreadableFileIsCancelled() {
        val file = tmp.newFile().apply { writeText("not an image") }
        val editor = open(file.path, tmp.newFolder(), ImageEditeActivity.EDITE_MODE_UNFIXED_CROP)
        // A file that does not decode as an image makes the editor finish at once with
        // RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).resultCode)
        assertTrue(editor.isFinishing)
    }
}
