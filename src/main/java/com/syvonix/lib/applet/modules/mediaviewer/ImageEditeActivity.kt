/*
 * Runs an image crop screen that is opened for a result. start packs the source path, app id,
 * cache directory, edit mode and crop ratio into the intent, and onCreate binds the views before
 * initData reads those extras. In fixed-crop mode the clip view opens at once with its frame
 * locked to the ratio, and confirming a clip saves it straight away. Otherwise the decoded image
 * is previewed first, the edit button switches to the clip view, and each confirmed clip replaces
 * the preview until Done saves it. A save writes a JPEG into the cache directory and returns its
 * name with RESULT_OK, while missing input, undecodable files and failed saves end with
 * RESULT_CANCELED.
 */
package com.syvonix.lib.applet.modules.mediaviewer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.ext.ActivityWindow
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.DigestUtil
import com.syvonix.lib.applet.utils.BitmapFileUtil
import com.syvonix.lib.applet.widget.PictureClipPreview
import com.syvonix.lib.applet.widget.PictureClipView
import java.io.File

class ImageEditeActivity : BaseActivity() {
    private val TAG = ImageEditeActivity::class.java.simpleName
    private lateinit var ivImageShow: PictureClipPreview
    private lateinit var llImageShow: View
    private lateinit var tvCancel: View
    private lateinit var ivEdit: View
    private lateinit var tvDone: View
    private lateinit var llImageEdit: View
    private lateinit var imageClip: PictureClipView
    private lateinit var ivReset: ImageView
    private lateinit var ivRotate: View
    private lateinit var ivCancel: View
    private lateinit var ivDone: View

