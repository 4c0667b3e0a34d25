/*
 * Robolectric tests for ForegroundLocationFix: maximumAgeMillis picks the allowed fix age from a
 * capability value, and cachedLocation chooses among the last known fixes of the enabled
 * providers. Each test puts hand-built fixes into the shadow LocationManager through fix(), which
 * dates them against the simulated clock, so age limits and tie-breaks can be checked exactly.
 */
package com.pelverel.sengineaiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ForegroundLocationFixTest {
    private final LocationManager manager = (LocationManager)
        RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);

    @Before
    public void setUp() {
        // Moves the simulated clock forward an hour so that subtracting fix ages of up to 20
        // seconds from elapsedRealtime still gives a positive timestamp.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        // Both providers start enabled; the last test turns GPS off to show that a disabled
        // provider's fix is ignored even when it is valid.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private static Location fix(String provider, long ageMs, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(30);
        location.setLongitude(120);
        location.setAccuracy(accuracy);
        // The age is in milliseconds but the timestamp is in nanoseconds. For example, a clock at
        // 3_600_000 ms and an age of 20_000 give 3_580_000 ms, stored as 3_580_000_000_000 ns. A
        // negative age dates the fix in the future.
        location.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() - ageMs) * 1_000_000L);
        return location;
    }

    @Test
    public void onlyTheRoomCapabilityWidensTheAge() {
        // Only the number 600_000, as an int or a double, widens the limit. Any other number, the
        // same value as a string, or null all fall back to 60_000.
        assertEquals(600_000L, ForegroundLocationFix.maximumAgeMillis(600_000));
        assertEquals(600_000L, ForegroundLocationFix.maximumAgeMillis(600_000.0));
        assertEquals(60_000L, ForegroundLocationFix.maximumAgeMillis(300_000));
        assertEquals(60_000L, ForegroundLocationFix.maximumAgeMillis("600000"));
        assertEquals(60_000L, ForegroundLocationFix.maximumAgeMillis(null));
    }

    @Test
    public void theNewestUsableFixWinsAndTiesGoToTheMoreAccurate() {
        Location older = fix(LocationManager.GPS_PROVIDER, 20_000, 5);
        Location newer = fix(LocationManager.NETWORK_PROVIDER, 10_000, 50);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, older);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, newer);
        // The 10-second-old network fix beats the 20-second-old GPS fix even though its accuracy
        // of 50 is worse, so age is compared first.
        assertSame(newer, ForegroundLocationFix.cachedLocation(manager, 60_000));
        Location sharper = fix(LocationManager.GPS_PROVIDER, 10_000, 5);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, sharper);
        // Both fixes are now 10 seconds old, so the tie goes to the smaller accuracy radius: 5
        // beats 50.
        assertSame(sharper, ForegroundLocationFix.cachedLocation(manager, 60_000));
        // With a 5_000 ms limit, both 10-second-old fixes are too old, so nothing is returned.
        assertNull(ForegroundLocationFix.cachedLocation(manager, 5_000));
    }

    @Test
    public void unusableFixesAreSkipped() {
        Location noAccuracy = fix(LocationManager.GPS_PROVIDER, 1_000, 5);
        noAccuracy.removeAccuracy();
        Location offTheMap = fix(LocationManager.GPS_PROVIDER, 1_000, 5);
        offTheMap.setLatitude(91);
        Location future = fix(LocationManager.GPS_PROVIDER, -1_000, 5);
        Location negative = fix(LocationManager.GPS_PROVIDER, 1_000, -1);
        // Each bad fix is tried as the only candidate: one with no accuracy, one with latitude 91
        // (outside ±90), one dated 1 second ahead, and one with negative accuracy.
        for (Location location : new Location[] {noAccuracy, offTheMap, future, negative}) {
            shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
            assertNull(ForegroundLocationFix.cachedLocation(manager, 60_000));
        }
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 1_000, 5));
        assertNull(ForegroundLocationFix.cachedLocation(manager, 60_000));
    }
}
