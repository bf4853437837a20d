/*
 * Displays a QR code for a red packet link and saves the rendered layout as a JPEG in the camera
 * folder. checkIntent reads the extras first, then onCreate builds the views and the main-thread
 * Handler. After the QR view is laid out, a worker thread downloads the brand logo and posts it to
 * that Handler, which draws the code from the link and the logo. In auto-save mode the picture is
 * saved as soon as it is drawn; otherwise a Save button in the action bar is enabled at that
 * point.
 */
package com.quatanor.tsz.home.redpacket.send

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.quatanor.tsz.R
import com.quatanor.tsz.application.BaseActivity
import com.quatanor.tsz.util.QRCodeCreater

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class RedPacketQRCodeActivity : BaseActivity() {

    /**
     * Intent extra keys that checkIntent reads into the fields below.
     */
    companion object {
        val PARAM_BRAND_NAME_STRING = "brandName"
        val PARAM_BRAND_LOGO_STRING = "brandLogo"
        val PARAM_LINK_STRING = "link"
        val PARAM_RED_POOL_ID_INTEGER = "redPoolId"
        val PARAM_IS_AUTO_SAVE_BOOLEAN = "isAutoSave"
    }

    private var brandName: String? = null
    private var brandLogo: String? = null
    private var link: String? = null
    private var redPoolId: Int? = null
    private var isAutoSave: Boolean? = null

    /**
     * Created in initData on the main thread, so the logo thread's result is handled, drawn and
     * saved on the main thread.
     */
    private var qrCodeSuccessHandler: Handler? = null
    private var qrCodeLayout: View? = null
    private var qrCodeView: ImageView? = null
    private var saveView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.red_packet_qr_code)
        setContentView(R.layout.activity_qrcode)
        initView()
        initData()
    }

    private fun initView() {
        qrCodeView = findViewById<ImageView>(R.id.qr_code)
        // Runs after layout, when the view has a real width. Copying that width into the height
        // makes the view square, and the logo download starts only then so the QR size is known
        // when drawing happens.
        qrCodeView?.post {
            val layoutParams = qrCodeView?.layoutParams as RelativeLayout.LayoutParams
            layoutParams.width = qrCodeView?.width ?: ViewGroup.LayoutParams.WRAP_CONTENT
            layoutParams.height = layoutParams.width

            // 下载二维码logo
            getQRCodeLogo()
        }

        val brandNameView = findViewById<TextView>(R.id.brand_title)
        brandNameView.text = brandName

        qrCodeLayout = findViewById(R.id.qr_code_layout)

        // Relies on checkIntent having set isAutoSave. In auto-save mode no button is created and
        // saveView stays null, which is why the Handler only touches it in the other branch.
        if (!isAutoSave!!) {
            saveView = TextView(this)
            saveView!!.setTextColor(ContextCompat.getColor(this, R.color.color_white))
            saveView!!.textSize = 14f
            saveView!!.setText(R.string.save)
            saveView!!.setBackgroundResource(R.drawable.lollipop_button_selector)
            saveView!!.isClickable = true
            saveView!!.gravity = Gravity.CENTER_VERTICAL
            saveView!!.setOnClickListener { saveQRCode() }

            val padding = resources.getDimensionPixelSize(R.dimen.margin_size)
            saveView!!.setPadding(padding, padding, padding, padding)

            val saveViewParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
            saveViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            saveViewParams.addRule(RelativeLayout.CENTER_VERTICAL)
            baseActionBar.addView(saveView, saveViewParams)
            // Stays disabled until the Handler has drawn the code, so an empty layout cannot be
            // saved by tapping.
            saveView!!.isEnabled = false
        }
    }

    private fun initData() {
        // obj holds the downloaded logo, or null after a failed download (empty message) or an
        // undecodable stream; in that case the code is built without a logo. The width serves for
        // both sides because the view was made square.
        qrCodeSuccessHandler = Handler({ msg ->
            val bitmap = QRCodeCreater.instance.createQRCode(link ?: "", qrCodeView?.width ?: 0, qrCodeView?.width ?: 0, msg.obj as? Bitmap)
            // A null result leaves the image empty and the Save button disabled.
            if (bitmap != null) {
                qrCodeView?.setImageBitmap(bitmap)
                if (isAutoSave!!) {
                    saveQRCode()
                } else {
                    saveView!!.isEnabled = true
                }
            }
            true
        })
    }

    private fun saveQRCode() {
        // Snapshots the whole qrCodeLayout, not only the QR image, and encodes it at JPEG quality
        // 100.
        qrCodeLayout!!.buildDrawingCache()
        val outputStream = ByteArrayOutputStream()
        qrCodeLayout!!.drawingCache.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)

        try {
            val pictureFilePath = "/sdcard/DCIM/Camera"
            val dir = File(pictureFilePath)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            // The name depends only on the pool id, e.g. id 42 gives tsz_42.jpg, so saving the
            // same pool again overwrites the earlier file.
            val file = File(dir, "tsz_" + redPoolId!! + ".jpg")
            FileOutputStream(file).use { fileOutputStream ->
                fileOutputStream.write(outputStream.toByteArray())
            }
            val uri = Uri.parse("file://" + file.absolutePath)
            // Asks the media scanner to index the new file so that it appears in the gallery.
            sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))

            Toast.makeText(this@RedPacketQRCodeActivity, R.string.red_packet_qr_code_hint3, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this@RedPacketQRCodeActivity, e.localizedMessage ?: e.toString(), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 从服务器下载二维码logo
     */
    private fun getQRCodeLogo() {
        // The network call blocks, so it runs on its own thread; the connect timeout of 120000 ms
        // is two minutes.
        Thread(Runnable {
            try {
                val url = URL(brandLogo)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 120000
                val bitmap = try {
                    conn.inputStream.use { BitmapFactory.decodeStream(it) }
                } finally {
                    conn.disconnect()
                }

                if (qrCodeSuccessHandler != null) {
                    // The code 200 marks a fetched logo; on any exception an empty message is sent
                    // instead, so the QR code is still drawn.
                    qrCodeSuccessHandler!!.sendMessage(qrCodeSuccessHandler!!.obtainMessage(200, bitmap))
                }
            } catch (e: Exception) {
                qrCodeSuccessHandler?.sendEmptyMessage(0)
            }
        }).start()
    }

    /**
     * Missing extras fall back to "", 0 or false, so this returns false when the brand name or
     * link is absent or empty; redPoolId defaults to 0.
     */
    override fun checkIntent(intent: Intent?): Boolean {
        brandName = intent?.getStringExtra(PARAM_BRAND_NAME_STRING) ?: ""
        brandLogo = intent?.getStringExtra(PARAM_BRAND_LOGO_STRING) ?: ""
        link = intent?.getStringExtra(PARAM_LINK_STRING) ?: ""
        redPoolId = intent?.getIntExtra(PARAM_RED_POOL_ID_INTEGER, 0) ?: 0
        isAutoSave = intent?.getBooleanExtra(PARAM_IS_AUTO_SAVE_BOOLEAN, false) ?: false

        return brandName != "" && link != ""
    }
}
