/*
 * Listens for location fixes from the best enabled provider, at most one every ten minutes and
 * 1000 m. Each fix is reverse geocoded to a postal code and country code, and all of it is passed
 * to native code. start and stop are synchronized and idempotent. start undoes its partial setup
 * on every failure, and stop removes the listener only when one was registered. Fix delivery is
 * not synchronized, so it reads the geocoder into a local once.
 */
package com.rentarex.idrecoplugin;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Implements listener to the GPS Position change
 */

final class LocationHelper implements LocationListener {
    private static final long MINIMUM_DISTANCE_CHANGE_FOR_UPDATES = 1000; // in Meters
    /**
     * 600000 ms is ten minutes; both limits are minimums the location service applies between
     * updates.
     */
    private static final long MINIMUM_TIME_BETWEEN_UPDATES = 600000; // in Milliseconds
    private LocationManager m_locationManager = null;
    private Context m_context = null;
    private Geocoder m_geocoder = null;
    private boolean m_running = false;
    private boolean m_hasListener = false;

    public LocationHelper (@NonNull Context context) {
        LogHelper.LOG_ENTRY_FUN_ARGS("context = " + context);
        setContext(context);
        nativeLocationInitObj();
    }

    public void setContext(@NonNull Context context) {
        LogHelper.LOG_ENTRY_FUN_ARGS("context = " + context);
        m_context = context;
    }

    public synchronized boolean start() {

        if (m_running) {
            return true;
        }
        // Set before the checks so each failure path can reset it; each path also drops what it
        // created.
        m_running = true;
        m_locationManager = (LocationManager)m_context.getSystemService(Context.LOCATION_SERVICE);
        if (m_locationManager == null) {
           m_running = false;
           return false;
        }
        Criteria criteria = new Criteria();

        // Empty criteria accept any provider; true limits the choice to enabled ones, and null
        // means none is enabled.
        String provider = m_locationManager.getBestProvider(criteria, true);
        if (provider == null) {
            m_running = false;
            m_locationManager = null;
            return false;
        }
        // Address fields come back in English.
        m_geocoder = new Geocoder(m_context, Locale.ENGLISH);
        // Without a Looper argument, updates are delivered on the calling thread's Looper, so that
        // thread needs one. Without location permission the request is refused, and start fails.
        try {
            m_locationManager.requestLocationUpdates(provider, MINIMUM_TIME_BETWEEN_UPDATES, MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, this);
        } catch (SecurityException ex) {
            m_running = false;
            m_locationManager = null;
            m_geocoder = null;
            return false;
        }
        m_hasListener = true;

        return true;
    }

    public synchronized boolean stop() {

        // Always returns true, even when not running, and always clears the manager and geocoder.
        if (m_running) {
            if (m_locationManager != null) {
                if (m_hasListener) {
                    // Stop listening to Location updates
                    m_locationManager.removeUpdates(this);
                    m_hasListener = false;
                }
            }
            m_running = false;
        }
        m_locationManager = null;
        m_geocoder = null;

        return true;
    }

    public synchronized boolean isRunning() {
        return m_running;
    }

    public void onLocationChanged(Location location) {
        // Casting to float keeps about seven significant digits. Near 150 degrees the step is
        // about 0.000015 degrees, roughly 1.7 m at the equator, and geocoding uses these narrowed
        // values.
        float lat = (float) location.getLatitude();
        float lon = (float) location.getLongitude();
        float altitude = (float) location.getAltitude();

        String addr = null;
        String countryCode = null;
        // Read once, since stop() may clear the field on another thread.
        Geocoder geocoder = m_geocoder;
        if (geocoder != null) {
            try {
                // getFromLocation is a blocking lookup run on the thread that delivers the fix; an
                // IOException leaves both fields null.
                List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    // Get first address that matches search
                    Address add = addresses.get(0);
                    addr = add.getPostalCode();
                    countryCode = add.getCountryCode();
                }
            } catch (IOException e) {
            }
        }
        // Native code is called for every fix, with null address fields when geocoding gave
        // nothing.
        nativeLocationUpdateData(lat, lon, altitude, addr, countryCode);
    }

    /**
     * Required by LocationListener; provider and status changes are ignored.
     */
    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    private native void nativeLocationInitObj();
    private native void nativeLocationUpdateData(float lat, float lon, float altitude, String addr,
                                                         String countryCode);
}
