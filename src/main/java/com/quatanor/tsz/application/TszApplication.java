/*
 * Holds app-wide state for the process: a single instance reachable through getInstance, a static
 * list of live activities, the login session saved in the login_model preferences, the current
 * coordinates, two city models, and a request queue obtained by reflection. onCreate must run
 * first, since it sets the instance, installs this object as the default handler for uncaught
 * exceptions, and fills the defaults every getter relies on. Location results pass from
 * LocationHelper into a lazily built Handler, which updates the coordinates and both cities and
 * broadcasts the city-change actions. Login and logout save the session and announce themselves by
 * broadcast.
 */
package com.quatanor.tsz.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

import com.baidu.location.BDLocation;
import com.quatanor.tsz.R;
import com.quatanor.tsz.app.netreq.MultipartJSONObjectRequest;
import com.quatanor.tsz.constant.TszLocalDataPrivider;
import com.quatanor.tsz.model.CityModel;
import com.quatanor.tsz.model.LoginModel;
import com.quatanor.tsz.util.LocationHelper;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TszApplication extends Application implements Thread.UncaughtExceptionHandler {
    private static TszApplication instance;
    /**
     * Static and shared by every caller; activities are kept in the order pushed, so the last
     * element counts as the top.
     */
    private static final List<Activity> activityStack = new ArrayList<>();
    private int statusBarHeight;
    /**
     * Filled lazily from preferences by getLoginModel and replaced by setLoginModel; isLogin reads
     * it directly, so it has to be set, which onCreate does.
     */
    private LoginModel loginModel;
    /**
     * Created on the first updateLocation call and reused after that, so every location result
     * goes through the same callback.
     */
    private Handler locationHandler;
    private double latitude;
    private double longitude;
    private static int appVersionCode;
    private CityModel userSelectedCityModel;
    /**
     * Stays null if the reflective creation in createRequestQueue fails, and then both add methods
     * do nothing.
     */
    private static RequestQueue requestQueue;

    public static final String ACTION_USER_SELECTED_CITY_CHANGEED = "com.quatanor.tsz.action_UserSelectedCityChangeed";
    public static final String ACTION_LOCATION_CITY_CHANGEED = "com.quatanor.tsz.action_LocationCityChangeed";
    public static final String ACTION_USER_LOGIN = "com.quatanor.tsz.action_UserLogin";
    public static final String ACTION_USER_LOGOUT = "com.quatanor.tsz.action_UserLogout";

    public static final int SDK_VERSION_CODE = Build.VERSION.SDK_INT;
    /**
     * City from the last location fix; updateLocation compares it by id to decide whether
     * ACTION_LOCATION_CITY_CHANGEED is sent.
     */
    private CityModel locationCityModel;
    private int navigationBarHeight;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so that getInstance, and classes built on it such as
        // TszDataBaseHelper, work once onCreate has started.
        instance = this;
        //捕捉全局异常
        Thread.setDefaultUncaughtExceptionHandler(this);

        /*获取app的版本号*/
        try {
            // On failure the version code stays 0, and the empty catch lets startup continue.
            appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
        try {
            // Reads the platform's internal dimension ids by reflection; if any step fails, the
            // heights not yet read keep their default of 0, and a failure on the status bar id
            // also skips the navigation bar.
            final Class<?> c = Class.forName("com.android.internal.R$dimen");
            final Object obj = c.newInstance();
            final Field field = c.getField("status_bar_height");
            // The field holds a resource id, converted through its string form and then resolved
            // to pixels for this device's density.
            final int position = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = getResources().getDimensionPixelSize(position);

            final Field field1 = c.getField("navigation_bar_height");
            final int position1 = Integer.parseInt(field1.get(obj).toString());
            navigationBarHeight = getResources().getDimensionPixelSize(position1);
        } catch (Exception e) {
        }

        // Loads the saved session now so that isLogin has a model to read.
        loginModel = getLoginModel();
        //上海
        latitude = 31.218745;
        longitude = 121.40128;
        // Both cities start as separate objects named after the default city, so replacing one
        // leaves the other unchanged.
        userSelectedCityModel = new CityModel(getString(R.string.default_city));
        locationCityModel = new CityModel(getString(R.string.default_city));
        // Created last; if this fails, later requests are dropped without notice.
        createRequestQueue();
    }


    private void createRequestQueue() {
        try {
            // Looks up a declared newInstance(Context) method, and setAccessible allows calling it
            // even if it is not public.
            Method method = RequestQueue.class.getDeclaredMethod("newInstance", Context.class);
            method.setAccessible(true);
            requestQueue = (RequestQueue) method.invoke(RequestQueue.class, this);
        } catch (Exception e) {
        }
    }

    /**
     * Forwards to postRequest only when the queue exists; otherwise the request is dropped and the
     * listener is never called.
     */
    public void addRequest(String url, Map<String, String> params, int requestCode, RequestQueue.OnResponseListener onResponseListener) {
        if (requestQueue != null) {
            requestQueue.postRequest(url, params, requestCode, onResponseListener);
        }
    }

    /**
     * Same null guard as addRequest, passing the file list on to uploadRequest.
     */
    public void addUploadRequest(String url, Map<String, String> params, List<MultipartJSONObjectRequest.FileModel> fileList, int requestCode, RequestQueue.OnResponseListener onResponseListener) {
        if (requestQueue != null) {
            requestQueue.uploadRequest(url, params, fileList, requestCode, onResponseListener);
        }
    }

    public static TszApplication getInstance() {
        return instance;
    }

    public void pushToActivityStack(Activity activity) {
        activityStack.add(activity);
    }

    /**
     * Nothing prevents the same activity from being pushed twice; ArrayList.remove takes out only
     * its first occurrence.
     */
    public void pullFromActivityStack(Activity activity) {
        activityStack.remove(activity);
    }

    public void finishAllFromActivityStack() {
        // Iterates over a copy so the live list can change while activities finish, for example if
        // one calls pullFromActivityStack; nothing is removed here.
        List<Activity> tempActivityStack = new ArrayList<Activity>(activityStack);
        for (Activity activity : tempActivityStack) {
            activity.finish();
        }
    }

    public Activity getActivityStackTop() {
        // Returns the most recently pushed activity, or null when the list is empty.
        return activityStack.size() == 0 ? null : activityStack.get(activityStack.size() - 1);
    }

    /**
     * Returns the live static list, not a copy, so changes made by callers change the stack
     * itself.
     */
    public List<Activity> getActivityStack() {
        return activityStack;
    }

    public int getStatusBarHeight() {
        return statusBarHeight;
    }

    public int getNavigationBarHeight() {
        return navigationBarHeight;
    }

    /**
     * Reads the session from preferences once and returns the cached object on later calls;
     * missing keys give false, empty strings, channel 0 and a null id.
     */
    public LoginModel getLoginModel() {
        if (loginModel == null) {
            loginModel = new LoginModel();
            SharedPreferences preferences = getSharedPreferences("login_model", MODE_PRIVATE);
            loginModel.isLogin = preferences.getBoolean("isLogin", false);
            loginModel.phoneNumber = preferences.getString("phoneNumber", "");
            loginModel.verifyCode = preferences.getString("verifyCode", "");
            loginModel.nickName = preferences.getString("nickName", "");
            loginModel.id = preferences.getString("id", null);
            loginModel.channel = preferences.getInt("channel", 0);
            loginModel.belongName = preferences.getString("belongName", "");
            loginModel.belongThumb = preferences.getString("belongThumb", "");
            loginModel.openId = preferences.getString("openId", "");
        }
        return loginModel;
    }

    @SuppressLint("CommitPrefEdits")
    private void setLoginModel(LoginModel loginModel) {
        this.loginModel = loginModel;
        getSharedPreferences("login_model", MODE_PRIVATE)
                .edit()
                .putString("id", loginModel.id)
                .putString("verifyCode", loginModel.verifyCode)
                .putString("nickName", loginModel.nickName)
                .putString("phoneNumber", loginModel.phoneNumber)
                .putInt("channel", loginModel.channel)
                .putString("belongName", loginModel.belongName)
                .putString("belongThumb", loginModel.belongThumb)
                .putString("openId", loginModel.openId)
                .putBoolean("isLogin", loginModel.isLogin)
                .commit();

        // When the id is null, its key is removed afterwards, so a fresh load reads the null
        // default.
        if (loginModel.id == null) {
            getSharedPreferences("login_model", MODE_PRIVATE)
                    .edit()
                    .remove("id")
                    .commit();
        }
    }

    public boolean isLogin() {
        return loginModel.isLogin;
    }

    /**
     * The model is always saved, but ACTION_USER_LOGIN is broadcast only when the model is marked
     * logged in, has a non-empty phone number, and isSendBrocast is true.
     */
    public void login(LoginModel loginModel, boolean isSendBrocast) {
        setLoginModel(loginModel);
        if (loginModel.isLogin && loginModel.phoneNumber != null && !"".equals(loginModel.phoneNumber)) {
            if (isSendBrocast) {
                sendBroadcast(new Intent(ACTION_USER_LOGIN));
            }
        }
    }

    public void logout() {
        // Clears the session fields on the cached model in place but keeps phoneNumber and
        // nickName, so both are still stored after saving.
        loginModel.isLogin = false;
        loginModel.verifyCode = "";
        loginModel.id = null;
        loginModel.openId = "";
        loginModel.channel = 0;
        loginModel.belongThumb = "";
        loginModel.belongName = "";
        // Saving comes before the broadcast, so receivers of ACTION_USER_LOGOUT already see the
        // cleared session.
        setLoginModel(loginModel);
        XGPushManager.unregisterPush(getApplicationContext());
        sendBroadcast(new Intent(ACTION_USER_LOGOUT));
        MobclickAgent.onProfileSignOff();
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        ex.printStackTrace();
        // Writes the stack trace into a string, which is handed to the upload screen.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(baos);
        ex.printStackTrace(pw);
        pw.flush();
        try {
            baos.flush();
        } catch (Exception e) {
        }
        String exception = baos.toString();
        pw.close();
        try {
            baos.close();
        } catch (Exception e) {
        }
        Intent intent = new Intent(this, ExceptionUploadActivity.class);
        // NEW_TASK is required to start an activity from a non-activity context such as the
        // application; CLEAR_TOP removes activities above an existing instance of the target.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("exception", exception);
        // Tracked activities are finished before the upload screen starts, and the process is then
        // killed.
        finishAllFromActivityStack();
        startActivity(intent);
        //让程序自己结束自己
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public CityModel getUserSelectedCityModel() {
        return userSelectedCityModel;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @SuppressLint("CommitPrefEdits")
    public void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @SuppressLint("CommitPrefEdits")
    public void setUserSelectedCityModel(CityModel cityModel) {
        boolean isCityChangeed = false;
        // Cities are compared by id; only a change reloads local data through initData and sends
        // ACTION_USER_SELECTED_CITY_CHANGEED, while the new model is stored either way.
        if (userSelectedCityModel.id != cityModel.id) {
            isCityChangeed = true;
        }
        userSelectedCityModel = cityModel;
        if (isCityChangeed) {
            TszLocalDataPrivider.getInstance().initData();
            sendBroadcast(new Intent(ACTION_USER_SELECTED_CITY_CHANGEED));
        }
    }

    public void updateLocation() {
        if (locationHandler == null) {
            // Handler(Callback) binds to the calling thread's Looper, so the first call has to
            // come from a thread that has one, such as the main thread.
            locationHandler = new Handler((msg) -> {
                // Each message is expected to carry a BDLocation in obj.
                BDLocation obj = (BDLocation) msg.obj;
                setLocation(obj.getLatitude(), obj.getLongitude());

                CityModel cityModel = null;
                try {
                    // A lookup that throws falls back to the default city; a lookup that returns
                    // null skips both city updates, so only the coordinates change.
                    cityModel = TszLocalDataPrivider.getInstance().getCityModel(obj.getCityCode());
                } catch (Exception e) {
                    cityModel = new CityModel(getString(R.string.default_city));
                }
                if (cityModel != null) {
                    // A located city also replaces the user-selected city, with that method's own
                    // broadcast if the id differs.
                    setUserSelectedCityModel(cityModel);
                    if (locationCityModel != null) {
                        // The location broadcast is sent when the id differs from the previous
                        // location city, or when there was none; for example, previous id 1 and
                        // new id 1 send nothing, while new id 2 replaces it and broadcasts.
                        if (cityModel.id != locationCityModel.id) {
                            locationCityModel = cityModel;
                            sendBroadcast(new Intent(ACTION_LOCATION_CITY_CHANGEED));
                        }
                    } else {
                        locationCityModel = cityModel;
                        sendBroadcast(new Intent(ACTION_LOCATION_CITY_CHANGEED));
                    }
                }
                // Returning true marks the message as handled.
                return true;
            });
        }
        // Each call asks for a fresh fix, and the result arrives through the shared handler.
        LocationHelper.getLocation(this, locationHandler);
    }

    public CityModel getLocationCityModel() {
        return locationCityModel;
    }
}
