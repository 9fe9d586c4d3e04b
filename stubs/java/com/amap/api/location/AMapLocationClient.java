// Stand-in for AMap's location client (the served SDK needs AMap's positioning service, which is not
// here): one fix from android.location.LocationManager, its address from android.location.Geocoder.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

public class AMapLocationClient {
    /** Error codes as AMap gives them: no location permission, and no fix in time. */
    static final int ERROR_PERMISSION = 12;
    static final int ERROR_NO_FIX = 13;
    static final long TIMEOUT_MILLIS = 30_000;

    private final LocationManager locationManager;
    private final Geocoder geocoder;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    /** Fixes that were already queued when the client stopped are dropped. */
    private boolean started;

    private final LocationListener fixListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (!started) {
                return;
            }
            if (option.isOnceLocation()) {
                stopLocation();
            }
            report(withAddress(location));
        }
    };

    public AMapLocationClient(Context context) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.geocoder = new Geocoder(context);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        List<String> providers = locationManager.getProviders(true);
        if (providers.isEmpty()) {
            report(new AMapLocation(ERROR_NO_FIX));
            return;
        }
        started = true;
        try {
            for (String provider : providers) {
                // Every enabled provider is asked with no minimum time or distance. Without once
                // mode, fixes come as often as the device gives them, unlike AMap, which spaces
                // them by its location interval.
                locationManager.requestLocationUpdates(provider, 0, 0, fixListener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            stopLocation();
            report(new AMapLocation(ERROR_PERMISSION));
            return;
        }
        handler.postDelayed(() -> {
            stopLocation();
            report(new AMapLocation(ERROR_NO_FIX));
        }, TIMEOUT_MILLIS);
    }

    public void stopLocation() {
        started = false;
        handler.removeCallbacksAndMessages(null);
        locationManager.removeUpdates(fixListener);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private AMapLocation withAddress(Location location) {
        AMapLocation aMapLocation = new AMapLocation(location);
        try {
            List<Address> addresses = geocoder.getFromLocation(
                    location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                aMapLocation.setAddress(addresses.get(0));
            }
        } catch (IOException e) {
            // The fix stands without its address.
        }
        return aMapLocation;
    }

    private void report(AMapLocation location) {
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }
}
