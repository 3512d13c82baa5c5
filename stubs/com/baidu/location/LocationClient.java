/*
 * Stand-in for: the Baidu location SDK's client (com.baidu.location.LocationClient), an outside SDK (and a location
 * device) that cannot be had here. It hands on to Android's LocationManager: fixes that the system's providers
 * report (on a device, or set by a run or test through the LocationManager, e.g. Robolectric's
 * ShadowLocationManager.simulateLocation) reach the registered BDLocationListeners as BDLocation, locType 61 for
 * the GPS provider and 161 for any other provider, 62 when no provider has a location yet. Coordinates are passed
 * on as the provider gives them (no datum shift to Baidu's bd09ll). Written from its one caller
 * (doctor/LocateWebActivity.getXYNowPointBaidu).
 */
package com.baidu.location;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Starts and stops location requests and hands each result to the registered listeners on the main thread.
 */
public class LocationClient {
    private static final String TAG = "LocationClient";

    /** requestLocation(): the request was made. */
    private static final int REQUEST_OK = 0;
    /** requestLocation(): start() has not been called. */
    private static final int REQUEST_NOT_STARTED = 1;
    /** requestLocation(): no listener is registered. */
    private static final int REQUEST_NO_LISTENER = 2;

    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started = false;
    private boolean listening = false;

    private final LocationListener systemListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(toBDLocation(location));
            if (!isContinuous()) {
                stopListening();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable deliverLastKnown = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            Location last = lastKnownLocation();
            BDLocation result = toBDLocation(last);
            deliver(result);
            if (last == null || isContinuous()) {
                // wait for the providers' next fix
                startListening();
            }
        }
    };

    public LocationClient(Context context) {
        this.locationManager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    /** Takes effect at once when the client is started (the providers are asked again). */
    public void setLocOption(LocationClientOption option) {
        this.option = (option != null) ? option : new LocationClientOption();
        if (started && listening) {
            stopListening();
            startListening();
        }
    }

    public LocationClientOption getLocOption() {
        return option;
    }

    /** Starts: the newest location the providers know is handed on shortly, then updates as they come. */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        handler.post(deliverLastKnown);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(deliverLastKnown);
        stopListening();
    }

    public boolean isStarted() {
        return started;
    }

    /** Asks for one more result; 0 = asked, 1 = not started, 2 = no listener. */
    public int requestLocation() {
        if (!started) {
            return REQUEST_NOT_STARTED;
        }
        if (listeners.isEmpty()) {
            return REQUEST_NO_LISTENER;
        }
        handler.post(deliverLastKnown);
        return REQUEST_OK;
    }

    private boolean isContinuous() {
        return option.getScanSpan() >= 1000;
    }

    /** The providers the mode uses, of those the system has. */
    private List<String> providers() {
        List<String> wanted = new ArrayList<String>();
        LocationClientOption.LocationMode mode = option.getLocationMode();
        if (mode != LocationClientOption.LocationMode.Battery_Saving) {
            wanted.add(LocationManager.GPS_PROVIDER);
        }
        if (mode != LocationClientOption.LocationMode.Device_Sensors) {
            wanted.add(LocationManager.NETWORK_PROVIDER);
        }
        List<String> result = new ArrayList<String>();
        if (locationManager == null) {
            return result;
        }
        List<String> all = locationManager.getAllProviders();
        for (String provider : wanted) {
            if (all != null && all.contains(provider)) {
                result.add(provider);
            }
        }
        return result;
    }

    private Location lastKnownLocation() {
        Location best = null;
        for (String provider : providers()) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                Log.w(TAG, "no permission for " + provider);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "no provider " + provider);
            }
        }
        return best;
    }

    private void startListening() {
        if (listening || !started) {
            return;
        }
        long minTime = Math.max(option.getScanSpan(), 0);
        for (String provider : providers()) {
            try {
                locationManager.requestLocationUpdates(provider, minTime, 0f, systemListener,
                        Looper.getMainLooper());
                listening = true;
            } catch (SecurityException e) {
                Log.w(TAG, "no permission for " + provider);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "no provider " + provider);
            }
        }
    }

    private void stopListening() {
        if (listening && locationManager != null) {
            locationManager.removeUpdates(systemListener);
        }
        listening = false;
    }

    private BDLocation toBDLocation(Location location) {
        BDLocation result = new BDLocation();
        result.setCoorType(option.getCoorType());
        if (location == null) {
            result.setLocType(BDLocation.TypeCriteriaException);
            result.setTime(formatTime(System.currentTimeMillis()));
            return result;
        }
        result.setLocType(LocationManager.GPS_PROVIDER.equals(location.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation);
        result.setLatitude(location.getLatitude());
        result.setLongitude(location.getLongitude());
        result.setRadius(location.hasAccuracy() ? location.getAccuracy() : 0f);
        result.setTime(formatTime(location.getTime() > 0 ? location.getTime() : System.currentTimeMillis()));
        return result;
    }

    private static String formatTime(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }

    private void deliver(BDLocation location) {
        if (!started) {
            return;
        }
        for (BDLocationListener listener : listeners) {
            listener.onReceiveLocation(location);
        }
    }
}