    /**
     * Becomes true once a clip is confirmed in unfixed mode, and is never cleared. After that the
     * edit button stops reloading the original into the clip view, so the clip view keeps its
     * current content.
     */
    private var isClipEdited = false
    /** The last confirmed clip, which the preview shows. */
    private var clipBitmap: Bitmap? = null
    companion object {
        const val EXTRA_FILE_PATH = "filePath"
        const val EXTRA_TEMP_FILE_PATH = "tempFilePath"
        const val EXTRA_IMG_FILE_CACHE_DIR = "imgFileCacheDir"//保存文件时的文件夹
        const val EXTRA_APP_ID = "appId"
        const val EXTRA_IMG_CROP_SCALE = "imgCropScale"//裁剪图片的宽高比例，如 9:16
        const val EXTRA_IMG_EDITE_MODE = "imgEditeMode"//编辑图片模式，如果是裁剪，则有默认几种裁剪大小的形式

        const val EDITE_FIXED_SIZE_16X9 = "16:9"
        const val EDITE_FIXED_SIZE_9X16 = "9:16"
        const val EDITE_FIXED_SIZE_4X3 = "4:3"
        const val EDITE_FIXED_SIZE_3X4 = "3:4"
        const val EDITE_FIXED_SIZE_5X4 = "5:4"
        const val EDITE_FIXED_SIZE_4X5 = "4:5"
        const val EDITE_FIXED_SIZE_1X1 = "1:1"

        /**
         * These are the ratios initData maps to lockRatio. Any other cropScale string matches no
         * branch of the when, so the crop frame is not locked.
         */
        private val supportFixedSize =
            listOf(
                EDITE_FIXED_SIZE_16X9,
                EDITE_FIXED_SIZE_9X16,
                EDITE_FIXED_SIZE_4X3,
                EDITE_FIXED_SIZE_3X4,
                EDITE_FIXED_SIZE_5X4,
                EDITE_FIXED_SIZE_4X5,
                EDITE_FIXED_SIZE_1X1
            )

        /**
         * Only an exact match with EDITE_MODE_FIXED_CROP selects fixed mode. Any other value,
         * including an empty or missing extra, runs the unfixed preview-then-edit flow.
         */
        const val EDITE_MODE_FIXED_CROP = "fixedCrop"
        const val EDITE_MODE_UNFIXED_CROP = "unFixedCrop"

        fun getSupportFixedSize(): List<String> {
            return supportFixedSize
        }

        /**
         * @param editeMode 编辑模式 [EDITE_MODE_FIXED_CROP]固定裁剪模式,
         *                  [EDITE_MODE_UNFIXED_CROP]非固定裁剪模式
         * @param cropScale 裁剪固定宽高比,e.g. 16:9 等，参考 [supportFixedSize]
         */
        fun start(
            activity: Activity,
            requestCode: Int,
            appId: String,
            filePath: String,
            cacheDir: String,
            editeMode: String,
            cropScale: String = ""
        ) {
            // With the default empty cropScale, fixed mode opens with no ratio lock.
            val intent = Intent(activity, ImageEditeActivity::class.java)
                .putExtra(EXTRA_APP_ID, appId)
                .putExtra(EXTRA_FILE_PATH, filePath)
                .putExtra(EXTRA_IMG_FILE_CACHE_DIR, cacheDir)
                .putExtra(EXTRA_IMG_EDITE_MODE, editeMode)
                .putExtra(EXTRA_IMG_CROP_SCALE, cropScale)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * This is the single cancel exit, reached from invalid input, both cancel buttons and, through
     * tvCancel, a failed save.
     */
    private fun cancelEdite() {
        setResult(RESULT_CANCELED, Intent())
        finish()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_image_edite)
        configStatusBar(this@ImageEditeActivity, window)
        ActivityWindow.fitContentToSystemWindows(this)

        // initView has to run first because initData reads the lateinit views and attaches
        // listeners to them.
        initView()
        initData()
    }

    private fun configStatusBar(context: Context, window: Window) {
        ActivityWindow.layoutUnderStatusBar(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }

    private fun initData() {
        val filePath = intent.getStringExtra(EXTRA_FILE_PATH) ?: ""
        val fileCacheDir = intent.getStringExtra(EXTRA_IMG_FILE_CACHE_DIR) ?: ""
        val appId = intent.getStringExtra(EXTRA_APP_ID) ?: ""
        val editeMode = intent.getStringExtra(EXTRA_IMG_EDITE_MODE) ?: ""
        val isFixedCrop = editeMode == EDITE_MODE_FIXED_CROP
        val cropScale = intent.getStringExtra(EXTRA_IMG_CROP_SCALE) ?: ""
        // Without a source path, app id or cache directory, or with a file that cannot be decoded,
        // there is nothing to edit: the screen ends with RESULT_CANCELED.
        if (filePath.isEmpty() || appId.isEmpty() || fileCacheDir.isEmpty()) {
            return cancelEdite()
        }
        val orgBitmap = BitmapFactory.decodeFile(filePath) ?: return cancelEdite()
        if (isFixedCrop) {
            llImageShow.visibility = View.GONE
            llImageEdit.visibility = View.VISIBLE
            imageClip.setBitmapResource(orgBitmap)
            // Lock the crop frame to the requested aspect ratio
            when (cropScale) {
                EDITE_FIXED_SIZE_16X9 -> imageClip.lockRatio(16, 9)
                EDITE_FIXED_SIZE_9X16 -> imageClip.lockRatio(9, 16)
                EDITE_FIXED_SIZE_4X3 -> imageClip.lockRatio(4, 3)
                EDITE_FIXED_SIZE_3X4 -> imageClip.lockRatio(3, 4)
                EDITE_FIXED_SIZE_5X4 -> imageClip.lockRatio(5, 4)
                EDITE_FIXED_SIZE_4X5 -> imageClip.lockRatio(4, 5)
                EDITE_FIXED_SIZE_1X1 -> imageClip.lockRatio(1, 1)
            }
        } else {
            ivImageShow.setBitmapResource(orgBitmap)
        }

        // The original bitmap is handed over only until the first clip is confirmed. Later edits
        // reuse what the clip view already holds.
        ivEdit.setOnClickListener {
            llImageShow.visibility = View.GONE
            llImageEdit.visibility = View.VISIBLE
            if (!isClipEdited) {
                imageClip.setBitmapResource(orgBitmap)
            }
        }

        tvCancel.setOnClickListener {
            cancelEdite()
        }

        // Fixed mode has no preview to return to, so cancelling ends the screen. Unfixed mode goes
        // back to the preview and clears both the clip view and the reset button's selected state.
        ivCancel.setOnClickListener {
            ivImageShow.resetZoom()
            if (isFixedCrop) {
                cancelEdite()
            } else {
                llImageShow.visibility = View.VISIBLE
                llImageEdit.visibility = View.GONE
                ivReset.isSelected = false
                imageClip.reset()
            }
        }

        // In fixed mode the clip is saved at once. In unfixed mode it becomes the preview and is
        // stored in clipBitmap, which tvDone saves later.
        ivDone.setOnClickListener {
            val bitmap = imageClip.clip()
            if (isFixedCrop) {
                saveAndSendBitmap(bitmap, fileCacheDir)
            } else {
                llImageShow.visibility = View.VISIBLE
                llImageEdit.visibility = View.GONE
                ivImageShow.setBitmapResource(bitmap)
                clipBitmap = bitmap
                isClipEdited = true
            }
        }

        tvDone.setOnClickListener {
            // What the preview shows is saved: the original decoded bitmap until a clip is confirmed,
            // then the last confirmed clip (a later cancelled edit has reset the clip view).
            saveAndSendBitmap(clipBitmap ?: orgBitmap, fileCacheDir)
        }
    }


    private fun initView() {
        llImageShow = findViewById(R.id.ll_image_show)
        ivImageShow = findViewById(R.id.iv_image_show)
        tvCancel = findViewById(R.id.tv_cancel)
        ivEdit = findViewById(R.id.iv_edit)
        tvDone = findViewById(R.id.tv_done)
        llImageEdit = findViewById(R.id.ll_image_edit)
        imageClip = findViewById(R.id.image_clip)
        ivReset = findViewById(R.id.iv_reset)
        ivRotate = findViewById(R.id.iv_rotate)
        ivCancel = findViewById(R.id.iv_cancel)
        ivDone = findViewById(R.id.iv_done)

        // The reset button's selected state marks the clip view as changed. Rotating or touching
        // the clip view sets it, while reset and the unfixed cancel clear it.
        ivReset.setOnClickListener {
            imageClip.reset()
            ivReset.isSelected = false
        }

        ivRotate.setOnClickListener {
            imageClip.rotate()
            ivReset.isSelected = true
        }

        imageClip.setOnTouchListener { _, _ ->
            ivReset.isSelected = true
            // Returning false leaves the event unconsumed, so the clip view still receives the
            // gesture after the flag is set.
            false
        }
    }



    private fun getFileName(): String {
        // The millisecond timestamp goes through the md5, so two saves within the same millisecond
        // produce the same name and the second overwrites the first.
        return "tmp_${DigestUtil.digest("editImage${System.currentTimeMillis()}")}.jpg"
    }

    private fun saveAndSendBitmap(bitmap: Bitmap, fileCacheDir: String) {
        try {
            val intent = Intent()
            val fileName = getFileName()
            val targetFile = File(fileCacheDir, fileName)
            BitmapFileUtil.saveBitmap(
                targetFile,
                bitmap,
                Bitmap.CompressFormat.JPEG,
                100
            )
            intent.putExtra(EXTRA_TEMP_FILE_PATH, "finfile://" + fileName)
            setResult(RESULT_OK, intent)
            finish()
        } catch (t: Exception) {
            FLog.e(TAG, "saveBitmap error", t)
            // This goes through the tvCancel listener that initData attached, which ends in
            // cancelEdite with RESULT_CANCELED.
            tvCancel.performClick()
        }
    }

    /**
     * The soft keyboard is hidden before the default back handling. If the fragment manager is
     * already destroyed, that handling is skipped entirely.
     */
    override fun onBackPressed() {
        ActivityWindow.hideSoftKeyboard(this)
        val fm = supportFragmentManager
        if (fm.isDestroyed) {
            return
        }
        super.onBackPressed()
    }
}
