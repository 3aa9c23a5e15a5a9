/*
 * Serves location fixes to callers and keeps int states in the private SharedPreferences file
 * "ConfigStore". requestLocation reads the cached fix on the calling thread and passes it to
 * deliver inside a Runnable given to ApplicationManager.executeInBackground. deliver
 * reverse-geocodes the fix and posts the callbacks through a main-looper Handler. registerListener
 * stores listeners by tag and starts at most one shared network subscription, whose fixes go to
 * every stored listener. stopLocation ends that subscription, so a later registration starts a new
 * one.
 */
package cn.ralvitor.ecalendar.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.ralvitor.ecalendar.bean.CityItem;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Device location for the app and a small key -> value store of start-up states.
 * <p>
 * Location comes from the system LocationManager (network, then GPS, then passive provider) and is
 * turned into province/city/district names with the system Geocoder. The app's city keys come
 * from its own city list, which this class does not hold, so the key arguments of the callbacks
 * are empty; listeners that need a key ignore such results. No location (no permission, no
 * provider, no fix) gives onLocationFailed.
 */
public class ConfigStore {
    /**
     * Minimum time between subscription updates in milliseconds: 30 × 60 × 1000 = 1,800,000 ms,
     * which is 30 minutes.
     */
    private static final long UPDATE_INTERVAL = 30 * 60 * 1000L;
    private static final float UPDATE_DISTANCE = 1000f;

    private static ConfigStore instance;
    private final Context context;
    private final SharedPreferences sp;
    /**
     * Bound to the main looper, so every listener callback runs on the UI thread whichever thread
     * produced the fix.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds one listener per tag, so registering again under the same tag replaces the earlier
     * listener. It is guarded by this object's lock through the synchronized methods.
     */
    private final HashMap<String, LocationListener> listeners = new HashMap<>();
    /**
     * Null while no subscription is active. When it is non-null, updates are already requested, so
     * further registrations only add to listeners.
     */
    private android.location.LocationListener systemListener;

    public static abstract class LocationListener {
        /** A fix for the auto-location of the weather city. */
        public void onLocationChanged(String province, String district, String localCityKey, String localCityId,
                                      String areaCityId, String areaCityKey, String code) {
        }

        /** A fix with coordinates, for posts that carry a place. */
        public void onLocationResult(String country, String province, String city, String cityKey,
                                     String latitude, String longitude, String district) {
        }

        public void onCityChanged(CityItem city) {
        }

        public void onCityResult(CityItem city) {
        }

        public void onLocationFailed() {
        }
    }

    private ConfigStore(Context context) {
        // The singleton outlives any activity, so it keeps the application context and falls back
        // to the given one only if that is null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sp = this.context.getSharedPreferences("ConfigStore", Context.MODE_PRIVATE);
    }

    public static synchronized ConfigStore getInstance(Context context) {
        // Only the first caller's context is used; later context arguments are ignored.
        if (instance == null) {
            instance = new ConfigStore(context);
        }
        return instance;
    }

    /** Stores a state under key (LoadingView2 keeps the launch state it started with). */
    public void save(String key, int state) {
        // apply() writes asynchronously, but get sees the new value at once from the in-memory
        // map.
        sp.edit().putInt(key, state).apply();
    }

    public int get(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    /** One location for this listener, now. */
    public void requestLocation(String tag, final LocationListener listener) {
        if (listener == null) {
            return;
        }
        // Read on the calling thread; a null result still goes to deliver, which turns it into
        // onLocationFailed.
        final Location last = lastKnownLocation();
        ApplicationManager.getInstance().executeInBackground(new Runnable() {
            @Override
            public void run() {
                deliver(last, listener);
            }
        });
    }

    /** Keeps the listener informed: the last known place at once, then each new fix. */
    @SuppressLint("MissingPermission")
    public synchronized void registerListener(String tag, LocationListener listener) {
        if (listener == null) {
            return;
        }
        listeners.put(tag, listener);
        // Gives the new listener the last known fix at once, instead of making it wait up to
        // UPDATE_INTERVAL for the subscription.
        requestLocation(tag, listener);
        if (systemListener == null) {
            try {
                LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // Only the network provider is subscribed. If it is disabled, no subscription
                // starts, and listeners get nothing beyond the immediate fix until a later
                // registration finds it enabled.
                if (lm != null && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    systemListener = new android.location.LocationListener() {
                        @Override
                        public void onLocationChanged(final Location location) {
                            ApplicationManager.getInstance().executeInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    // snapshot copies the listeners under the lock, so a
                                    // concurrent put or clear cannot disturb this loop.
                                    for (LocationListener l : snapshot()) {
                                        deliver(location, l);
                                    }
                                }
                            });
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
                    // Passing the main looper makes the system call onLocationChanged on the UI
                    // thread, which then hands each fix to executeInBackground above.
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, UPDATE_INTERVAL, UPDATE_DISTANCE,
                            systemListener, Looper.getMainLooper());
                }
            } catch (Exception e) {
                // A failure here, such as a missing location permission, leaves no subscription,
                // so the next registerListener tries again.
                systemListener = null;
            }
        }
    }

    /** Drops every registered listener and stops the updates. */
    public synchronized void stopLocation() {
        // A fix already being delivered may still reach listeners that were taken into a snapshot
        // before this clear.
        listeners.clear();
        if (systemListener != null) {
            try {
                LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (lm != null) {
                    lm.removeUpdates(systemListener);
                }
            } catch (Exception ignored) {
            }
            systemListener = null;
        }
    }

    private synchronized LocationListener[] snapshot() {
        return listeners.values().toArray(new LocationListener[0]);
    }

    @SuppressLint("MissingPermission")
    private Location lastKnownLocation() {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) {
                return null;
            }
            // The first provider with a cached fix wins, in this order, even if a later provider
            // holds a newer one; any exception yields null.
            for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER,
                    LocationManager.PASSIVE_PROVIDER}) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null) {
                    return l;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /** Geocodes off the main thread, then calls the listener on the main thread. */
    private void deliver(final Location location, final LocationListener listener) {
        if (location == null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLocationFailed();
                }
            });
            return;
        }
        // The names stay empty when no Geocoder is present or when the lookup fails or returns no
        // address; the callbacks still carry the coordinates.
        String country = "", province = "", city = "", district = "";
        try {
            if (Geocoder.isPresent()) {
                // Locale.CHINA asks for the names in Chinese form; only the first of at most one
                // address is used.
                List<Address> list = new Geocoder(context, Locale.CHINA)
                        .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (list != null && !list.isEmpty()) {
                    Address a = list.get(0);
                    country = nz(a.getCountryName());
                    province = nz(a.getAdminArea());
                    city = nz(a.getLocality());
                    district = nz(a.getSubLocality());
                }
            }
        } catch (Exception ignored) {
        }
        final String fCountry = country, fProvince = province, fCity = city, fDistrict = district;
        final String lat = String.valueOf(location.getLatitude());
        final String lon = String.valueOf(location.getLongitude());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // onLocationResult runs before onLocationChanged. Both get the same province and
                // district, with the key and id arguments empty.
                listener.onLocationResult(fCountry, fProvince, fCity, "", lat, lon, fDistrict);
                listener.onLocationChanged(fProvince, fDistrict, "", "", "", "", "");
            }
        });
    }

    /**
     * Turns null Address fields into empty strings, so no callback receives null names.
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
