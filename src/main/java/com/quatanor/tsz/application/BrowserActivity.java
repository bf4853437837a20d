/*
 * Shows a web page in a WebView that is built after a short delay. checkIntent reads the link and
 * video_link extras and accepts the intent if at least one of them is non-empty. onCreate restores
 * a pending tel: URL, sets the layout, and posts a message that builds the WebView 500 ms later,
 * adds it to the layout and loads the URL. Page titles are copied to the action bar. A tel: link
 * is held in tempUrl while PermissionsActivity asks for CALL_PHONE, and onActivityResult then
 * opens the dialer if it was granted. tempUrl survives activity recreation through the saved-state
 * bundle.
 */
package com.quatanor.tsz.application;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.permission.PermissionsActivity;

/**
 * 简单内嵌网页用的 Activity。
 */
public class BrowserActivity extends BaseActivity{

    /**
     * Intent extra keys read in checkIntent; a caller must supply at least one of them non-empty.
     */
    public static final String PARAM_LINK_STRING= "link";
    public static final String PARAM_VIDEO_LINK_STRING= "video_link";
    /**
     * Matched in onActivityResult to recognise the reply from PermissionsActivity.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    private static final String STATE_TEMP_URL = "temp_url";
    private String link;
    /**
     * The tel: URL waiting on the permission result; null until a tel: link is tapped or restored
     * from saved state.
     */
    private String tempUrl;
    private FrameLayout webViewLayout;
    private String videoUrl;
    /**
     * 延迟创建 WebView 用的 Handler
     */
    private Handler x5CoreLoadSuccessHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Non-null only when the activity is recreated, so a permission result that arrives after
        // recreation still has its URL.
        if (savedInstanceState != null) {
            tempUrl = savedInstanceState.getString(STATE_TEMP_URL);
        }
        setContentView(R.layout.activity_browser);
        // 初始化数据
        initData();
        // webViewLayout must be found here, before the delayed message fires and the WebView is
        // added to it.
        initView();
        // 延迟创建并加载 WebView
        x5CoreLoadSuccessHandler.sendEmptyMessageDelayed(200, 500);
    }

    private void initData() {
        // 创建Handler
        x5CoreLoadSuccessHandler = new Handler(message -> {
            // The callback ignores the message's what value (200) and builds the WebView for any
            // message; returning true marks the message as handled.
            initX5WebView();
            return true;
        });
    }

    private void initView() {
        webViewLayout = (FrameLayout) findViewById(R.id.web_view_layout);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initX5WebView() {

        // Created in code rather than in the layout, so that it is built only once the delayed
        // message fires.
        WebView webView = new WebView(this);

        webView.setWebChromeClient(new WebChromeClient(){
            /**
             * 监听网页的标题，并设置为ActionBar的标题。
             * @param webView
             * @param title
             */
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
                // Goes through BaseActivity.setTitle, so the page title appears in the custom
                // action bar.
                setTitle(title);
            }
        });

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // tel: links are not loaded by the page; every other URL is loaded in this same
                // WebView, so navigation stays inside the activity. Returning true in both cases
                // stops the WebView from handling the URL itself.
                if(url.startsWith("tel:")){
                    // The tel: URL is kept until PermissionsActivity returns. onActivityResult
                    // then opens the dialer with it if CALL_PHONE was granted.
                    tempUrl = url;
                    startActivityForResult(new Intent(BrowserActivity.this, PermissionsActivity.class)
                            .putExtra(PermissionsActivity.Companion.getPARAM_PERMISSIONS_STRING_ARRAY(), new String[]{Manifest.permission.CALL_PHONE})
                            .putExtra(PermissionsActivity.Companion.getPARAM_PERMISSION_NAME_STRING(), getString(R.string.call_phone)), PERMISSION_REQUEST_CODE);
                }
                else{
                    webView.loadUrl(url);
                }
                return true;
            }
        });

        // 设置加载内容

        WebSettings webSetting=webView.getSettings();
        // A thrown exception is swallowed, so the remaining settings are still applied.
        try {
            webSetting.setJavaScriptEnabled(true);
        }
        catch (Exception e){
        }

        try {
            webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        }
        catch (Exception e){
        }

        webSetting.setAllowFileAccess(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSetting.setSupportZoom(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setSupportMultipleWindows(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setAppCacheEnabled(true);
        webSetting.setDatabaseEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setGeolocationEnabled(true);
        webSetting.setDisplayZoomControls(false);
        // LOAD_NO_CACHE makes the WebView fetch pages from the network instead of its cache.
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        webViewLayout.addView(webView, params);

        if (link != null && !"".equals(link)) {
            String tmpLink = link.toLowerCase();
            if (!tmpLink.startsWith("http://") && !tmpLink.startsWith("https://")) {
                link = "http://" + link;
            }
            webView.loadUrl(link);
        }
        // If both extras are set, this load starts after the link's load, so the video URL is the
        // page that ends up shown.
        if (videoUrl != null && !"".equals(videoUrl)) {
            String tmpLink = videoUrl.toLowerCase();
            if (!tmpLink.startsWith("http://") && !tmpLink.startsWith("https://")) {
                videoUrl = "http://" + videoUrl;
            }
            webView.loadUrl(videoUrl);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // Uses tempUrl as saved before PermissionsActivity was started, or as restored
                // from the bundle; ACTION_DIAL opens the dialer with the number filled in.
                if (resultCode == PermissionsActivity.Companion.getRESULT_PERMISSIONS_GRANTED()) {
                    // 该权限已开启
                    Intent intent = new Intent(Intent.ACTION_DIAL).setData(Uri.parse(tempUrl));
                    startActivity(intent);
                } else {
                    // 该权限未开启
                    Toast.makeText(this, R.string.insufficient_permissions, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public boolean checkIntent(Intent intent) {

        link = intent.getStringExtra(PARAM_LINK_STRING);
        videoUrl = intent.getStringExtra(PARAM_VIDEO_LINK_STRING);
        // True when either extra is non-empty; for example, link "" with videoUrl "v.mp4" gives
        // true, and both missing gives false.
        return (!(link == null || "".equals(link))) || (!(videoUrl == null || "".equals(videoUrl)));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending tel: URL so that onCreate can restore it if the activity is recreated
        // while the permission screen is open.
        outState.putString(STATE_TEMP_URL, tempUrl);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
