// Stand-in for the Baidu location SDK's client (com.baidu.location.LocationClient): a device reporting the position set by system properties tsz.location.lat / lng / city / cityCode (default: Shanghai, where the app starts).
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocationClient {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private final Runnable report = this::report;
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    /**
     * The context is ignored here, whereas the real client needs it to reach its location service.
     */
    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public boolean isStarted() {
        return started;
    }

    /** The first fix arrives later on the main thread. */
    public void start() {
        if (!started) {
            started = true;
            mainHandler.post(report);
        }
    }

    public void stop() {
        started = false;
        mainHandler.removeCallbacks(report);
    }

    private void report() {
        BDLocation location = new BDLocation();
        // Every fix here succeeds with these coordinates; the real client can report a failed fix
        // through getLocType, which this stub lacks.
        location.setLatitude(Double.parseDouble(System.getProperty("tsz.location.lat", "31.218745")));
        location.setLongitude(Double.parseDouble(System.getProperty("tsz.location.lng", "121.40128")));
        if (option.isNeedAddress) {
            location.setAddr(new Address.Builder()
                    .city(System.getProperty("tsz.location.city", "上海"))
                    .cityCode(System.getProperty("tsz.location.cityCode", "289"))
                    .build());
        }
        if (option.scanSpan >= 1000) {
            mainHandler.postDelayed(report, option.scanSpan);
        }
        for (BDLocationListener listener : new ArrayList<>(listeners)) {
            listener.onReceiveLocation(location);
        }
    }
}
