/*
 * Obtains one foreground location fix and reports it exactly once to the result callback, either
 * as a Location with a null failure or as null with a failure code. cachedLocation() can answer
 * from last-known locations first. Otherwise start() registers updates on the handler's looper for
 * the network, GPS and fused providers and arms a 30-second timeout. The first usable fix, the
 * timeout, loss of the last active provider, or cancel() all go through finish(), which
 * unregisters and clears state; finished is never reset, so an instance is single-use.
 */
package com.pelverel.sengineaiapp;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

final class ForegroundLocationFix implements LocationListener {
    static final long DEFAULT_MAX_AGE_MS = 60_000L;
    /**
     * Ten-minute age limit, used only when the product capability asks for exactly this value.
     */
    private static final long ROOM_MAX_AGE_MS = 600_000L;
    private static final long TIMEOUT_MS = 30_000L;

    private final LocationManager manager;
    private final Handler handler;
    private final BiConsumer<Location, String> result;
    /**
     * Names of providers currently counted as live; when this set becomes empty, the result is
     * unavailable.
     */
    private final Set<String> active = new HashSet<>();
    private boolean finished;
    private final Runnable timeout = () -> finish(null, "LOCATION_TIMEOUT");

    ForegroundLocationFix(LocationManager manager, Handler handler,
                          BiConsumer<Location, String> result) {
        this.manager = manager;
        this.handler = handler;
        this.result = result;
    }

    /**
     * Compares as a double, so 600000 or 600000.0 selects ten minutes, while 599999, the string
     * "600000" or null fall back to one minute.
     */
    static long maximumAgeMillis(Object productCapability) {
        return productCapability instanceof Number
                && ((Number) productCapability).doubleValue() == ROOM_MAX_AGE_MS
                ? ROOM_MAX_AGE_MS
                : DEFAULT_MAX_AGE_MS;
    }

    /**
     * Picks the newest usable last-known location across enabled providers. Because && binds
     * tighter than ||, accuracy only breaks exact timestamp ties, and the smaller radius wins.
     * Returns null when no location qualifies.
     */
    static Location cachedLocation(LocationManager manager, long maximumAgeMillis) {
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            try {
                Location cached = manager.getLastKnownLocation(provider);
                if (!usable(cached, maximumAgeMillis)) continue;
                if (best == null
                        || cached.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos()
                        || cached.getElapsedRealtimeNanos() == best.getElapsedRealtimeNanos()
                        && cached.getAccuracy() < best.getAccuracy()) {
                    best = cached;
                }
            } catch (SecurityException | IllegalArgumentException ignored) {
                // Skip providers whose last location cannot be read.
            }
        }
        return best;
    }

    void start() {
        try {
            List<String> providers = manager.getProviders(true);
            for (String provider : providers) {
                // Only these three providers are requested, each every second with no distance
                // threshold; a provider that refuses is skipped without affecting the others.
                if (!provider.equals(LocationManager.NETWORK_PROVIDER)
                        && !provider.equals(LocationManager.GPS_PROVIDER)
                        && !provider.equals(LocationManager.FUSED_PROVIDER)) continue;
                try {
                    manager.requestLocationUpdates(provider, 1_000L, 0f, this, handler.getLooper());
                    active.add(provider);
                } catch (SecurityException | IllegalArgumentException ignored) {
                    // Try the next provider.
                }
            }
            // Before Android 12, when no fused provider exists, a coarse criteria request is added
            // and tracked under the fused name so later bookkeeping counts it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !providers.contains(LocationManager.FUSED_PROVIDER)) {
                try {
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                    manager.requestLocationUpdates(1_000L, 0f, criteria, this, handler.getLooper());
                    active.add(LocationManager.FUSED_PROVIDER);
                } catch (SecurityException | IllegalArgumentException ignored) {
                    // Falls through to the unavailable check below.
                }
            }
            // With nothing registered, the result is reported at once; otherwise the timeout
            // bounds the wait.
            if (active.isEmpty()) finish(null, "LOCATION_UNAVAILABLE");
            else handler.postDelayed(timeout, TIMEOUT_MS);
        } catch (SecurityException | IllegalArgumentException ignored) {
            finish(null, "LOCATION_UNAVAILABLE");
        }
    }

    private static boolean usable(Location location, long maximumAgeMillis) {
        // A fix needs a finite, non-negative accuracy, a latitude within ±90 and a longitude
        // within ±180. Its elapsed-realtime stamp must be positive, not in the future and no older
        // than the limit; for example, 60,000 ms allows 60,000,000,000 ns.
        if (location == null || !location.hasAccuracy()) return false;
        float accuracy = location.getAccuracy();
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        if (!Float.isFinite(accuracy) || accuracy < 0 || !Double.isFinite(latitude)
                || Math.abs(latitude) > 90 || !Double.isFinite(longitude) || Math.abs(longitude) > 180) {
            return false;
        }
        long atNs = location.getElapsedRealtimeNanos();
        long nowNs = SystemClock.elapsedRealtimeNanos();
        return atNs > 0 && atNs <= nowNs
                && nowNs - atNs <= TimeUnit.MILLISECONDS.toNanos(maximumAgeMillis);
    }

    static long measuredEpochMillis(Location location) {
        // Converts the fix's boot-relative stamp to wall-clock time by subtracting its age from
        // the current time; a fix 2,500 ms old gives currentTimeMillis() minus 2500.
        long ageNs = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
        return System.currentTimeMillis() - TimeUnit.NANOSECONDS.toMillis(ageNs);
    }

    @Override public void onLocationChanged(Location location) {
        // Live updates always use the one-minute limit, whatever age was chosen for the cache.
        if (!finished && usable(location, DEFAULT_MAX_AGE_MS)) finish(location, null);
    }

    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    /**
     * Adds the name even if it was never registered, so its later disable is also counted.
     */
    @Override public void onProviderEnabled(String provider) { if (!finished) active.add(provider); }
    @Override public void onProviderDisabled(String provider) {
        // Only losing the last active provider ends the wait; removing an unknown name does
        // nothing.
        if (active.remove(provider) && active.isEmpty()) finish(null, "LOCATION_UNAVAILABLE");
    }

    /**
     * Does nothing if a result was already reported.
     */
    void cancel() { finish(null, "LOCATION_UNAVAILABLE"); }

    private void finish(Location location, String failure) {
        // This guard makes every later path a no-op, so the result is accepted only once.
        if (finished) return;
        finished = true;
        handler.removeCallbacks(timeout);
        // Updates are removed whenever providers are still counted or no location was found.
        if (!active.isEmpty() || location == null) {
            try { manager.removeUpdates(this); }
            catch (SecurityException | IllegalArgumentException ignored) {}
        }
        active.clear();
        result.accept(location, failure);
    }
}
