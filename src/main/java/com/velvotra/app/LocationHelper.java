package com.velvotra.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/** Location helpers: permission check, last known fix, distances and area names. */
public class LocationHelper {

    public static boolean hasPermission(Context c) {
        // Either fine or coarse location permission is enough.
        return c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            || c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Most recent last known location from the enabled providers, or null. */
    public static Location lastKnown(Context c) {
        if (!hasPermission(c)) return null;
        LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            // Only enabled providers are asked. The newest fix wins by timestamp, whatever its
            // accuracy.
            for (String p : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
        } catch (SecurityException ignored) {}
        return best;
    }

    /** Haversine distance in km. */
    public static double distKm(double la1, double lo1, double la2, double lo2) {
        // Mean Earth radius in km. One degree of latitude gives 6371 × π/180 ≈ 111.2 km.
        double r = 6371;
        double dla = Math.toRadians(la2 - la1), dlo = Math.toRadians(lo2 - lo1);
        double a = Math.sin(dla/2) * Math.sin(dla/2)
                 + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2))
                 * Math.sin(dlo/2) * Math.sin(dlo/2);
        return r * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
    }

    /** @return the bundled city nearest to the point. */
    public static Store.City nearest(Context c, double la, double lo) {
        // 1e9 km exceeds any distance on Earth, so the first city always replaces it. With no
        // cities, null is returned.
        Store.City best = null; double bd = 1e9;
        for (Store.City ct : Store.cities(c)) {
            double d = distKm(la, lo, ct.lat, ct.lng);
            if (d < bd) { bd = d; best = ct; }
        }
        return best;
    }

    /** Nearest city name followed by its distance in km. */
    public static String nearestCity(Context c, double la, double lo) {
        Store.City ct = nearest(c, la, lo);
        double d = distKm(la, lo, ct.lat, ct.lng);
        // The distance is rounded to whole km before Arabic digits are applied, e.g. 12.6 shows as
        // 13.
        return ct.name + " (" + Ui.ar(String.valueOf(Math.round(d))) + " كم)";
    }

    /**
     * Turn raw coordinates into a readable area name (neighbourhood, city,
     * governorate) using the device's geocoder. Resolved on a background thread
     * and delivered via callback on the main thread. Falls back to the
     * nearest-city label if the geocoder gives no result.
     */
    public static void describe(Context c, final double la,
                                final double lo, final Cb cb) {
        final Handler h = new Handler(Looper.getMainLooper());
        // Geocoding can block on network or disk, so it runs off the main thread.
        new Thread(new Runnable() { public void run() {
            String name = null;
            try {
                if (Geocoder.isPresent()) {
                    // An Arabic locale is requested so area names match the Arabic UI.
                    Geocoder g = new Geocoder(c, new Locale("ar"));
                    List<Address> list = g.getFromLocation(la, lo, 1);
                    if (list != null && !list.isEmpty()) {
                        Address a = list.get(0);
                        // Keeps the finest-to-coarsest order and drops repeats, so a city that is
                        // also its governorate appears once.
                        LinkedHashSet<String> parts = new LinkedHashSet<String>();
                        String[] fields = { a.getSubLocality(), a.getLocality(),
                                a.getSubAdminArea(), a.getAdminArea() };
                        for (String f : fields) if (f != null && !f.isEmpty()) parts.add(f);
                        if (!parts.isEmpty()) name = TextUtils.join("، ", parts);
                    }
                }
            } catch (Exception ignored) {}
            if (name == null) name = nearestCity(c, la, lo);
            final String result = name;
            // The callback always runs on the main thread, so it may touch views.
            h.post(new Runnable() { public void run() { cb.done(result); } });
        }}).start();
    }

    public interface Cb { void done(String displayName); }
}
