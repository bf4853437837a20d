/*
 * Opens the photo picker for a single image as soon as it is created and shows the chosen photo.
 * When the user accepts it, the photo's absolute path is returned with result code 200 under
 * RESULT_PIC_PATH_STRING. Cancel reopens the picker rather than closing. An empty pick or any
 * other request code finishes with no result set, and every finish skips the transition animation.
 */
package com.quatanor.tsz.redpacketgroup.my

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import com.quatanor.tsz.R
import com.quatanor.tsz.application.PhotoPickerActivity
import com.quatanor.tsz.application.RootActivity
import com.quatanor.tsz.util.MediaUtil

import java.io.File

class PreviewImageActivity : RootActivity() {

    private var previewTempPhoto: File? = null
    private var picView: ImageView? = null

    override fun checkIntent(intent: Intent?): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview_image)
        picView = findViewById<ImageView>(R.id.pic)
        findViewById<View>(R.id.cancel).setOnClickListener { toPhotoPicker() }
        findViewById<View>(R.id.use_pic).setOnClickListener {
            // An empty string is returned if no photo has been chosen yet.
            setResult(200, Intent().putExtra(PreviewImageActivity.RESULT_PIC_PATH_STRING, if (previewTempPhoto == null) "" else previewTempPhoto!!.getAbsolutePath()))
            finish()
        }
        toPhotoPicker()
    }

    private fun toPhotoPicker() {
        startActivityForResult(
                Intent(this, PhotoPickerActivity::class.java)
                        .putExtra("autoComplete", true)
                        .putExtra("maxNum", 1), REQUEST_TO_PHOTO_PICKER)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_TO_PHOTO_PICKER) {
            // A missing intent or extra becomes an empty list, so a cancelled picker also finishes
            // this screen; resultCode is not checked.
            val photos = data?.getStringArrayListExtra("resultData") ?: ArrayList<String>()
            if (photos.size != 0) {
                previewTempPhoto = File(photos[0])
                MediaUtil.displayImage("file://" + previewTempPhoto!!.getAbsolutePath(), picView)
            } else {
                finish()
            }
        } else {
            finish()
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    companion object {
        private const val REQUEST_TO_PHOTO_PICKER = 0x1234
        const val RESULT_PIC_PATH_STRING = "resultPicPath"
    }
}
