/*
 * Drives the "SenhomeHost" plugin through a launched MainActivity under Robolectric and checks
 * what it answers and which platform effects follow. The effects checked are stored entry consent,
 * the location permission and coordinates, settings screens, clipboard, package identity and
 * update links, bar colours, media saves and encrypted storage. Each test sets up platform state
 * through Robolectric shadows first (permissions, location fixes, window focus, signing info,
 * media metadata). It then calls a method and reads the resolved or rejected answer through
 * AppHost. Calls that wait on the platform are sent with AppHost.send and collected later with
 * AppHost.answer, so the test can act in between.
 */
package com.pelverel.sengineaiapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.widget.CheckBox;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SenhomeHostPluginTest {
    /**
     * Robolectric's application; the shadows below change the state that the plugin then reads
     * from it.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Shared by the permission, settings and coordinates tests, which toggle location services and
     * providers on its shadow.
     */
    private final LocationManager locations = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
    private MainActivity page;

    @Before
    public void setUp() {
        // Consent is stored as given before launch; runtimeReportsTheStoredEntryConsent expects it
        // to come back as accepted and as allowing analysis.
        AppHost.prepare();
        AppHost.consent(true);
        page = AppHost.launch().get();
    }

    /**
     * Passing null as options sends a call with no arguments, as most tests here do.
     */
    private JSONObject call(String method, JSONObject options) throws Exception {
        return AppHost.call(page, "SenhomeHost", method, options);
    }

    /**
     * Takes alternating keys and values, e.g. ("key", "a", "value", "b") gives
     * {"key":"a","value":"b"}. An odd count throws ArrayIndexOutOfBoundsException and a non-String
     * key throws ClassCastException.
     */
    private static JSONObject options(Object... pairs) throws Exception {
        JSONObject options = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) options.put((String) pairs[i], pairs[i + 1]);
        return options;
    }

    /**
     * Builds a GPS fix that is ageMs old on both clocks, wall time and elapsed realtime, so an age
     * check against either clock gives the same answer. Longitude and the 20 m accuracy are fixed;
     * only the latitude tells fixes apart.
     */
    private static Location fix(double latitude, long ageMs) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(116.4);
        location.setAccuracy(20f);
        location.setTime(System.currentTimeMillis() - ageMs);
        // Elapsed realtime is kept in nanoseconds: a 300 000 ms age subtracts 300 000 ms and
        // multiplies the result by 1 000 000.
        location.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() - ageMs) * 1_000_000L);
        return location;
    }

    @Test
    public void runtimeReportsTheStoredEntryConsent() throws Exception {
        JSONObject runtime = AppHost.resolved(call("runtime", null));
        assertEquals("android-cn", runtime.getString("distribution"));
        JSONObject privacy = runtime.getJSONObject("entryPrivacy");
        assertTrue(privacy.getBoolean("accepted"));
        assertTrue(privacy.getBoolean("analysis"));
        assertFalse(privacy.getBoolean("pendingLogin"));
    }

    @Test
    public void aPendingLoginMethodCanBeDiscarded() throws Exception {
        // The launched page is closed and the privacy preferences are wiped, so the next launch
        // shows the entry sheet again instead of using the consent from setUp.
        page.finish();
        AppHost.context().getSharedPreferences("senclub.app-privacy.v1", Context.MODE_PRIVATE).edit().clear().commit();
        ActivityController<MainActivity> controller = MainActivityTest.sheet();
        MainActivityTest.find(controller.get().getWindow().getDecorView(), CheckBox.class, null).setChecked(true);
        MainActivityTest.text(controller.get(), "本机号码一键登录").performClick();
        // Lets the click's queued work run so that a login method has been recorded before it is
        // discarded.
        AppHost.idle();
        MainActivity chosen = controller.get();
        AppHost.resolved(AppHost.call(chosen, "SenhomeHost", "discardEntryLoginMethod", null));
        // After the discard, taking the method answers without a "method" key.
        assertFalse(AppHost.resolved(AppHost.call(chosen, "SenhomeHost", "takeEntryLoginMethod", null)).has("method"));
    }

    @Test
    public void locationPermissionIsReadAndRequested() throws Exception {
        // With nothing granted or denied yet, the state reads "prompt".
        assertEquals("prompt", AppHost.resolved(call("readLocationPermission", null)).getString("state"));
        // The request stays open: the first answer lets it run until the activity asks for the
        // permission, and the second collects the result after the simulated denial.
        String request = AppHost.send(page, "SenhomeHost", "requestLocationPermission", null);
        AppHost.answer(page, request, 20);
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        // Only coarse location is asked for.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, asked.requestedPermissions);
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("blocked", AppHost.resolved(AppHost.answer(page, request, 100)).getString("state"));
        // Blocked is answered without asking again.
        assertEquals("blocked", AppHost.resolved(call("requestLocationPermission", null)).getString("state"));

        // Granting the permission directly makes the read answer "granted" without a dialog.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("granted", AppHost.resolved(call("readLocationPermission", null)).getString("state"));
        shadowOf(locations).setLocationEnabled(false);
        // Turning location services off changes the answer to "services-disabled" even though the
        // permission is held.
        assertEquals("services-disabled", AppHost.resolved(call("requestLocationPermission", null)).getString("state"));
    }

    @Test
    public void settingsScreensOpen() throws Exception {
        // With location services on, the location settings call opens this app's details screen;
        // once services are off it opens the system location settings instead.
        AppHost.resolved(call("openLocationSettings", null));
        Intent details = shadowOf(page).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.pelverel.senclub", details.getDataString());
        shadowOf(locations).setLocationEnabled(false);
        AppHost.resolved(call("openLocationSettings", null));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(page).getNextStartedActivity().getAction());

        AppHost.resolved(call("openNotificationSettings", null));
        Intent notifications = shadowOf(page).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals("com.pelverel.senclub", notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void coordinatesComeFromTheCacheOrALiveFix() throws Exception {
        // Before the permission is granted, coordinates are rejected outright.
        assertEquals("LOCATION_DENIED", AppHost.rejected(call("locationCoordinates", null)));
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Moves the clock forward twenty minutes so that subtracting a fix's age from elapsed
        // realtime in fix stays positive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));

        // A ten-minute-old fix is only used when the page accepts that age.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(39.9, 300_000L));
        // The fix is 300 000 ms (five minutes) old, which is within the 600 000 ms maximum age
        // passed here, so the cached fix is returned with its 20 m accuracy.
        JSONObject cached = AppHost.resolved(call("locationCoordinates", options("maximumAgeMs", 600_000)));
        assertEquals(39.9, cached.getDouble("latitude"), 0);
        assertEquals(20.0, cached.getDouble("accuracy"), 0.001);

        // Without maximumAgeMs the five-minute-old fix is too old, so the call waits for a live
        // fix; simulateLocation delivers one at 31.2.
        String live = AppHost.send(page, "SenhomeHost", "locationCoordinates", null);
        AppHost.answer(page, live, 20);
        shadowOf(locations).simulateLocation(fix(31.2, 0));
        assertEquals(31.2, AppHost.resolved(AppHost.answer(page, live, 100)).getDouble("latitude"), 0);

        // Both fixes are now older than the default minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // No fix is simulated this time, and thirty seconds without one are enough for the call to
        // end as LOCATION_TIMEOUT.
        String timeout = AppHost.send(page, "SenhomeHost", "locationCoordinates", null);
        AppHost.answer(page, timeout, 20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("LOCATION_TIMEOUT", AppHost.rejected(AppHost.answer(page, timeout, 100)));

        shadowOf(locations).setLocationEnabled(false);
        assertEquals("LOCATION_SERVICES_DISABLED", AppHost.rejected(call("locationCoordinates", null)));
    }

    /**
     * Calls the window's focus change through the view root's shadow, as a real focus gain or loss
     * would.
     */
    private void focus(boolean focused) {
        ((ShadowViewRootImpl) Shadow.extract(page.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(focused);
    }

    @Test
    public void clipboardTextIsReadWhileTheWindowHasFocus() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) application.getSystemService(Context.CLIPBOARD_SERVICE);
        // "invite" is only the clip's label; the read returns the clip's text.
        clipboard.setPrimaryClip(ClipData.newPlainText("invite", "SEN-2048"));
        focus(true);
        assertEquals("SEN-2048", AppHost.resolved(call("readClipboardText", null)).getString("text"));
        focus(false);
        // The same clip is refused once the window has lost focus.
        assertEquals("CLIPBOARD_INACTIVE", AppHost.rejected(call("readClipboardText", null)));
    }

    @Test
    public void packageIdentityAndUpdateDestinations() throws Exception {
        // The certificate content is arbitrary; only its SHA-256 digest is compared.
        byte[] certificate = {0x30, 0x01, 0x02, 0x03};
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signing).setSignatures(new Signature[] {new Signature(certificate)});
        PackageInfo installed = shadowOf(application.getPackageManager())
            .getInternalMutablePackageInfo(application.getPackageName());
        // Writing into the package manager's own PackageInfo is what makes the plugin see this
        // signature.
        installed.signingInfo = signing;
        JSONObject identity = AppHost.resolved(call("packageIdentity", null));
        StringBuilder sha256 = new StringBuilder();
        // The expected digest is written as lower-case two-digit hex per byte, using Locale.ROOT
        // so the formatting does not depend on the default locale.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(certificate)) sha256.append(String.format(Locale.ROOT, "%02x", value));
        assertEquals(sha256.toString(), identity.getString("signingCertificateSha256"));
        assertEquals("4.9.18", identity.getString("version"));
        assertEquals(26110403, identity.getLong("buildNumber"));
        // The identity carries no "updateChannel" key in this build.
        assertFalse(identity.has("updateChannel"));

        assertEquals("PACKAGE_STORE_REJECTED", AppHost.rejected(call("openPackageStore",
            options("url", "https://play.google.com/store/apps/details?id=com.pelverel.senclub"))));

        String apk = "https://downloads.example/apps/senclub/android-cn/SenCLUB-latest.apk";
        // An accepted download URL is opened as an activity whose data is exactly that URI and
        // which carries the browsable category.
        AppHost.resolved(call("openPackageDownload", options("url", apk)));
        Intent download = shadowOf(page).getNextStartedActivity();
        assertEquals(Uri.parse(apk), download.getData());
        assertTrue(download.hasCategory(Intent.CATEGORY_BROWSABLE));
        // Each of these differs from the accepted URL in one way: the scheme, an explicit port, an
        // empty query, a percent-encoded path, user info, the host, or the distribution folder.
        // Every one is rejected, so only that exact form passes.
        for (String url : new String[] {"http://downloads.example/apps/senclub/android-cn/SenCLUB-latest.apk",
            "https://downloads.example:443/apps/senclub/android-cn/SenCLUB-latest.apk",
            "https://downloads.example/apps/senclub/android-cn/SenCLUB-latest.apk?",
            "https://downloads.example/apps/senclub/android-cn/SenCLUB%2Dlatest.apk",
            "https://user@downloads.example/apps/senclub/android-cn/SenCLUB-latest.apk",
            "https://downloads.example.evil/apps/senclub/android-cn/SenCLUB-latest.apk",
            "https://downloads.example/apps/senclub/android-global-direct/SenCLUB-latest.apk"}) {
            // The URL is the assertion message, so a failure names the address that slipped
            // through.
            assertEquals(url, "PACKAGE_DOWNLOAD_REJECTED", AppHost.rejected(call("openPackageDownload", options("url", url))));
        }
    }

    @Test
    public void appearanceColoursTheBarsAndTheWebView() throws Exception {
        AppHost.resolved(call("setAppearance", options("theme", "day", "color", "#336699")));
        // "#336699" becomes the opaque ARGB 0xff336699 for both bars and the WebView background.
        assertEquals(0xff336699, page.getWindow().getStatusBarColor());
        assertEquals(0xff336699, page.getWindow().getNavigationBarColor());
        assertEquals(0xff336699, shadowOf(page.getBridge().getWebView()).getBackgroundColor());
        AppHost.resolved(call("setAppearance", options("theme", "night", "color", "#fff")));
        // With the night theme the status bar takes 0xff0c0d10 rather than the colour that was
        // passed.
        assertEquals(0xff0c0d10, page.getWindow().getStatusBarColor());
    }

    @Test
    public void photosAndVideosArePublishedToTheMediaStore() throws Exception {
        // Installs a recording media store whose rows and files maps hold what the plugin inserted
        // and wrote.
        MediaStoreHost media = MediaStoreHost.install();
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 1, 2, 3};
        AppHost.resolved(call("savePhoto", options("fileName", "senhome-roam-a1.jpg",
            "dataUrl", "data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP))));
        Uri photo = media.rows.keySet().iterator().next();
        ContentValues row = media.rows.get(photo);
        assertEquals("Pictures/SenHOME", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        // The display name is the requested base name plus a hyphen and a 36-character
        // hex-and-hyphen suffix before the extension, so repeated saves get distinct names.
        assertTrue(row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("senhome-roam-a1-[0-9a-f-]{36}\\.jpg"));
        // The bytes written to the media file match the decoded data URL exactly.
        assertArrayEquals(jpeg, Files.readAllBytes(media.files.get(photo).toPath()));

        // These bytes do not match the declared image/jpeg type, so the save is refused.
        assertEquals("PHOTO_SAVE_FAILED", AppHost.rejected(call("savePhoto", options("fileName", "senhome-roam-a2.jpg",
            "dataUrl", "data:image/jpeg;base64," + Base64.encodeToString(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Base64.NO_WRAP)))));
        // The refused photo leaves no row behind, so only the first photo is counted.
        assertEquals(1, media.rows.size());

        byte[] mp4 = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
        Uri video = Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/3");
        // Metadata is registered ahead of time for the URI the video insert is expected to
        // receive, so the check for a video track and a duration passes for that row.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(application, video),
            MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(application, video),
            MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        AppHost.resolved(call("saveVideo", options("fileName", "senhome-roam-v1.mp4",
            "dataUrl", "data:video/mp4;base64," + Base64.encodeToString(mp4, Base64.NO_WRAP))));
        ContentValues movie = media.rows.get(video);
        assertEquals("Movies/SenCLUB", movie.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(0, (int) movie.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertArrayEquals(mp4, Files.readAllBytes(media.files.get(video).toPath()));

        // Without a video track and a duration nothing is published.
        assertEquals("VIDEO_SAVE_FAILED", AppHost.rejected(call("saveVideo", options("fileName", "senhome-roam-v2.mp4",
            "dataUrl", "data:video/mp4;base64," + Base64.encodeToString(mp4, Base64.NO_WRAP)))));
        // The second video's row gets no metadata, so it is refused and the count stays at the
        // photo plus the first video.
        assertEquals(2, media.rows.size());
        // A video/webm data URL is refused even though its bytes are the same as the accepted
        // video's.
        assertEquals("VIDEO_SAVE_FAILED", AppHost.rejected(call("saveVideo", options("fileName", "senhome-roam-v3.mp4",
            "dataUrl", "data:video/webm;base64," + Base64.encodeToString(mp4, Base64.NO_WRAP)))));
    }

    @Test
    public void secureStorageKeepsValuesEncrypted() throws Exception {
        AppHost.resolved(call("secureSet", options("key", "session.token", "value", "sen-secret-42")));
        // Entries are kept in the "senhome.secure" preferences under the key prefixed with "CN:".
        String stored = application.getSharedPreferences("senhome.secure", Context.MODE_PRIVATE).getString("CN:session.token", "");
        // The stored value must be present and must not contain the plain text, so a plain copy in
        // preferences fails this check.
        assertFalse(stored.isEmpty() || stored.contains("sen-secret-42"));
        assertEquals("sen-secret-42", AppHost.resolved(call("secureGet", options("key", "session.token"))).getString("value"));
        AppHost.resolved(call("secureRemove", options("key", "session.token")));
        // After removal, the read still resolves, with a JSON null value rather than an error.
        assertTrue(AppHost.resolved(call("secureGet", options("key", "session.token"))).isNull("value"));
        // A key containing a space is refused on both write and read, with a separate code for
        // each.
        assertEquals("SECURE_WRITE_FAILED", AppHost.rejected(call("secureSet", options("key", "bad key", "value", "x"))));
        assertEquals("SECURE_READ_FAILED", AppHost.rejected(call("secureGet", options("key", "bad key"))));
    }
}
