/*
 * Collects feedback text and an optional picked file, then sends them through NetDiskManager,
 * uploading the file first when there is one. start puts the FinAppInfo into the intent as JSON
 * and onCreate reads it back, so the screen needs that extra. A pick comes back through
 * onActivityResult, which copies the content into the cache and stores it in file; submit reads
 * that field and chains the upload and the send.
 */
package com.syvonix.lib.applet.modules.feedback

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.common.gson
import com.syvonix.lib.applet.netdisk.NetDiskManager
import com.syvonix.lib.applet.rest.model.FeedbackReq
import java.io.File

/**
 * The feedback page: the user's text and, optionally, a file they pick, sent to the applet's store.
 * The file goes to the store's net disk first and the feedback names it by its resource id.
 */
class FeedbackActivity : AppCompatActivity() {

    private lateinit var finAppInfo: FinAppInfo
    /**
     * Null until a file is picked; a later pick replaces it, so only the last picked file is sent.
     */
    private var file: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_feedback)
        finAppInfo = gson.fromJson(intent.getStringExtra(EXTRA_FIN_APP_INFO), FinAppInfo::class.java)
        findViewById<View>(R.id.feedbackPick).setOnClickListener {
            startActivityForResult(
                Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST_PICK_FILE
            )
        }
        findViewById<View>(R.id.feedbackSubmit).setOnClickListener { submit() }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode != REQUEST_PICK_FILE || resultCode != RESULT_OK || uri == null) return
        // The provider's display name, else the URI's last path segment, else "file". It is also
        // the cache file's name, so two picks with the same name write the same file.
        val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment ?: "file"
        // The upload reads a file, so the picked content is copied into the cache first.
        file = File(File(cacheDir, "feedback").apply { mkdirs() }, name).also { copy ->
            contentResolver.openInputStream(uri)!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
        }
        findViewById<TextView>(R.id.feedbackFileName).text = name
    }

    private fun submit() {
        val submitButton = findViewById<View>(R.id.feedbackSubmit)
        // Disabled so a second tap cannot send twice; only onError enables it again, because
        // success finishes the screen.
        submitButton.isEnabled = false
        val storeConfig = finAppInfo.finStoreConfig
        val content = findViewById<EditText>(R.id.feedbackContent).text.toString()
        // Shared by the upload and the send; its UI work goes through runOnUiThread so that it
        // runs on the main thread whichever thread calls it.
        val onError: (String) -> Unit = { message ->
            runOnUiThread {
                submitButton.isEnabled = true
                Toast.makeText(this, getString(R.string.fin_applet_feedback_failed, message), Toast.LENGTH_SHORT).show()
            }
        }
        // resourceId is null when no file was picked, else the id the upload returned.
        val send = { resourceId: String? ->
            NetDiskManager.instance.submitFeedback(storeConfig, FeedbackReq(finAppInfo.appId, content, resourceId), {
                runOnUiThread {
                    Toast.makeText(this, R.string.fin_applet_feedback_sent, Toast.LENGTH_SHORT).show()
                    finish()
                }
            }, onError)
        }
        val picked = file
        // With a file, the feedback is sent only after the upload succeeds; a failed upload goes
        // to onError and nothing is sent.
        if (picked == null) send(null) else NetDiskManager.instance.compatUploadFile(storeConfig, picked, { send(it.resourceId) }, onError)
    }

    companion object {
        private const val EXTRA_FIN_APP_INFO = "finAppInfo"
        private const val REQUEST_PICK_FILE = 1

        @JvmStatic
        fun start(context: Context, finAppInfo: FinAppInfo) {
            context.startActivity(Intent(context, FeedbackActivity::class.java).putExtra(EXTRA_FIN_APP_INFO, gson.toJson(finAppInfo)))
        }
    }
}
