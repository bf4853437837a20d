/*
 * A debug overlay that lists recently requested URLs across the top of the screen and also appends
 * each URL to a log file on external storage. The single instance is built when the class loads.
 * Its constructor reads the IS_DEBUG manifest flag, prepares a full-width window that takes no
 * input, and sets up a main-looper handler that redraws the list. start() shows the overlay,
 * starts a 500 ms refresh loop and recreates the log file. post() adds the URL to a list shared
 * across threads and writes a timestamped line. Each refresh tick drops entries older than 10
 * seconds and shows the rest. stop() undoes all of this. Both start() and post() do nothing unless
 * the debug flag and the "isShowRequestLink" preference are both true.
 */
package com.quatanor.tsz.my.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.TszApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 显示网络请求的地址
 */

public class ShowRequestLinkManager {
    /**
     * Pairs a URL with the wall-clock millis at which post() received it; the refresh tick
     * compares postTime with the current time to expire the entry.
     */
    private class LinkModel {
        public String url;
        public long postTime;
    }

    /**
     * Created eagerly when the class loads, so the constructor's TszApplication lookups run at
     * that moment and need the application instance to exist.
     */
    private static final ShowRequestLinkManager INSTANCE = new ShowRequestLinkManager();
    public static ShowRequestLinkManager getInstance() {
        return INSTANCE;
    }
    /**
     * Read once from the application's manifest meta-data; if the lookup throws (for example when
     * there is no meta-data bundle and getBoolean is called on null), the exception is swallowed
     * and this stays false.
     */
    private boolean isDebug = false;
    WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private View contentView;
    private TextView showLinkView;
    private List<LinkModel> datas;
    private Handler refreshHandler;
    private SharedPreferences preferences;
    /**
     * Set by start() and cleared by stop(); the refresh callback reads it to decide whether to
     * schedule the next tick.
     */
    private boolean isStarting;

    private ShowRequestLinkManager() {
        try {
            isDebug = TszApplication.getInstance().getPackageManager().getApplicationInfo(TszApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA).metaData.getBoolean("IS_DEBUG", false);
        } catch (Exception e) {

        }
        windowManager = (WindowManager) TszApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        params = new WindowManager.LayoutParams( WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        params.type = WindowManager.LayoutParams.TYPE_TOAST;
        params.format = PixelFormat.RGBA_8888;
        // These flags stop the overlay from taking focus or touches, so the screen underneath
        // stays usable, and let it extend beyond the normal screen bounds.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        contentView = LayoutInflater.from(TszApplication.getInstance()).inflate(R.layout.developer_show_request_link_view, null);
        showLinkView = (TextView) contentView.findViewById(R.id.show_link_view);
        datas = new ArrayList<>();
        // Bound to the main looper because the callback updates views; message code 200 is the
        // only refresh tick used.
        refreshHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Takes the same lock as post() and stop(), so the list cannot change while it is
                // iterated and pruned.
                synchronized (datas) {
                    StringBuilder sb = new StringBuilder("");
                    Iterator<LinkModel> iterator = datas.iterator();
                    while (iterator.hasNext()) {
                        LinkModel model = iterator.next();
                        // Example: an entry posted at t=1000 ms is shown on every tick while now
                        // is below 11000, then removed on the first tick after that.
                        if (System.currentTimeMillis() - model.postTime < 10000) {
                            sb.append(model.url);
                            sb.append('\n');
                        } else {
                            iterator.remove();
                        }
                    }
                    // Every kept URL adds a trailing newline, which substring drops. A lone empty
                    // URL gives "\n" of length 1, which counts as nothing to show and hides the
                    // view.
                    if (sb.length() > 1) {
                        showLinkView.setText(sb.substring(0, sb.length() - 1));
                        showLinkView.setVisibility(View.VISIBLE);
                    } else {
                        showLinkView.setText("");
                        showLinkView.setVisibility(View.GONE);
                    }
                    // Reschedules itself every 500 ms while started; once stop() clears
                    // isStarting, the chain ends.
                    if (isStarting) {
                        refreshHandler.sendEmptyMessageDelayed(200, 500);
                    } else {
                        refreshHandler.removeMessages(200);
                    }
                    return true;
                }
            }
        });
        // The "isShowRequestLink" switch checked by start() and post() is read from this
        // preferences file.
        preferences = TszApplication.getInstance().getSharedPreferences("developer_options", Context.MODE_PRIVATE);
        // 写入文件
        logFile = new File(Environment.getExternalStorageDirectory(), "tsz_log.txt");
        // Sets the local-time prefix written before each URL in the log.
        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Open only between a successful start() and the next stop(); reads and writes lock on this.
     */
    private FileOutputStream fos;
    private File logFile;
    private SimpleDateFormat format;

    public void start() {
        if (isDebug && preferences.getBoolean("isShowRequestLink", false)) {
            // Calling stop() first means a repeated start() does not add the view twice and closes
            // any earlier log stream.
            stop();
            windowManager.addView(contentView, params);
            isStarting = true;
            refreshHandler.removeMessages(200);
            refreshHandler.sendEmptyMessageDelayed(200, 500);
            // Each start begins with an empty log. If file creation fails, fos stays null and
            // post() simply skips writing.
            if (logFile.exists()) {
                logFile.delete();
            }
            try {
                logFile.createNewFile();
                fos = new FileOutputStream(logFile);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Works even when never started: the failing removeView is swallowed and a null fos is
     * skipped.
     */
    public void stop() {
        try {
            windowManager.removeView(contentView);
        } catch (Exception e) {

        }
        isStarting = false;
        refreshHandler.removeMessages(200);
        synchronized (datas) {
            datas.clear();
        }
        // Hidden directly because no further tick will run to hide it.
        showLinkView.setVisibility(View.GONE);
        synchronized (this) {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {

                }
                fos = null;
            }
        }
    }

    public void post(String url) {
        // The preference is read on every call, so switching it off stops recording even while the
        // overlay is still up.
        if (isDebug && preferences.getBoolean("isShowRequestLink", false)) {
            synchronized (datas) {
                LinkModel model = new LinkModel();
                model.url = url;
                model.postTime = System.currentTimeMillis();
                datas.add(model);
            }
            // 写入文件
            synchronized (this) {
                if (fos != null) {
                    try {
                        // Writes the timestamp, ": ", the URL and a newline in the platform's
                        // default charset. Flushing after every line keeps the file current even
                        // if the stream is never closed.
                        fos.write((format.format(new Date(System.currentTimeMillis())) + ": " + url + '\n').getBytes());
                        fos.flush();
                    } catch (Exception e) {

                    }
                }
            }
        }
    }
}
