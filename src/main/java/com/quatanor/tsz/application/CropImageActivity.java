/*
 * Lets the user crop an image to a fixed clip size and writes the result as a JPEG to a given
 * path. checkIntent needs non-empty source and output paths and a width and height above zero.
 * onCreate sizes a status-bar spacer and configures CropImageLayout with those values. crop,
 * rotate1, rotate2 and back take a View, matching click handlers. After a successful write the
 * activity returns RESULT_OK and finishes; if the write throws, it stays open with no result set.
 */
package com.quatanor.tsz.application;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.quatanor.tsz.R;
import com.quatanor.tsz.view.cropimage.CropImageLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * 裁剪图片的Activity。
 */
public class CropImageActivity extends RootActivity {

    public static final String PARAM_SOURCE_IMAGE_PATH_STRING = "sourceImagePath";
    public static final String PARAM_OUTPUT_PATH_STRING = "outputPath";
    public static final String PARAM_CLIP_WIDTH_SIZE_INTEGER = "clipWidthSize";
    public static final String PARAM_CLIP_HEIGHT_SIZE_INTEGER = "clipHeightSize";

    private String sourceImagePath;
    private String outputPath;
    private int clipWidthSize;
    private int clipHeightSize;

    private CropImageLayout cropImageLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip_image);

        // On KitKat and later the spacer view gets the status bar height, so the layout starts
        // below the status bar.
        if(TszApplication.SDK_VERSION_CODE >= Build.VERSION_CODES.KITKAT){
            findViewById(R.id.status_bar).getLayoutParams().height = TszApplication.getInstance().getStatusBarHeight();
        }

        cropImageLayout = (CropImageLayout) findViewById(R.id.clip_image);
        cropImageLayout.setSourceImage(sourceImagePath);
        cropImageLayout.setClipSize(clipWidthSize, clipHeightSize);
        cropImageLayout.setHorizontalPadding(getResources().getDimensionPixelOffset(R.dimen.margin_extra_large_size));
        cropImageLayout.setBorderWidth(getResources().getDimensionPixelSize(R.dimen.line_height));
    }

    public void crop(View view) {
        Bitmap bitmap = cropImageLayout.clip();
        // 输出图片
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The JPEG is encoded at quality 60 of 100 into memory first, then written to the file in
        // one call.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
        try {
            baos.flush();
            // FileOutputStream truncates any existing file at outputPath, so the output replaces
            // it.
            FileOutputStream fos = new FileOutputStream(new File(outputPath));
            try {
                fos.write(baos.toByteArray());
            } finally {
                // Closes the file even when the write throws; the exception still reaches the
                // outer catch, which skips setResult and finish.
                fos.close();
            }
            baos.close();

            // The bitmap is recycled only after its bytes are on disk, and only on the success
            // path.
            bitmap.recycle();
            setResult(RESULT_OK);
            finish();
        } catch (Exception e) {
        }
    }

    public void rotate1(View view) {
        // rotate1 passes +90 and rotate2 passes -90 to CropImageLayout.
        cropImageLayout.rotate(90);
    }

    public void rotate2(View view) {
        cropImageLayout.rotate(-90);
    }

    public void back(View view) {
        finish();
    }

    @Override
    public boolean checkIntent(Intent intent) {
        sourceImagePath = intent.getStringExtra(PARAM_SOURCE_IMAGE_PATH_STRING);
        outputPath = intent.getStringExtra(PARAM_OUTPUT_PATH_STRING);
        // A missing size extra reads as 0, which the check below rejects.
        clipWidthSize = intent.getIntExtra(PARAM_CLIP_WIDTH_SIZE_INTEGER, 0);
        clipHeightSize = intent.getIntExtra(PARAM_CLIP_HEIGHT_SIZE_INTEGER, 0);
        // Rejects any empty path or any size at or below zero; for example, width 300 with height
        // 0 gives false.
        return !(sourceImagePath == null || "".equals(sourceImagePath)
                        || outputPath == null || "".equals(outputPath)
                        || clipWidthSize <= 0 || clipHeightSize <= 0);
    }
}
