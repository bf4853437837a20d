/*
 * Shares a link with title, text and thumbnail to QQ or QQ Zone, returning the outcome to a
 * caller-supplied listener. The public send methods check that the QQ package is installed, then
 * send2 downloads the thumbnail on a background thread, shrinks it and writes it as a PNG in the
 * external cache. Back on the main thread, the listener is stored under its transaction key and
 * QQShareHelperActivity is started with the share extras. The activity later takes the listener
 * out by the same key. The private send first makes sure a QQ account is bound on the server,
 * binding one through a QQ login if needed.
 */
package com.quatanor.tsz.qqapi;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.LoginModel;
import com.quatanor.tsz.util.OtherAccountLoginHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class QQShareHelper {
    /**
     * Eager singleton, so QQShareHelperActivity reaches the same listener map that send2 filled.
     */
    private static final QQShareHelper INSTANCE = new QQShareHelper();

    private QQShareHelper() {
    }

    public static QQShareHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Maps a transaction to its listener; an entry is added in onPostExecute and removed on
     * lookup, and reusing a transaction replaces the earlier listener, which then never hears
     * back.
     */
    private Map<String, OnQQShareResponseListener> shareRequestQueue = new HashMap<String, OnQQShareResponseListener>();

    /**
     * When QQ is missing only a toast is shown, and the listener is never called.
     */
    public void sendToQQ(final String actionUrl, final String title, final String text,
                         final String thumb, final String transaction, final OnQQShareResponseListener listener) {
        if (!isInstallQQ()) {
            Toast.makeText(TszApplication.getInstance(), R.string.not_install_qq, Toast.LENGTH_SHORT).show();
        } else {
            send2(QQShareHelperActivity.TYPE_SHARE_TO_QQ, actionUrl, title, text, thumb, transaction,
                    listener);
        }
    }

    /**
     * Asks the server for linked third-party accounts; if a valid QQ binding is found it shares at
     * once, otherwise it runs a QQ login, binds that account with the current city, refreshes the
     * stored login id and verify code, then shares. A failed login or bind reports
     * ERROR_CODE_ERROR with an empty transaction, while an unsuccessful first response reports
     * nothing.
     */
    private void send(final int sendType, final String actionUrl, final String title, final String text,
                      final String thumb, final String transaction, final OnQQShareResponseListener listener) {
        if (!isInstallQQ()) {
            Toast.makeText(TszApplication.getInstance(), R.string.not_install_qq, Toast.LENGTH_SHORT).show();
        } else {
            TszApplication.getInstance().addRequest(Url.GET_USER_THIRD_INFO, null,
                    0, (response, requestCode) -> {
                        if (response.optBoolean("success", false)) {
                            boolean isBind = false;
                            JSONArray data = response.optJSONArray("data");
                            if (data != null) {
                                for (int i = 0; i < data.length(); i++) {
                                    // Only an entry with channel 2 and isValid 1 counts; for
                                    // example [{channel:2,isValid:0},{channel:1,isValid:1}] leaves
                                    // isBind false, and the loop stops at the first match.
                                    if (data.optJSONObject(i).optInt("channel", 0) == 2) {
                                        if (data.optJSONObject(i).optInt("isValid", 0) == 1) {
                                            isBind = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (isBind) {
                                send2(sendType, actionUrl, title, text, thumb, transaction, listener);
                            } else {
                                QQLoginHelper.getInstance().login((err, model) -> {
                                    if (err == OtherAccountLoginHelper.LoginError.ERROR_OK) {
                                        Map<String, String> params = new HashMap<String, String>();
                                        params.put("channel", "2");
                                        // Concatenating with "" turns a null field into the text
                                        // "null" rather than leaving it out.
                                        params.put("belongName", "" + model.name);
                                        params.put("belongThumb", "" + model.thumb);
                                        params.put("openId", "" + model.id);
                                        params.put("cityId", "" + TszApplication.getInstance().getLocationCityModel().id);

                                        TszApplication.getInstance().addRequest(Url.BIND_USER_THIRD_INFO, params,
                                                0, (bindRes, bindReqCode) -> {
                                                    if (bindRes.optBoolean("success", false)) {
                                                        JSONObject _data = bindRes.optJSONObject("data");
                                                        // A successful bind without a data object neither
                                                        // shares nor calls the listener.
                                                        if (_data != null) {
                                                            String _userId = _data.optString("userId", "");
                                                            String _verifyCode = _data.optString("verifyCode", "");

                                                            LoginModel loginModel = TszApplication.getInstance().getLoginModel();
                                                            loginModel.id = _userId;
                                                            loginModel.verifyCode = _verifyCode;
                                                            // The updated login model is passed to login before
                                                            // sharing, so later requests carry the new id and
                                                            // verify code.
                                                            TszApplication.getInstance().login(loginModel, false);

                                                            send2(sendType, actionUrl, title, text, thumb, transaction, listener);
                                                        }
                                                    } else {
                                                        if (listener != null)
                                                            listener.onShareResponse("", OnQQShareResponseListener.ERROR_CODE_ERROR);
                                                    }
                                                }
                                        );
                                    } else {
                                        if (listener != null)
                                            listener.onShareResponse("", OnQQShareResponseListener.ERROR_CODE_ERROR);
                                    }
                                });
                            }
                        }
                    }
            );
        }
    }

    private void send2(final int sendType, final String actionUrl, final String title, final String text,
                       final String thumb, final String transaction, final OnQQShareResponseListener listener) {
        // doInBackground runs off the main thread for the download and file write; onPostExecute
        // runs on the main thread to start the activity.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            // Downloads the thumbnail, scales it and caches it as a local PNG for the QQ SDK
            @Override
            protected String doInBackground(Void... params) {
                // Stays null if any step throws, such as a malformed URL, a network error or a
                // stream BitmapFactory cannot decode, since a null bitmap makes createScaledBitmap
                // throw.
                String ret = null;
                InputStream is = null;
                try {
                    URL url = new URL(thumb);
                    URLConnection con = url.openConnection();
                    con.connect();
                    is = con.getInputStream();

                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    // Always scaled to exactly 90 by 90 pixels with filtering, whatever the source
                    // aspect ratio, so a 300x150 image is stretched.
                    Bitmap _bitmap = Bitmap.createScaledBitmap(bitmap, 90, 90, true);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    _bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);

                    // The name carries the current time in milliseconds, so two shares in the same
                    // millisecond write to the same file.
                    File file = new File(TszApplication.getInstance().getExternalCacheDir(), "tsz" + System.currentTimeMillis() + ".png");
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        fos.write(bos.toByteArray());
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                    bos.close();

                    ret = file.getAbsolutePath();
                } catch (Exception e) {
                } finally {
                    // Closes the network stream on both success and failure, ignoring any error
                    // from close.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception e) {
                        }
                    }
                }
                return ret;
            }

            @Override
            protected void onPostExecute(String s) {
                // The listener is registered before the activity starts so its callbacks can find
                // it; s may be null after a failed download, and the share still goes ahead
                // without a local image path.
                shareRequestQueue.put(transaction, listener);

                TszApplication.getInstance().startActivity(new Intent(TszApplication.getInstance(),
                        QQShareHelperActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(QQShareHelperActivity.PARAM_SHARE_TYPE, sendType)
                        .putExtra(QQShareHelperActivity.PARAM_ACTION_URL, actionUrl)
                        .putExtra(QQShareHelperActivity.PARAM_TRANSACTION, transaction)
                        .putExtra(QQShareHelperActivity.PARAM_THUMB_URL, s)
                        .putExtra(QQShareHelperActivity.PARAM_TEXT, text)
                        .putExtra(QQShareHelperActivity.PARAM_TITLE, title));
            }
        };
        task.execute();
    }

    /**
     * Same as sendToQQ but asks the activity for a QQ Zone share.
     */
    public void sendToQQZone(final String actionUrl, final String title, final String text,
                             final String thumb, final String transaction, final OnQQShareResponseListener listener) {
        if (!isInstallQQ()) {
            Toast.makeText(TszApplication.getInstance(), R.string.not_install_qq, Toast.LENGTH_SHORT).show();
        } else {
            send2(QQShareHelperActivity.TYPE_SHARE_TO_QQ_ZONE, actionUrl, title, text, thumb, transaction,
                    listener);
        }
    }

    /**
     * Gives package name plus ".QQShareHelper.time=" plus the current milliseconds, e.g.
     * "pkg.QQShareHelper.time=1000"; two calls in one millisecond return equal strings, and the
     * second listener replaces the first.
     */
    public static String createTransaction() {
        return TszApplication.getInstance().getPackageName()
                + ".QQShareHelper.time=" + System.currentTimeMillis();
    }

    /**
     * True only when the package lookup returns non-null; a lookup that throws, as for an absent
     * package, leaves it false.
     */
    private boolean isInstallQQ() {
        boolean ret = false;
        try {
            PackageInfo packageInfo = TszApplication.getInstance().getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
            ret = packageInfo != null;
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Removing rather than reading means a second lookup for the same transaction returns null, so
     * each listener is handed out at most once.
     */
    public OnQQShareResponseListener getOnQQShareResponseListener(String transaction) {
        return shareRequestQueue.remove(transaction);
    }

    /**
     * Result codes are 0 for success, -1 for cancel and -2 for error.
     */
    public interface OnQQShareResponseListener {
        int ERROR_CODE_OK = 0;
        int ERROR_CODE_CANCEL = -1;
        int ERROR_CODE_ERROR = -2;

        void onShareResponse(String transaction, int errorCode);
    }
}
