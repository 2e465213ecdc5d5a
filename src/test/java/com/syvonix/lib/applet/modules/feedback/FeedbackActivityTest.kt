/*
 * A Robolectric test of the feedback page's file upload. send() opens the page from a plain
 * activity, types the text, answers the picker with a local file and submits. It then waits for
 * the page to finish and reads the feedback the fixture server recorded. It checks the stored file
 * under netdisk/ against the original bytes. The first send uses the sliced v2 upload, and the
 * second makes the v2 endpoint answer 404 so the page falls back to the whole-file v1 upload.
 */
package com.syvonix.lib.applet.modules.feedback

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.StoreFixture
import com.syvonix.lib.applet.client.FinAppInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FeedbackActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun pickedFileIsUploadedInSlicesOrWholeAfterA404AndTheFeedbackNamesIt() {
        val fixture = StoreFixture(tmp.newFolder())
        val info = FinAppInfo().also {
            it.appId = "demo"
            // A slice size of 1000 splits the 2500-byte file into slices of 1000, 1000 and 500.
            it.finStoreConfig = fixture.storeConfig().apply { netDiskUploadSliceSize = 1000 }
        }
        // Bytes cycle through 0..250, so a slice sent out of order or twice would change the
        // stored content.
        val bytes = ByteArray(2500) { (it % 251).toByte() }
        val picked = tmp.newFile("report.bin").apply { writeBytes(bytes) }

        /** Opens the page from an applet screen, picks the file, submits the text and returns the stored file. */
        fun send(text: String): File {
            val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
            FeedbackActivity.start(caller, info)
            // The page is built from the intent that start() sent, so it gets the info exactly as
            // start() packs it.
            val page = Robolectric.buildActivity(FeedbackActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
            page.findViewById<EditText>(R.id.feedbackContent).setText(text)
            page.findViewById<View>(R.id.feedbackPick).performClick()
            val pick = shadowOf(page).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
            shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
            assertEquals("report.bin", page.findViewById<TextView>(R.id.feedbackFileName).text.toString())
            page.findViewById<View>(R.id.feedbackSubmit).performClick()
            val deadline = System.currentTimeMillis() + 20_000
            // Submission runs off the main thread, so the looper is idled until the page finishes,
            // with a 20 s limit.
            while (!page.isFinishing && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.fin_applet_feedback_sent), ShadowToast.getTextOfLatestToast())
            val feedback = fixture.server.feedbacks.last()
            assertEquals(listOf(text, "demo"), listOf(feedback.get("content").asString, feedback.get("appId").asString))
            // The feedback's resourceId names the uploaded file under the fixture's netdisk
            // folder.
            return File(fixture.root, "netdisk/" + feedback.get("resourceId").asString)
        }

        assertArrayEquals(bytes, send("sliced").readBytes())
        // Three v2 posts, one per slice: ceil(2500 / 1000) = 3.
        assertEquals(3, fixture.server.requests.count { it == "POST /api/v2/mop/netdisk/upload" })
        // A store without the sliced upload answers 404: the whole file goes to the legacy one.
        fixture.server.slicedUploadMissing = true
        assertArrayEquals(bytes, send("legacy").readBytes())
        // v2 now counts 4, the earlier 3 plus the one refused attempt, and v1 was used once for
        // the whole file.
        assertEquals(listOf(4, 1), listOf("v2", "v1").map { v -> fixture.server.requests.count { it == "POST /api/$v/mop/netdisk/upload" } })
    }
}
