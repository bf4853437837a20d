/*
 * Downloads a new APK from versionModel.url into tsz.apk on external storage inside a full-screen
 * popup, shows the progress, and opens the system installer when it is done. The constructor
 * builds the popup and wires the button. download() shows the popup and starts an AsyncTask. The
 * task updates the shared fields downloadSize and fileSize. These keep their values between
 * attempts, so a retry can ask for a byte range and append to the partial file. The positive
 * button either installs the complete file or starts the download again.
 */
package com.quatanor.tsz.version;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.model.VersionModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

/**
 * 下载新版对话框
 */

public class DownloadDialog {

    private PopupWindow popupWindow;
    private View contentView;
    private VersionModel versionModel;
    private View dialogView;
    private ProgressBar downloadProgress;
    private TextView downloadSizeView;
    private TextView postliveButton;
    private File downloadFile;
    private int downloadSize;
    private int fileSize;
    private TextView textView;
    private AnimationSet showAnimation;
    private Context context;
    private TextView titleView;
    private DecimalFormat format;

    @SuppressLint("InflateParams")
    public DownloadDialog(Context context,VersionModel versionModel){
        this.context = context;
        this.versionModel = versionModel;
        // Any file left by an earlier run is deleted, so the file starts empty, matching
        // downloadSize and fileSize, which both start at zero.
        downloadFile = new File(Environment.getExternalStorageDirectory(),"tsz.apk");
        if(downloadFile.exists()){
            downloadFile.delete();
        }

        format = new DecimalFormat("0.00");
        popupWindow = new PopupWindow(context,null,0);

        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // The height is the full screen height in pixels and clipping is off, so the popup covers
        // the whole display.
        popupWindow.setHeight(context.getResources().getDisplayMetrics().heightPixels);
        popupWindow.setAnimationStyle(R.style.lollipop_dialog_animation);
        popupWindow.setFocusable(true);
        popupWindow.setClippingEnabled(false);

        contentView  = LayoutInflater.from(context).inflate(R.layout.dialog_download,null);
        dialogView = contentView.findViewById(R.id.dialog_content);
        downloadProgress = (ProgressBar) contentView.findViewById(R.id.download_progress);
        downloadSizeView = (TextView) contentView.findViewById(R.id.download_size);
        textView = (TextView) contentView.findViewById(R.id.text);
        titleView = (TextView) contentView.findViewById(R.id.title);
        postliveButton = (TextView) contentView.findViewById(R.id.positive);
        // The button serves as both retry and install; its completeness test is the same one
        // onPostExecute uses.
        postliveButton.setOnClickListener((v) -> {
            if(fileSize!=0 && downloadSize == fileSize){
                install();
            }else{
                startDownload();
            }
        });

        // Returns true only on release of the back key, which consumes it so back cannot dismiss
        // the dialog; every other key returns false and passes on.
        contentView.setOnKeyListener((v, keyCode, event) -> event.getAction() == KeyEvent.ACTION_UP && keyCode==KeyEvent.KEYCODE_BACK);
        popupWindow.setContentView(contentView);
        // Scales from 75% to full size around the centre while fading in over 200 ms; download()
        // plays it on dialogView.
        showAnimation = new AnimationSet(true);
        showAnimation.setDuration(200);
        showAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        showAnimation.addAnimation( new ScaleAnimation(0.75f,1f,0.75f,1f,
                Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f));
        showAnimation.addAnimation( new AlphaAnimation(0f,1f));
    }

    /**
     * Each size uses KB below 1 MiB and MB otherwise, with two decimals; for example 524288 of
     * 2097152 bytes gives "512.00KB/2.00MB".
     */
    private String formatDownloadText(int downloadSize){
        String text;
        if(downloadSize<1024*1024){
            text = format.format(downloadSize/1024d)+"KB";
        }else{
            text = format.format(downloadSize /1024d/1024d)+"MB";
        }
        if(fileSize<1024*1024){
            text = text+"/"+format.format(fileSize/1024d)+"KB";
        }else{
            text = text+"/"+format.format(fileSize/1024d/1024d)+"MB";
        }
        return text;
    }

    public void download(){
        // While the popup is showing, further calls do nothing, so a second download cannot start
        // from here.
        if(!popupWindow.isShowing()){
            popupWindow.showAtLocation(contentView, Gravity.CENTER,0,0);
            dialogView.startAnimation(showAnimation);
            dialogView.setVisibility(View.VISIBLE);
            startDownload();
        }
    }

