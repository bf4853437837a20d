/*
 * Shows a QR code for a red packet pool's link with the brand logo in its centre, and saves the
 * whole card as a JPEG in the camera folder. checkIntent reads the extras first. onCreate then
 * builds the views and creates the handler. Once layout is done, the QR view is resized and a
 * worker thread downloads the logo. The handler gets the logo (or null) back on the main thread,
 * draws the QR code, and then either saves it at once or enables the save button.
 */
package com.quatanor.tsz.home.redpacket.send.adredpacketboom

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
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

    // 小店主的名字
    private var brandName: String? = null
    // 小店主的Logo
    private var brandLogo: String? = null
    // 跳转地址
    private var link: String? = null
    // 生成的二维码
    private var qrCodeView: ImageView? = null
    // 整个二维码布局
    private var qrCodeLayout: View? = null
    // 保存到相册
    private var saveToPhotoAlbumView: TextView? = null
    private var qrCodeSuccessHandler: Handler? = null
    // 红包池ID
    private var redPoolId: Int? = null
    // 是否自动保存
    private var isAutoSave: Boolean? = null

    /**
     * Fills every field from the intent, turning missing extras into "", 0 or false. It accepts
     * the intent only when it has a pool id, a link and a logo URL, so a missing brand name is
     * allowed.
     */
    override fun checkIntent(intent: Intent?): Boolean {
        brandName = intent?.getStringExtra(PARAM_BRAND_NAME_STRING)?: ""
        brandLogo = intent?.getStringExtra(PARAM_BRAND_LOGO_STRING)?:""
        link = intent?.getStringExtra(PARAM_LINK_STRING)?:""
        redPoolId = intent?.getIntExtra(PARAM_RED_POOL_ID_INTEGER, 0)?:0
        isAutoSave = intent?.getBooleanExtra(PARAM_IS_AUTO_SAVE_BOOLEAN, false)?:false
        return redPoolId!=0 && link!="" && brandLogo!=""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.red_packet_qr_code)
        setContentView(R.layout.activity_red_packet_qr_code)
        initView()
        initData()
    }

    private fun initView() {
        saveToPhotoAlbumView = findViewById<TextView>(R.id.save_to_photo_album)
        qrCodeView = findViewById<ImageView>(R.id.qr_code)
        // post waits for the first layout pass, so width is measured by the time the size and QR
        // code are worked out.
        qrCodeView?.post {
            val layoutParams = qrCodeView!!.layoutParams as LinearLayout.LayoutParams
            // For example, a measured width of 844 px gives a width of 836 and a height of 844.
            layoutParams.width = (qrCodeView!!.width / 844.0 * 836.0).toInt()
            layoutParams.height = (qrCodeView!!.width / 836.0 * 836.0).toInt()
            qrCodeView!!.layoutParams = layoutParams
            // The logo download starts only after the resize, because the handler sizes the QR
            // bitmap from qrCodeView.width.
            getQRCodeLogo()
        }
        // 设置标题
        val brandTile = findViewById<TextView>(R.id.brand_title)
        brandTile.text = brandName
        qrCodeLayout = findViewById<View>(R.id.qr_code_layout)

        // This needs checkIntent to have set isAutoSave already. In auto-save mode the button gets
        // no listener and saving happens by itself.
        if (!isAutoSave!!) {
            saveToPhotoAlbumView!!.setOnClickListener { saveQRCode() }
            saveToPhotoAlbumView!!.isEnabled = false
        }

    }

    private fun initData() {
        // Handler() binds to the main looper here, so the callback can touch views. A failed
        // download sends what=0 with no obj, so the logo argument is null.
        qrCodeSuccessHandler = Handler(Handler.Callback { msg ->
            val qrCodeBitmap = QRCodeCreater.instance.createQRCode(link?:"", qrCodeView?.width?:0, qrCodeView?.width?:0, msg.obj as? Bitmap)
            if (qrCodeBitmap != null) {
                qrCodeView?.setImageBitmap(qrCodeBitmap)
                if (isAutoSave!!) {
                    saveQRCode()
                } else {
                    saveToPhotoAlbumView!!.isEnabled = true
                }
            }
            true
        })
    }

    /**
     * Captures the whole card layout, not only the QR bitmap, as a JPEG at quality 100. If any
     * step throws, the exception is swallowed and no toast appears.
     */
    private fun saveQRCode() {
        // 将整个布局保存
        qrCodeLayout!!.buildDrawingCache()
        val stream = ByteArrayOutputStream()
        qrCodeLayout!!.drawingCache.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        try {
            val file = File("/sdcard/DCIM/Camera")
            if (!file.exists()) {
                file.mkdirs()
            }
            // The file name depends only on the pool id, so saving the same pool again overwrites
            // the earlier image.
            val qrCodeFile = File(file,"tsz_" + redPoolId!! + ".jpg")
            val fos = FileOutputStream(qrCodeFile)
            fos.use { it.write(stream.toByteArray()) }
            // 通知图片更新
            val uri = Uri.parse("file://" + qrCodeFile.absolutePath)
            // The media-scanner broadcast makes the new file show up in the gallery.
            sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
            Toast.makeText(this, R.string.red_packet_qr_code_hint3, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
        }
    }

    // 获取Logo
    private fun getQRCodeLogo() {
        Thread(Runnable {
            try {
                val conn = URL(brandLogo)
                        .openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                // 2 * 60 * 1000 ms is a two-minute connect timeout.
                conn.connectTimeout = 2 * 60 * 1000
                val qrCodeLogoBitmap = try { conn.inputStream.use { BitmapFactory.decodeStream(it) } } finally { conn.disconnect() }
                // The downloaded bitmap goes into msg.obj, and the handler reads it back with "as?
                // Bitmap".
                qrCodeSuccessHandler?.sendMessage(qrCodeSuccessHandler?.obtainMessage(200, qrCodeLogoBitmap))
            } catch (e: Exception) {
                qrCodeSuccessHandler?.sendEmptyMessage(0)
            }
        }).start()
    }

    /**
     * Intent extra keys that checkIntent reads. Callers have to supply a non-zero pool id, a link
     * and a logo URL.
     */
    companion object {
        // 小店主的名字，字符串
        val PARAM_BRAND_NAME_STRING = "brandName"
        // 小店主的Logo，字符串
        val PARAM_BRAND_LOGO_STRING = "brandLogo"
        // 跳转地址，字符串
        val PARAM_LINK_STRING = "link"
        val PARAM_RED_POOL_ID_INTEGER = "redPoolId"
        val PARAM_IS_AUTO_SAVE_BOOLEAN = "isAutoSave"
    }

}
