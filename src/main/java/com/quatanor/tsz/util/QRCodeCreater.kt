/*
 * Builds QR code bitmaps with ZXing and can stamp a rounded logo in the centre. createQRCode
 * encodes the text into a bit matrix and turns it into opaque black and white ARGB pixels. When a
 * logo is given, addLogo draws the code onto a new bitmap and scales the canvas around its centre.
 * It then paints a white border, a coloured rounded frame, and the logo with corners clipped by
 * toRoundRectLogo. The companion object exposes one shared instance.
 */
package com.quatanor.tsz.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.util.Hashtable

class QRCodeCreater private constructor() {

    companion object {
        private val INSTANCE = QRCodeCreater()

        val instance: QRCodeCreater
            get() = INSTANCE
    }

    fun createQRCode(text: String,QR_WIDTH: Int, QR_HEIGHT: Int, logo: Bitmap?): Bitmap? {
        // Empty text returns null without trying to encode, so callers must handle a null bitmap.
        if (text == "") return null

        val hints = Hashtable<EncodeHintType, Any>()
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8")//设置编码方式
        // Level H is ZXing's highest error correction, so the code can still be read with its
        // centre covered by a logo.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H)

        // 图像数据转换，使用了矩阵转换
        val bitMatrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);
        // Pixels are stored row by row: module (x, y) goes to index y*QR_WIDTH+x, so x=3, y=2 in a
        // 100-wide code is index 203.
        val pixels = IntArray(QR_WIDTH * QR_HEIGHT);

        for (y in 0..QR_HEIGHT-1) {
            for (x in 0..QR_WIDTH-1) {
                if(bitMatrix.get(x, y))
                    pixels[y*QR_WIDTH+x] = 0xff000000L.toInt()
                else
                    pixels[y*QR_WIDTH+x] = 0xffffffffL.toInt()
            }
        }

        var qrCode = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888);
        qrCode.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);

        if (logo != null) {
            qrCode = addLogo(qrCode, logo)
        }
        return qrCode;
    }

    private fun addLogo(qrCode: Bitmap, logo: Bitmap): Bitmap {
        val qrCodeWidth = qrCode.getWidth()
        val qrCodeHeight = qrCode.getHeight()
        val logoWidth = logo.getWidth()
        val logoHeight = logo.getHeight()
        // These factors make the logo one fifth of the code's size. For example, a 500px code and
        // a 200px logo give 500/5/200 = 0.5, so the logo is drawn 100px wide.
        val skewX = qrCodeWidth / 5.0f / logoWidth
        val skewY = qrCodeHeight / 5.0f / logoHeight
        val logoQRCode = Bitmap.createBitmap(qrCodeWidth, qrCodeHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(logoQRCode)
        canvas.setDrawFilter(PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        canvas.drawBitmap(qrCode, 0f, 0f, null)
        // Scaling about the centre keeps the logo rectangle centred after it shrinks, since it is
        // laid out centred in unscaled coordinates; the code bitmap drawn before this is not
        // scaled.
        canvas.scale(skewX, skewY, qrCodeWidth.toFloat() / 2, qrCodeHeight.toFloat() / 2)
        // Margin of one twentieth of the logo width, e.g. 10 for a 200px logo. The white rectangle
        // extends two margins past the logo and the rounded frame extends one margin.
        val bounds = logo.getWidth() / 20.0f
        val logoRect = RectF(
                (qrCodeWidth - logoWidth).toFloat() / 2 - bounds,
                (qrCodeHeight - logoHeight).toFloat() / 2 - bounds,
                (qrCodeWidth - logoWidth).toFloat() / 2 + logoWidth + bounds,
                (qrCodeHeight - logoHeight).toFloat() / 2 + logoHeight + bounds)
        val paint = Paint()
        paint.setAntiAlias(true)
        paint.setColor(0xffffffff.toInt())
        canvas.drawRect(logoRect.left - bounds, logoRect.top - bounds, logoRect.right + bounds, logoRect.bottom + bounds, paint)
        paint.setColor(Color.parseColor("#97A9C0"))
        // The corner radius is one eighth of the logo's width and height, before scaling.
        canvas.drawRoundRect(logoRect, logo.getWidth() / 8.0f, logo.getHeight() / 8.0f, paint)

        // Drawn at the same centred origin as logoRect, so one margin of the frame shows on each
        // side of the logo.
        canvas.drawBitmap(toRoundRectLogo(logo), (qrCodeWidth - logoWidth).toFloat() / 2, (qrCodeHeight - logoHeight).toFloat() / 2, null)

        canvas.save(Canvas.ALL_SAVE_FLAG)
        canvas.restore()
        return logoQRCode
    }

    /**
     * Returns a copy of the logo with rounded corners. A black rounded rectangle is drawn on a
     * transparent bitmap as a mask, and SRC_IN keeps logo pixels only where the mask is opaque.
     */
    private fun toRoundRectLogo(logo: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(logo.getWidth(), logo.getHeight(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        canvas.setDrawFilter(PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))

        val paint = Paint()
        paint.setAntiAlias(true)
        val rect = Rect(0, 0, logo.getWidth(), logo.getHeight())
        val rectF = RectF(rect)

        canvas.drawARGB(0, 0, 0, 0)
        paint.setColor(Color.BLACK)
        // The radius is nine tenths of each side divided by 8. For example, 200 gives 180/8 =
        // 22.5, slightly smaller than the frame's 25 for the same logo.
        canvas.drawRoundRect(rectF, (logo.getWidth() - logo.getWidth() / 10.0f) / 8.0f, (logo.getHeight() - logo.getHeight() / 10.0f) / 8.0f, paint)

        paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_IN))
        val src = Rect(0, 0, logo.getWidth(), logo.getHeight())
        val dst = Rect(0, 0, logo.getWidth(), logo.getHeight())
        canvas.drawBitmap(logo, src, dst, paint)
        return output
    }
}