    /**
     * Each call runs a fresh task; onPreExecute hides the button, so the user cannot start another
     * task while one is running.
     */
    private void startDownload(){
        new AsyncTask<Void,Void,Void>(){

            @Override
            protected void onPostExecute(Void aVoid) {
                // The download counts as complete only when a length was known and every byte
                // arrived; fileSize 0 or -1 means failure.
                if(fileSize!=0 && downloadSize == fileSize){
                    postliveButton.setText(R.string.install);
                    install();
                }else{
                    postliveButton.setText(R.string.redownload);
                    titleView.setText(R.string.upload_failed);
                }
                postliveButton.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onPreExecute() {
                postliveButton.setVisibility(View.GONE);
                titleView.setText(R.string.updateing);
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                // The guard avoids dividing by an unknown length of 0 or -1; for example 3000 of
                // 12000 bytes shows 25%.
                if(fileSize > 0){
                    int progress = (int)((double)downloadSize/fileSize*100);
                    downloadProgress.setProgress(progress);
                    downloadSizeView.setText(progress+"%");
                    textView.setText(formatDownloadText(downloadSize));
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {

                // Publishing first shows any progress kept from an earlier attempt before the
                // connection opens.
                publishProgress();

                HttpURLConnection connection;
                InputStream inputStream;
                try{
                    connection = (HttpURLConnection) new URL(versionModel.url).openConnection();
                    connection.setRequestMethod("GET");
                }catch (Exception e){
                    return null;
                }

                // After a partial earlier attempt, this asks only for the bytes from downloadSize
                // onward.
                if(fileSize!=0 && downloadSize!=0){
                    connection.setRequestProperty("Range","bytes="+downloadSize+"-"+fileSize);
                }

                // This is read before the response code. It becomes fileSize only on a full 200
                // response, and it is -1 when the server sends no length.
                int thisFileSize = connection.getContentLength();
                int responseCode;
                try{
                    responseCode = connection.getResponseCode();
                    inputStream = connection.getInputStream();
                }catch (Exception e){
                    return null;
                }

                // A 206 reply means the server honoured the Range header, so writing seeks to
                // downloadSize and keeps the bytes already saved.
                if(responseCode == HttpURLConnection.HTTP_PARTIAL){
                    RandomAccessFile accessFile = null;
                    try {
                        accessFile = new RandomAccessFile(downloadFile, "rw");
                        accessFile.seek(downloadSize);
                        byte[] bytes = new byte[8196];
                        int i;
                        while ((i =inputStream.read(bytes))!=-1){
                            accessFile.write(bytes,0,i);
                            // Each chunk adds to the running count and publishes, so the bar moves
                            // while bytes arrive.
                            downloadSize+=i;
                            publishProgress();
                        }
                    }catch (Exception e){
                        return null;
                    }finally {
                        // Errors while closing are ignored; onPostExecute judges the outcome only
                        // from the two sizes.
                        try {
                            if(accessFile!=null) accessFile.close();
                            inputStream.close();
                            connection.disconnect();
                        }catch (Exception e){
                        }
                    }
                }else if(responseCode == HttpURLConnection.HTTP_OK){
                    downloadSize=0;
                    fileSize = thisFileSize;
                    FileOutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(downloadFile);
                        byte[] bytes = new byte[8196];
                        int i;
                        while ((i =inputStream.read(bytes))!=-1){
                            outputStream.write(bytes,0,i);
                            downloadSize+=i;
                            publishProgress();
                        }
                        outputStream.flush();
                    }catch (Exception e){
                        return null;
                    }finally {
                        try {
                            inputStream.close();
                            if(outputStream!=null) outputStream.close();
                            connection.disconnect();
                        }catch (Exception e){
                        }
                    }
                }else{
                    // Any other status ends the task and leaves both sizes as they were.
                    return null;
                }
                // A last publish shows the final count before onPostExecute runs.
                publishProgress();
                return null;
            }

        }.execute();
    }

    /**
     * Hands the same file path the task wrote to the package installer as a file URI.
     */
    private void install(){
        context.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.fromFile(downloadFile),"application/vnd.android.package-archive"));
    }


}
