/*
 * Shows a web page in a WebView that is built 500 ms after onCreate through a Handler message,
 * then loads the link read from the intent by checkIntent. Page navigation is handled here. A tel:
 * link goes through PermissionsActivity for the call permission and, once granted, opens the
 * dialer in onActivityResult. The close-window URL finishes the activity, and any other URL loads
 * in the same view. tempUrl carries the pending phone link between those two steps and is saved in
 * the instance state, so it survives recreation.
 */
package com.quatanor.tsz.redpacketgame;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.permission.PermissionsActivity;
import com.quatanor.tsz.application.RootActivity;

/**
 * <p>Description: 用户打开的网页 </p>
 */
public class GameBrowserActivity extends RootActivity {

    /**
     * Intent用 link 字符串标识
     */
    public static final String PARAM_LINK_STRING = "link";

    /**
     * Set by checkIntent; initX5WebView loads it only when it is non-empty, and may rewrite it
     * with a scheme prefix first.
     */
    private String link;

    /**
     * Its callback ignores the message code and builds the WebView for any message it receives, so
     * the 200 sent in onCreate only triggers it.
     */
    private Handler x5CoreLoadSuccessHandler;
    private FrameLayout webViewLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores a phone link saved while the permission screen was open, so onActivityResult
        // still has it after the activity is recreated.
        if (savedInstanceState != null) {
            tempUrl = savedInstanceState.getString("tempUrl");
        }
        setContentView(R.layout.activity_browser);
        // 实例化数据
        initData();
        // 实例化View
        initView();
        // 延迟创建WebView
        x5CoreLoadSuccessHandler.sendEmptyMessageDelayed(200, 500);
    }

    private void initData() {
        x5CoreLoadSuccessHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                initX5WebView();
                return true;
            }
        });
    }

    private void initView() {
        webViewLayout = (FrameLayout) findViewById(R.id.web_view_layout);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initX5WebView() {
        // The WebView is created in code and only added to webViewLayout below, so the page area
        // stays empty until the delayed message runs.
        WebView webView = new WebView(GameBrowserActivity.this);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                setTitle(title);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // tel: links are not loaded: the URL is kept in tempUrl and the permission screen
                // is opened, and dialing waits for its result in onActivityResult.
                if (url.startsWith("tel:")) {
                    tempUrl = url;
                    startActivityForResult(new Intent(GameBrowserActivity.this, PermissionsActivity.class)
                                    .putExtra(PermissionsActivity.Companion.getPARAM_PERMISSIONS_STRING_ARRAY(), new String[]{"android.permission.CALL_PHONE"})
                                    .putExtra(PermissionsActivity.Companion.getPARAM_PERMISSION_NAME_STRING(), getString(R.string.call_phone)),
                            PERMISSION_REQUEST_CODE);
                } else if (url.startsWith("app://host.example/closeWindow")) {
                    finish();
                } else {
                    // Every other link stays in this WebView; returning true below tells the
                    // WebView the URL was handled here, including this explicit load.
                    view.loadUrl(url);
                }
                return true;
            }
        });
        WebSettings webSetting = webView.getSettings();
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // A failure here is swallowed so the remaining settings are still applied.
        try {
            webSetting.setJavaScriptEnabled(true);
        } catch (Exception e) {
        }
        try {
            webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        } catch (Exception e) {
        }
        webSetting.setAllowFileAccess(false);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSetting.setSupportZoom(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setSupportMultipleWindows(false);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setAppCacheEnabled(true);
        webSetting.setDatabaseEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setGeolocationEnabled(true);
        webSetting.setDisplayZoomControls(false);
        // LOAD_NO_CACHE makes each load skip the cache and go to the network, even though app
        // cache and storage are enabled above.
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
    }

    private String tempUrl;
    private static final int PERMISSION_REQUEST_CODE = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // The dialer is opened only when the permission screen reports that the permission was
            // granted.
            if (resultCode == PermissionsActivity.Companion.getRESULT_PERMISSIONS_GRANTED()) {//允许打电话
                Intent intent = new Intent(Intent.ACTION_DIAL).setData(Uri.parse(tempUrl));
                startActivity(intent);
            } else {//用户拒绝了打电话权限
                Toast.makeText(GameBrowserActivity.this, R.string.insufficient_permissions, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean checkIntent(Intent intent) {
        link = intent.getStringExtra(PARAM_LINK_STRING);
        // Returns false for an absent or empty extra, which is also the case in which
        // initX5WebView loads nothing.
        return link != null && !"".equals(link);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending tel: URL across recreation; onCreate reads it back.
        outState.putString("tempUrl", tempUrl);
    }

    @Override
    protected void onDestroy() {
        // Drops the delayed creation message, so initX5WebView does not run after the activity is
        // destroyed.
        x5CoreLoadSuccessHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
