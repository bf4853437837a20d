package com.quatanor.tsz.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.quatanor.tsz.app.netreq.HttpsHurlStack;
import com.quatanor.tsz.application.TszApplication;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures into views: http(s) URLs through Volley (whose disk cache keeps them), "file://"
 * URLs and plain paths from disk, keeping recent bitmaps in a small memory cache. Pictures are
 * scaled down to the screen size. Callbacks run on the main thread.
 */
public class MediaUtil {

    public interface OnImageLoadListener {
        void onStart();

        void onCanceled();

        void onFailed();

        void onComplete(Bitmap bitmap);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService DISK = Executors.newSingleThreadExecutor();
    /** Sized in kilobytes: an eighth of the heap. */
    private static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>(
            (int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount() / 1024;
        }
    };
    /** The URL each view shows last (main thread only). */
    private static final Map<ImageView, String> TARGETS = new WeakHashMap<>();
    private static RequestQueue queue;

    public static void displayImage(String url, ImageView imageView) {
        displayImage(url, true, imageView);
    }

    /**
     * @param cacheInMemory false for big pictures that should not push the small ones out of the
     *                      memory cache
     */
    public static void displayImage(final String url, final boolean cacheInMemory, final ImageView imageView) {
        // The view's last URL wins, so a recycled row never shows an older picture.
        TARGETS.put(imageView, url);
        if (url == null || url.isEmpty()) {
            return;
        }
        Bitmap cached = MEMORY.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        load(url, cacheInMemory, new OnImageLoadListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onCanceled() {
            }

            @Override
            public void onFailed() {
            }

            @Override
            public void onComplete(Bitmap bitmap) {
                if (url.equals(TARGETS.get(imageView))) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * Loads a picture from any supported address.
     */
    public static void loadImage(String url, OnImageLoadListener listener) {
        load(url, true, listener);
    }

    /**
     * Loads a picture from an http(s) URL through Volley.
     */
    public static void volleyLoadImage(String url, OnImageLoadListener listener) {
        load(url, true, listener);
    }

    /**
     * Empties the memory cache and Volley's disk cache.
     */
    public static void cleanCache() {
        MEMORY.evictAll();
        getQueue().getCache().clear();
    }

    private static void load(final String url, final boolean cacheInMemory, final OnImageLoadListener listener) {
        listener.onStart();
        if (url == null || url.isEmpty()) {
            listener.onFailed();
            return;
        }
        Bitmap cached = MEMORY.get(url);
        if (cached != null) {
            listener.onComplete(cached);
            return;
        }
        DisplayMetrics metrics = TszApplication.getInstance().getResources().getDisplayMetrics();
        final int maxWidth = metrics.widthPixels;
        final int maxHeight = metrics.heightPixels;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            getQueue().add(new ImageRequest(url, bitmap -> deliver(url, bitmap, cacheInMemory, listener),
                    maxWidth, maxHeight, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888,
                    error -> listener.onFailed()));
            return;
        }
        final String path = url.startsWith("file://") ? url.substring("file://".length()) : url;
        DISK.execute(() -> {
            Bitmap bitmap = decodeFile(path, maxWidth, maxHeight);
            MAIN.post(() -> deliver(url, bitmap, cacheInMemory, listener));
        });
    }

    private static void deliver(String url, Bitmap bitmap, boolean cacheInMemory, OnImageLoadListener listener) {
        if (bitmap == null) {
            listener.onFailed();
            return;
        }
        if (cacheInMemory) {
            MEMORY.put(url, bitmap);
        }
        listener.onComplete(bitmap);
    }

    /**
     * Decodes a file, halving its size until it fits in maxWidth x maxHeight; null if unreadable.
     */
    private static Bitmap decodeFile(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (options.outWidth / (sample * 2) >= maxWidth || options.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    private static synchronized RequestQueue getQueue() {
        if (queue == null) {
            queue = Volley.newRequestQueue(TszApplication.getInstance(), new HttpsHurlStack());
        }
        return queue;
    }
}
