/*
 * Exposes a Capacitor plugin that lets the web layer query and request foreground location, read a
 * single coordinate fix, tint the system bars, read clipboard text, report the installed package's
 * signer and version, open store or download pages, save photos and videos to shared media, and
 * keep strings encrypted with a keystore key. Location state is only touched inside tasks posted
 * to a main-looper handler, so concurrent permission and coordinate requests are coalesced into
 * waiter lists that one callback drains. Photo and video saves each run at most one at a time,
 * guarded by an atomic flag that every exit path clears. Saves write into a pending or pre-created
 * media entry, verify the bytes, and publish only after that; any failure deletes the partial
 * entry.
 */
package com.pelverel.sengineaiapp;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Base64InputStream;
import android.view.View;
import android.view.Window;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Registers the plugin under the JavaScript name SenhomeHost; the two aliases let
 * getPermissionState and requestPermissionForAlias refer to legacy external storage writes and
 * coarse location by short names.
 */
@CapacitorPlugin(
    name = "SenhomeHost",
    permissions = {
        @Permission(
            alias = "photoWrite",
            strings = { Manifest.permission.WRITE_EXTERNAL_STORAGE }
        ),
        @Permission(
            alias = "foregroundLocation",
            strings = { Manifest.permission.ACCESS_COARSE_LOCATION }
        )
    }
)
public class SenhomeHostPlugin extends Plugin {
    // Exact data URL header a photo must carry; its length is also the offset where the Base64
    // body begins in writePhoto.
    private static final String JPEG_PREFIX = "data:image/jpeg;base64,";
    // Upper bound on decoded JPEG bytes, 12 MiB (12582912); validatePhoto turns it into a Base64
    // character limit and writePhoto enforces it while streaming.
    private static final int MAX_PHOTO_BYTES = 12 * 1024 * 1024;
    // Upper bound on decoded video bytes, 25 MiB (26214400), applied to the Base64 text, the
    // decoded stream and each stage of WebM re-muxing.
    private static final int MAX_VIDEO_BYTES = 25 * 1024 * 1024;
    // Main-looper handler on which every location task runs, so the waiter lists, coordinateFix
    // and locationForeground are read and written from one thread without locks.
    private final Handler locationHandler = new Handler(
        Looper.getMainLooper()
    );
    // Calls waiting for the outcome of one in-flight location permission prompt; only the first
    // entry triggers the system request, and the permission callback answers all of them.
    private final List<PluginCall> permissionWaiters = new ArrayList<>();
    // Calls waiting for the coordinate fix that is currently running; finishCoordinates answers
    // every entry with the same result and empties the list.
    private final List<PluginCall> coordinateWaiters = new ArrayList<>();
    // Non-null exactly while a live fix is running; locationCoordinates uses it to join an
    // existing fix instead of starting a second one.
    private ForegroundLocationFix coordinateFix;
    // Tracks whether the host activity is started; set false in handleOnStop so coordinate
    // requests made in the background are rejected.
    private boolean locationForeground = true;
    // Colour painted behind the web view and under both system bars; starts at the same dark value
    // setAppearance falls back to for the night theme.
    private int surfaceColor = Color.parseColor("#0c0d10");
    // When true the bar icons are drawn light, since applyAppearance passes the negation to the
    // light-appearance setters.
    private boolean darkSurface = true;
    // Single-flight flag for photo saves: set by compareAndSet in savePhoto and cleared on
    // validation failure, permission denial, or in writePhoto's finally block.
    private final AtomicBoolean photoSaveActive = new AtomicBoolean(false);
    // Same single-flight role for video saves, cleared by saveVideo, videoPermissionResult or
    // writeVideo's finally block.
    private final AtomicBoolean videoSaveActive = new AtomicBoolean(false);

    private boolean locationGranted(String permission) {
        return ContextCompat.checkSelfPermission(getContext(), permission) ==
            PackageManager.PERMISSION_GRANTED;
    }

    private LocationManager locationManager() {
        return (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    // A null location manager counts as enabled here; that case is instead caught by the null
    // check in locationCoordinates.
    private boolean locationServicesDisabled() {
        LocationManager locationManager = locationManager();
        return locationManager != null && !LocationManagerCompat.isLocationEnabled(locationManager);
    }

    // Classifies location access, checking in order: services off wins over everything, a coarse
    // or fine grant counts as granted, a pending rationale means the user declined but can still
    // be asked, and a DENIED alias state without rationale is reported as blocked; anything else
    // is prompt. Example: no rationale and alias state DENIED gives blocked.
    private String locationState() {
        if (locationServicesDisabled()) return "services-disabled";
        if (
            locationGranted(Manifest.permission.ACCESS_COARSE_LOCATION) ||
            locationGranted(Manifest.permission.ACCESS_FINE_LOCATION)
        ) return "granted";
        if (
            ActivityCompat.shouldShowRequestPermissionRationale(
                getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        ) return "denied";
        if (getPermissionState("foregroundLocation") == PermissionState.DENIED) return "blocked";
        return "prompt";
    }

    private void resolveLocationState(PluginCall call, String state) {
        JSObject result = new JSObject();
        result.put("state", state);
        call.resolve(result);
    }

    @PluginMethod
    public void readLocationPermission(PluginCall call) {
        // Posted to the location handler so the check runs on the same thread as the other
        // location work.
        locationHandler.post(() -> resolveLocationState(call, locationState()));
    }

    @PluginMethod
    public void requestLocationPermission(PluginCall call) {
        locationHandler.post(() -> {
            String state = locationState();
            // Only prompt and denied can still show a system dialog; granted, blocked and
            // services-disabled are answered immediately.
            if (!"prompt".equals(state) && !"denied".equals(state)) {
                resolveLocationState(call, state);
                return;
            }
            permissionWaiters.add(call);
            // A prompt is already showing for an earlier waiter, so this call just waits for that
            // result.
            if (permissionWaiters.size() > 1) return;
            requestPermissionForAlias("foregroundLocation", call, "locationPermissionResult");
        });
    }

    // Runs when the system dialog closes. The list can be empty if handleOnDestroy already drained
    // it, so the returned call is added to make sure it is still answered. The state is read once
    // and shared by every waiter.
    @PermissionCallback
    private void locationPermissionResult(PluginCall call) {
        String state = locationState();
        if (permissionWaiters.isEmpty()) permissionWaiters.add(call);
        for (PluginCall waiter : permissionWaiters) {
            resolveLocationState(waiter, state);
        }
        permissionWaiters.clear();
    }

    @PluginMethod
    public void openLocationSettings(PluginCall call) {
        locationHandler.post(() -> {
            // With device location off the user is sent to the system location switch; otherwise
            // to this app's details page, where its permissions can be changed.
            try {
                Intent intent = locationServicesDisabled()
                    ? new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    : new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getContext().getPackageName(), null)
                    );
                getActivity().startActivity(intent);
                call.resolve();
            } catch (RuntimeException error) {
                call.reject(
                    "Unable to open location settings",
                    "LOCATION_SETTINGS_UNAVAILABLE",
                    error
                );
            }
        });
    }

    @PluginMethod
    public void locationCoordinates(PluginCall call) {
        locationHandler.post(() -> {
            // Requests made while the activity is stopped are refused outright, before any
            // permission or service check.
            if (!locationForeground) {
                call.reject("Foreground location unavailable", "LOCATION_UNAVAILABLE");
                return;
            }
            String failure = coordinateAccessError();
            LocationManager locationManager = locationManager();
            if (failure != null || locationManager == null) {
                call.reject(
                    "Location fix unavailable",
                    failure != null ? failure : "LOCATION_UNAVAILABLE"
                );
                return;
            }
            // maximumAgeMs is read raw from the call data and turned into milliseconds by
            // ForegroundLocationFix; the result bounds how old a cached location may be.
            long maxAge = ForegroundLocationFix.maximumAgeMillis(call.getData().opt("maximumAgeMs"));
            // The cache is consulted when no fix is running, or when the caller tolerates more
            // than a minute of age even though one is; a caller accepting 30000 ms while a fix is
            // active skips the cache and joins that fix.
            if (coordinateFix == null || maxAge > ForegroundLocationFix.DEFAULT_MAX_AGE_MS) {
                try {
                    Location cached = ForegroundLocationFix.cachedLocation(locationManager, maxAge);
                    if (cached != null) {
                        // The access check is repeated so the reply reflects current permission
                        // and service state.
                        resolveCoordinates(call, cached, coordinateAccessError());
                        return;
                    }
                } catch (SecurityException | IllegalArgumentException ignored) {
                }
            }
            // Reached on a cache miss or a swallowed lookup failure; from here the call is
            // answered only by finishCoordinates.
            coordinateWaiters.add(call);
            // A fix is already running and will answer this call when it finishes.
            if (coordinateFix != null) return;
            // The fix gets the same handler and finishCoordinates as its completion target, which
            // clears coordinateFix before answering waiters.
            coordinateFix = new ForegroundLocationFix(
                locationManager,
                locationHandler,
                this::finishCoordinates
            );
            coordinateFix.start();
        });
    }

    // Returns the rejection code for current access, or null when services are on and coarse or
    // fine location is granted; services off takes priority.
    private String coordinateAccessError() {
        if (locationServicesDisabled()) return "LOCATION_SERVICES_DISABLED";
        if (
            !locationGranted(Manifest.permission.ACCESS_COARSE_LOCATION) &&
            !locationGranted(Manifest.permission.ACCESS_FINE_LOCATION)
        ) return "LOCATION_DENIED";
        return null;
    }

    // Completion path of a live fix. Clearing coordinateFix first lets the next request start a
    // fresh fix. A current access problem overrides the fix's own error, so a permission revoked
    // mid-fix is reported as LOCATION_DENIED even if a location arrived.
    private void finishCoordinates(Location location, String error) {
        coordinateFix = null;
        String safeError = coordinateAccessError();
        for (PluginCall waiter : coordinateWaiters) {
            resolveCoordinates(waiter, location, safeError != null ? safeError : error);
        }
        coordinateWaiters.clear();
    }

    private void resolveCoordinates(PluginCall call, Location location, String error) {
        // Any error code, or a missing location, becomes a rejection carrying that code.
        if (error != null || location == null) {
            call.reject("Location fix unavailable", error);
            return;
        }
        JSObject result = new JSObject();
        result.put("latitude", location.getLatitude());
        result.put("longitude", location.getLongitude());
        result.put("accuracy", location.getAccuracy());
        result.put("timestamp", ForegroundLocationFix.measuredEpochMillis(location));
        call.resolve(result);
    }

    @Override
    protected void handleOnStart() {
        super.handleOnStart();
        // The flag is set through the location handler to keep all location state on one thread.
        locationHandler.post(() -> locationForeground = true);
    }

    @Override
    protected void handleOnStop() {
        super.handleOnStop();
        // Marks the app as backgrounded and cancels the running fix, if any, so no live location
        // is sought while the activity is stopped.
        locationHandler.post(() -> {
            locationForeground = false;
            ForegroundLocationFix fix = coordinateFix;
            if (fix != null) fix.cancel();
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Pending permission callers are answered with unknown because their prompt's result is
        // not awaited after destruction; any running fix is cancelled too.
        locationHandler.post(() -> {
            ForegroundLocationFix fix = coordinateFix;
            if (fix != null) fix.cancel();
            for (PluginCall waiter : permissionWaiters) {
                resolveLocationState(waiter, "unknown");
            }
            permissionWaiters.clear();
        });
        super.handleOnDestroy();
    }

    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        // Opens this app's notification settings page on the UI thread; any launch failure rejects
        // without a code.
        getActivity().runOnUiThread(
            () -> {
                try {
                    Intent intent = new Intent(
                        Settings.ACTION_APP_NOTIFICATION_SETTINGS
                    );
                    intent.putExtra(
                        Settings.EXTRA_APP_PACKAGE,
                        getContext().getPackageName()
                    );
                    getActivity().startActivity(intent);
                    call.resolve();
                } catch (Exception e) {
                    call.reject("Unable to open notification settings");
                }
            }
        );
    }

    // Paints the decor view, the web view and both system bars with surfaceColor and picks icon
    // contrast from darkSurface. It touches views and the window, so it must run on the UI thread.
    private void applyAppearance() {
        Window window = getActivity().getWindow();
        View root = window.getDecorView();
        root.setBackgroundColor(surfaceColor);
        getBridge().getWebView().setBackgroundColor(surfaceColor);
        window.setStatusBarColor(surfaceColor);
        window.setNavigationBarColor(surfaceColor);
        // From Android 10 the system may add a scrim to keep bars legible; turning enforcement off
        // lets the bars show the exact colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
            window.setStatusBarContrastEnforced(false);
        }
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
            window,
            root
        );
        controller.setAppearanceLightStatusBars(!darkSurface);
        controller.setAppearanceLightNavigationBars(!darkSurface);
    }

    @Override
    protected void handleOnResume() {
        // Reapplies the stored colours after resume; posting to the decor view queues the work on
        // the UI thread.
        getActivity().getWindow().getDecorView().post(this::applyAppearance);
    }

    @Override
    protected void handleOnConfigurationChanged(Configuration newConfig) {
        // Reapplies the same stored colours, so the app's chosen appearance, not the new
        // configuration, decides the bars.
        getActivity().getWindow().getDecorView().post(this::applyAppearance);
    }

    @PluginMethod
    public void runtime(PluginCall call) {
        JSObject result = new JSObject();
        result.put("distribution", BuildConfig.SENHOME_DISTRIBUTION);
        result.put("region", BuildConfig.SENHOME_REGION);
        result.put("channel", BuildConfig.SENHOME_CHANNEL);
        result.put("storeChannel", BuildConfig.SENCLUB_CN_STORE_CHANNEL);
        result.put("videoSave", true);
        result.put("clipboardRead", true);
        result.put("locationPermission", true);
        JSObject entryPrivacy = NativePrivacyGate.receipt(getContext(), BuildConfig.SENHOME_REGION);
        if (entryPrivacy != null) result.put("entryPrivacy", entryPrivacy);
        call.resolve(result);
    }

    @PluginMethod
    public void discardEntryLoginMethod(PluginCall call) {
        // Drops any login method NativePrivacyGate is holding without returning it.
        NativePrivacyGate.clearPendingLogin();
        call.resolve();
    }
    @PluginMethod
    public void takeEntryLoginMethod(PluginCall call) {
        JSObject result = new JSObject();
        // claimLogin may return null, in which case the result is an empty object with no method
        // key.
        String method = NativePrivacyGate.claimLogin();
        if (method != null) result.put("method", method);
        call.resolve(result);
    }

    @PluginMethod
    public void readClipboardText(PluginCall call) {
        // Runs on the UI thread, where window focus is checked; since Android 10 the platform only
        // lets the focused app read the clipboard, so an unfocused or finishing activity is
        // rejected up front.
        getActivity().runOnUiThread(() -> {
            if (
                getActivity().isFinishing() ||
                getActivity().isDestroyed() ||
                !getActivity().hasWindowFocus()
            ) {
                call.reject("Clipboard requires the foreground app", "CLIPBOARD_INACTIVE");
                return;
            }
            try {
                ClipboardManager manager = (ClipboardManager)
                    getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = manager == null ? null : manager.getPrimaryClip();
                CharSequence value = null;
                // Only a clip with exactly one item is read; multi-item clips yield empty text.
                if (clip != null && clip.getItemCount() == 1) {
                    value = clip.getItemAt(0).getText();
                }
                JSObject result = new JSObject();
                // Non-text items, missing clips and text longer than 16384 characters all resolve
                // as an empty string rather than an error.
                result.put("text", value != null && value.length() <= 16384 ? value.toString() : "");
                call.resolve(result);
            } catch (Exception error) {
                call.reject("Clipboard unavailable", "CLIPBOARD_UNAVAILABLE");
            }
        });
    }

    // Builds the identity object: package name, version name, version code and the lowercase hex
    // SHA-256 of the sole signing certificate.
    private JSObject installedPackageIdentity() throws Exception {
        PackageManager pm = getContext().getPackageManager();
        String pkg = getContext().getPackageName();
        // API 28 and newer expose certificates through signingInfo and older releases through the
        // signatures array, so the flag requested here and the field read below must agree.
        PackageInfo info = pm.getPackageInfo(
            pkg,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES
        );
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? info.signingInfo.getApkContentsSigners()
            : info.signatures;
        // Zero or several current signers are refused instead of picking one, so the digest always
        // describes a single certificate.
        if (signatures == null || signatures.length != 1) {
            throw new IllegalStateException("Ambiguous package signer");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
        StringBuilder sha256 = new StringBuilder();
        // Each byte is masked to 0..255 and printed as two hex digits, e.g. byte -1 becomes ff,
        // giving 64 characters for the 32-byte digest.
        for (byte value : digest) {
            sha256.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        JSObject result = new JSObject();
        result.put("distribution", BuildConfig.SENHOME_DISTRIBUTION);
        result.put("platform", "android");
        result.put("applicationId", pkg);
        result.put("version", info.versionName);
        result.put(
            "buildNumber",
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode()
                : info.versionCode
        );
        result.put("signingCertificateSha256", sha256.toString());
        // The updateChannel key is added only when this branch's package and distribution checks
        // pass; the channel comes from GlobalAndroidUpdateChannel.select given the signer digest
        // and the installer package.
        if ("com.pelverel.senclub".equals(pkg) &&
            ("android-global".equals(BuildConfig.SENHOME_DISTRIBUTION) ||
                "android-global-direct".equals(BuildConfig.SENHOME_DISTRIBUTION))) {
            boolean sourceKnown = true;
            String installer = null;
            try {
                // API 30 reads the installer from InstallSourceInfo; older releases use the
                // per-package installer lookup.
                installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? pm.getInstallSourceInfo(pkg).getInstallingPackageName()
                    : pm.getInstallerPackageName(pkg);
            } catch (
                PackageManager.NameNotFoundException
                | SecurityException
                | IllegalArgumentException ignored
            ) {
                // A failed lookup leaves installer null and tells select the source is unknown,
                // distinguishing it from an install that has no recorded installer.
                sourceKnown = false;
            }
            result.put(
                "updateChannel",
                GlobalAndroidUpdateChannel.select(
                    sha256.toString(),
                    installer,
                    sourceKnown,
                    BuildConfig.SENHOME_GLOBAL_PLAY_SIGNER,
                    BuildConfig.SENHOME_GLOBAL_DIRECT_SIGNER
                )
            );
        }
        return result;
    }

    @PluginMethod
    public void packageIdentity(PluginCall call) {
        // Builds whose distribution and store checks match reject here, before any package data is
        // read.
        if (
            "android-cn".equals(BuildConfig.SENHOME_DISTRIBUTION) &&
                ("xiaomi".equals(BuildConfig.SENCLUB_CN_STORE_CHANNEL) ||
                "vivo".equals(BuildConfig.SENCLUB_CN_STORE_CHANNEL))
        ) {
            call.reject("Updates are managed by the application store", "PACKAGE_UPDATES_DISABLED");
            return;
        }
        try {
            // Any failure reading the package or its signer, including an ambiguous signer,
            // becomes PACKAGE_IDENTITY_UNAVAILABLE.
            call.resolve(installedPackageIdentity());
        } catch (Exception error) {
            call.reject("Package identity unavailable", "PACKAGE_IDENTITY_UNAVAILABLE");
        }
    }

    @PluginMethod
    public void openPackageStore(PluginCall call) {
        // Only this Play listing URL for the running package is accepted; the caller's url must
        // match it character for character.
        String canonical = "https://play.google.com/store/apps/details?id=" +
            getContext().getPackageName();
        try {
            // The destination opens only when the caller's url is the canonical one and the
            // installed identity reports the play update channel; any mismatch or identity failure
            // rejects.
            if (
                !canonical.equals(call.getString("url")) ||
                    !"play".equals(installedPackageIdentity().optString("updateChannel"))
            ) {
                throw new IllegalArgumentException();
            }
        } catch (Exception error) {
            call.reject("Invalid Play Store destination", "PACKAGE_STORE_REJECTED");
            return;
        }
        getActivity().runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(canonical));
                // Targets the Play Store app first; if it is not installed the same intent is
                // retried with no package so any handler, such as a browser, can open the link.
                intent.setPackage("com.android.vending");
                try {
                    getActivity().startActivity(intent);
                } catch (ActivityNotFoundException notInstalled) {
                    intent.setPackage(null);
                    getActivity().startActivity(intent);
                }
                call.resolve();
            } catch (Exception error) {
                call.reject("Play Store unavailable", "PACKAGE_STORE_UNAVAILABLE");
            }
        });
    }

    @PluginMethod
    public void openPackageDownload(PluginCall call) {
        if (
            "android-cn".equals(BuildConfig.SENHOME_DISTRIBUTION) &&
                ("xiaomi".equals(BuildConfig.SENCLUB_CN_STORE_CHANNEL) ||
                "vivo".equals(BuildConfig.SENCLUB_CN_STORE_CHANNEL))
        ) {
            call.reject("Updates are managed by the application store", "PACKAGE_UPDATES_DISABLED");
            return;
        }
        try {
            // The url must be present, at most 2048 characters and free of backslashes before it
            // is parsed at all.
            final String value = call.getString("url");
            if (
                value == null || value.length() > 2048 || value.contains("\\")
            ) throw new IllegalArgumentException();
            // A syntax error throws URISyntaxException, which the outer catch turns into
            // PACKAGE_DOWNLOAD_REJECTED.
            URI uri = new URI(value);
            // The accepted path depends on distribution and update channel; when expectedPath ends
            // up null every url is rejected below.
            String expectedPath = "android-cn".equals(BuildConfig.SENHOME_DISTRIBUTION)
                ? "/apps/senclub/android-cn/SenCLUB-latest.apk"
                : "direct".equals(installedPackageIdentity().optString("updateChannel"))
                    ? "/apps/senclub/android-global-direct/SenCLUB-latest.apk"
                    : null;
            // Every component must match exactly: https scheme, the fixed host, no explicit port,
            // no user info, no fragment and no query. A bare trailing ? gives an empty, non-null
            // query and is rejected, and adding :443 fails because getPort then returns 443 rather
            // than -1. The raw path is compared, so percent-encoded variants do not match.
            if (
                !"https".equals(uri.getScheme()) ||
                    !"downloads.example"
                        .equals(uri.getHost()) ||
                    uri.getPort() != -1 ||
                    uri.getUserInfo() != null ||
                    uri.getFragment() != null ||
                    uri.getQuery() != null ||
                    expectedPath == null ||
                    !expectedPath.equals(uri.getRawPath())
            ) throw new IllegalArgumentException();
            getActivity().runOnUiThread(() -> {
                try {
                    // The original string is opened, which the checks above limit to scheme, host
                    // and path; CATEGORY_BROWSABLE restricts the launch to activities that accept
                    // links from a browser.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    getActivity().startActivity(intent);
                    call.resolve();
                } catch (Exception error) {
                    call.reject("Download could not be opened", "PACKAGE_DOWNLOAD_UNAVAILABLE");
                }
            });
        } catch (Exception error) {
            call.reject("Untrusted package download", "PACKAGE_DOWNLOAD_REJECTED");
        }
    }
    @PluginMethod
    public void setAppearance(PluginCall call) {
        // Only the exact theme string night selects dark; anything else, including null, is light.
        boolean dark = "night".equals(call.getString("theme"));
        String value = call.getString("color");
        // A colour must be # followed by six hex digits; shorthand like #fff or an alpha form like
        // #80ffffff falls back to the theme's default.
        if (value == null || !value.matches("#[0-9a-fA-F]{6}")) {
            value = dark ? "#0c0d10" : "#f2f2eb";
        }
        final int color = Color.parseColor(value);
        // The fields are written on the UI thread, where applyAppearance later reads them on
        // resume and configuration changes.
        getActivity().runOnUiThread(() -> {
            surfaceColor = color;
            darkSurface = dark;
            applyAppearance();
            call.resolve();
        });
    }

    // Throws unless fileName is senhome-roam- plus 1 to 80 letters, digits, _ or -, then .jpg, and
    // dataUrl is a non-empty JPEG data URL. The length cap is MAX_PHOTO_BYTES * 4 / 3 = 16777216
    // Base64 characters after the header; decoded size is checked again while streaming.
    private void validatePhoto(PluginCall call) {
        String name = call.getString("fileName");
        String data = call.getString("dataUrl");
        if (
            name == null ||
            !name.matches("senhome-roam-[A-Za-z0-9_-]{1,80}\\.jpg") ||
            data == null ||
            !data.startsWith(JPEG_PREFIX) ||
            data.length() <= JPEG_PREFIX.length() ||
            data.length() > JPEG_PREFIX.length() + (MAX_PHOTO_BYTES * 4 / 3)
        ) throw new IllegalArgumentException("Invalid photo");
    }

    @PluginMethod
    public void savePhoto(PluginCall call) {
        // compareAndSet lets exactly one photo save proceed; a second call while one runs is
        // rejected with PHOTO_SAVE_BUSY rather than queued.
        if (!photoSaveActive.compareAndSet(false, true)) {
            call.reject("A photo save is already running", "PHOTO_SAVE_BUSY");
            return;
        }
        try {
            // Validated here to fail before any permission prompt; writePhoto validates again
            // because it reads the call afresh after the permission round trip.
            validatePhoto(call);
            // Only releases before Android 10 need WRITE_EXTERNAL_STORAGE, since they write a real
            // file into public Pictures; newer releases insert through MediaStore without it.
            if (
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                getPermissionState("photoWrite") != PermissionState.GRANTED
            ) {
                requestPermissionForAlias("photoWrite", call, "photoPermissionResult");
            } else {
                // execute hands the write to the plugin's background executor, keeping decoding
                // and disk I/O off the calling thread.
                execute(() -> writePhoto(call));
            }
        } catch (Exception error) {
            // The flag must be cleared here because no write will run to clear it.
            photoSaveActive.set(false);
            call.reject("Invalid photo or unavailable permission request", "PHOTO_SAVE_FAILED");
        }
    }

    @PermissionCallback
    private void photoPermissionResult(PluginCall call) {
        // Denial releases the busy flag and rejects; a grant continues into the same write path as
        // the no-prompt case.
        if (getPermissionState("photoWrite") != PermissionState.GRANTED) {
            photoSaveActive.set(false);
            call.reject("Photo write permission was not granted", "PHOTO_PERMISSION_DENIED");
            return;
        }
        execute(() -> writePhoto(call));
    }

    // Creates the media entry, streams the decoded JPEG into it, then publishes it; on any failure
    // the entry and any legacy file are deleted, and the busy flag is always cleared in finally.
    private void writePhoto(PluginCall call) {
        ContentResolver resolver = getContext().getContentResolver();
        Uri item = null;
        File legacyFile = null;
        try {
            validatePhoto(call);
            // A random UUID goes before the extension, e.g. senhome-roam-a1.jpg becomes
            // senhome-roam-a1-<uuid>.jpg; the validated name body contains no dots, so the only
            // .jpg replaced is the suffix.
            String name = call
                .getString("fileName")
                .replace(".jpg", "-" + UUID.randomUUID() + ".jpg");
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // On Android 10+ the entry goes into an app subfolder of Pictures with IS_PENDING 1,
            // which hides it from other apps until the bytes are complete.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/SenHOME"
                );
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
            } else {
                // Before Android 10 an empty file is created exclusively in the public Pictures
                // subfolder and its path registered as DATA; createNewFile fails if that name
                // already exists.
                File directory = new File(
                    Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES
                    ),
                    "SenHOME"
                );
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Photo directory unavailable");
                }
                legacyFile = new File(directory, name);
                if (!legacyFile.createNewFile()) throw new IOException("Photo already exists");
                values.put(MediaStore.Images.Media.DATA, legacyFile.getAbsolutePath());
            }
            item = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // A null insert means the provider refused the row, so only the legacy file needs
            // removing.
            if (item == null) throw new IOException("Photo insertion failed");
            String base64 = call.getString("dataUrl").substring(JPEG_PREFIX.length());
            try (
                InputStream input = new Base64InputStream(
                    new ByteArrayInputStream(base64.getBytes(StandardCharsets.US_ASCII)),
                    Base64.DEFAULT
                );
                OutputStream output = resolver.openOutputStream(item, "w")
            ) {
                if (output == null) throw new IOException("Photo output unavailable");
                // The first three decoded bytes must be FF D8 FF, the JPEG start-of-image marker
                // plus the next marker prefix, so non-JPEG payloads are refused before anything is
                // written.
                int first = input.read(), second = input.read(), third = input.read();
                if (first != 0xff || second != 0xd8 || third != 0xff) {
                    throw new IOException("Invalid JPEG");
                }
                // total already counts the three header bytes, so the cap covers the whole file:
                // the read that pushes it past 12582912 throws before that chunk is written.
                int total = 3;
                output.write(new byte[] { (byte) first, (byte) second, (byte) third });
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    total += count;
                    if (total > MAX_PHOTO_BYTES) throw new IOException("Photo too large");
                    output.write(buffer, 0, count);
                }
                output.flush();
            }
            // Clearing IS_PENDING publishes the entry; any row count other than 1 is treated as
            // failure and triggers cleanup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues ready = new ContentValues();
                ready.put(MediaStore.Images.Media.IS_PENDING, 0);
                if (resolver.update(item, ready, null, null) != 1) {
                    throw new IOException("Photo publication failed");
                }
            } else {
                // Older releases instead index the finished file through the media scanner and
                // wait for it.
                scanLegacyMedia(legacyFile, "image/jpeg");
            }
            JSObject result = new JSObject();
            result.put("saved", true);
            call.resolve(result);
        } catch (Exception error) {
            // Both the provider row and the on-disk file are removed, each deletion's own failure
            // ignored so the rejection still goes out.
            if (item != null) {
                try {
                    resolver.delete(item, null, null);
                } catch (Exception ignored) {
                }
            }
            if (legacyFile != null) {
                try {
                    legacyFile.delete();
                } catch (Exception ignored) {
                }
            }
            call.reject("Photo could not be saved", "PHOTO_SAVE_FAILED");
        } finally {
            photoSaveActive.set(false);
        }
    }

    // Asks the media scanner to index a finished legacy file and blocks up to 15 seconds, failing
    // on timeout or a null uri. A shared guard and abandoned flag let a scan finishing after the
    // caller gave up delete its own entry and the file, so a timed-out save leaves nothing behind.
    private void scanLegacyMedia(File file, String mimeType) throws Exception {
        // A missing or empty file is refused before scanning, so only written media is indexed.
        if (file == null || !file.isFile() || file.length() <= 0) {
            throw new IOException("Legacy media file unavailable");
        }
        CountDownLatch complete = new CountDownLatch(1);
        Object guard = new Object();
        Uri[] media = new Uri[1];
        boolean[] abandoned = new boolean[1];
        // Single-element arrays let the anonymous client reach values assigned after its creation,
        // including the connection itself, which exists only once the constructor returns.
        MediaScannerConnection[] client = new MediaScannerConnection[1];
        MediaScannerConnection connection = new MediaScannerConnection(
            getContext(),
            new MediaScannerConnection.MediaScannerConnectionClient() {
                @Override
                public void onMediaScannerConnected() {
                    // Scanning is skipped if the caller already timed out before the connection
                    // came up.
                    synchronized (guard) {
                        if (!abandoned[0]) {
                            client[0].scanFile(file.getAbsolutePath(), mimeType);
                        }
                    }
                }

                @Override
                public void onScanCompleted(String path, Uri uri) {
                    // Under the guard, the result is either handed to the waiting caller or, once
                    // abandoned, undone by deleting the indexed row and the file.
                    synchronized (guard) {
                        if (abandoned[0]) {
                            if (uri != null) {
                                try {
                                    getContext().getContentResolver().delete(uri, null, null);
                                } catch (Exception ignored) {
                                }
                            }
                            file.delete();
                        } else {
                            media[0] = uri;
                            complete.countDown();
                        }
                    }
                }
            }
        );
        client[0] = connection;
        boolean scanned = false;
        try {
            connection.connect();
            // await returns false on timeout; a completed scan with a null uri also fails, but
            // then abandoned stays false.
            scanned = complete.await(15, TimeUnit.SECONDS);
            if (!scanned || media[0] == null) throw new IOException("Legacy media scan failed");
        } catch (InterruptedException error) {
            // The interrupt flag is restored before rethrowing so callers further up still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw error;
        } finally {
            synchronized (guard) {
                // Setting abandoned under the guard closes the race with onScanCompleted: a result
                // that arrived after the timeout but before this block left media set and is
                // deleted here, and one arriving later sees abandoned and deletes itself.
                abandoned[0] = !scanned;
                if (!scanned && media[0] != null) {
                    try {
                        getContext().getContentResolver().delete(media[0], null, null);
                    } catch (Exception ignored) {
                    }
                }
            }
            connection.disconnect();
        }
    }

    // Accepts only senhome-roam- names ending in .mp4 or .webm, derives the MIME type from the
    // extension and requires the data URL header to carry that same type, so a .mp4 name with a
    // webm payload is refused. Returns the MIME type.
    private String validateVideo(PluginCall call) {
        String name = call.getString("fileName");
        String data = call.getString("dataUrl");
        if (
            name == null ||
            !name.matches("senhome-roam-[A-Za-z0-9_-]{1,80}\\.(mp4|webm)") ||
            data == null
        ) throw new IllegalArgumentException("Invalid video");
        String mimeType = name.endsWith(".mp4") ? "video/mp4" : "video/webm";
        // For a .webm name the header is data:video/webm;base64, and the body may hold at most
        // ((26214400 + 2) / 3) * 4 = 34952536 characters.
        String prefix = "data:" + mimeType + ";base64,";
        // Base64 length of the largest allowed video.
        if (
            !data.startsWith(prefix) ||
            data.length() <= prefix.length() ||
            data.length() > prefix.length() + ((MAX_VIDEO_BYTES + 2) / 3) * 4
        ) throw new IllegalArgumentException("Invalid video data");
        return mimeType;
    }

    @PluginMethod
    public void saveVideo(PluginCall call) {
        // Mirrors savePhoto: one video save at a time, with the busy flag released on every
        // failure before the background write takes over.
        if (!videoSaveActive.compareAndSet(false, true)) {
            call.reject("A video save is already running", "VIDEO_SAVE_BUSY");
            return;
        }
        try {
            validateVideo(call);
            if (
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                getPermissionState("photoWrite") != PermissionState.GRANTED
            ) {
                requestPermissionForAlias("photoWrite", call, "videoPermissionResult");
            } else {
                execute(() -> writeVideo(call));
            }
        } catch (Exception error) {
            videoSaveActive.set(false);
            call.reject("Invalid video or unavailable permission request", "VIDEO_SAVE_FAILED");
        }
    }

    @PermissionCallback
    private void videoPermissionResult(PluginCall call) {
        // Uses the same permission alias as photos, since both write to public external storage
        // before Android 10.
        if (getPermissionState("photoWrite") != PermissionState.GRANTED) {
            videoSaveActive.set(false);
            call.reject("Video write permission was not granted", "VIDEO_PERMISSION_DENIED");
            return;
        }
        execute(() -> writeVideo(call));
    }

    // Re-muxes the WebM already written to the media entry: every track is copied sample by sample
    // through MediaExtractor into a MediaMuxer writing a temp file in the cache directory, and the
    // result then overwrites the entry. Track count, per-sample size, total size and sample count
    // are all bounded, so oversized or malformed input fails instead of growing buffers without
    // limit.
    private void finalizeWebm(Uri item) throws Exception {
        File input = File.createTempFile(
            "senhome-video-",
            ".webm",
            getContext().getCacheDir()
        );
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        boolean started = false;
        try {
            // Reads from the content uri, so the input is exactly the bytes writeVideo just
            // stored.
            extractor.setDataSource(getContext(), item, null);
            muxer = new MediaMuxer(input.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM);
            int tracks = extractor.getTrackCount();
            // One to eight tracks are allowed; mapped translates each extractor track index to the
            // muxer's index.
            if (tracks < 1 || tracks > 8) throw new IOException("Invalid WebM tracks");
            int[] mapped = new int[tracks];
            int maxSample = 1024 * 1024;
            boolean video = false;
            for (int i = 0; i < tracks; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Only audio and video tracks are carried over; any other track type, or a track
                // without a MIME type, fails the whole save.
                if (
                    mime == null ||
                    (!mime.startsWith("video/") && !mime.startsWith("audio/"))
                ) throw new IOException("Unsupported WebM track");
                video |= mime.startsWith("video/");
                // The read buffer starts at 1 MiB and grows to the largest declared max input
                // size, never past MAX_VIDEO_BYTES; e.g. a track declaring 2097152 yields a 2 MiB
                // buffer.
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    maxSample = Math.max(
                        maxSample,
                        format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
                    );
                }
                if (maxSample > MAX_VIDEO_BYTES) {
                    throw new IOException("WebM sample too large");
                }
                mapped[i] = muxer.addTrack(format);
                // Every track is selected so the extractor returns samples from all of them in one
                // loop.
                extractor.selectTrack(i);
            }
            // At least one video track is required; audio-only files are refused.
            if (!video) throw new IOException("No video track");
            ByteBuffer buffer = ByteBuffer.allocateDirect(maxSample);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // All tracks must be added before start; started records whether the finally block
            // still has to stop the muxer.
            muxer.start();
            started = true;
            int samples = 0;
            long total = 0;
            while (extractor.getSampleTrackIndex() >= 0) {
                // From Android 9 the declared sample size is known before reading, so oversized
                // samples are refused and the buffer is enlarged instead of letting readSampleData
                // overflow it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    long declared = extractor.getSampleSize();
                    if (declared > MAX_VIDEO_BYTES) {
                        throw new IOException("WebM sample too large");
                    }
                    if (declared > buffer.capacity()) {
                        buffer = ByteBuffer.allocateDirect((int) declared);
                    }
                }
                buffer.clear();
                int size = extractor.readSampleData(buffer, 0);
                // A negative size means no more data despite a valid track index, and ends the
                // loop.
                if (size < 0) break;
                total += size;
                if (total > MAX_VIDEO_BYTES) {
                    throw new IOException("WebM samples too large");
                }
                long time = extractor.getSampleTime();
                // Negative timestamps, empty samples and more than 120000 samples are rejected;
                // the sample counter is incremented only inside this check.
                if (time < 0 || size == 0 || ++samples > 120000) {
                    throw new IOException("Invalid WebM sample");
                }
                // Only the sync flag is carried across, mapped to the key-frame flag the muxer
                // expects.
                info.set(
                    0,
                    size,
                    time,
                    (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                        ? MediaCodec.BUFFER_FLAG_KEY_FRAME
                        : 0
                );
                muxer.writeSampleData(mapped[extractor.getSampleTrackIndex()], buffer, info);
                extractor.advance();
            }
            if (samples == 0) throw new IOException("Empty WebM");
            // The muxer is stopped and released here so the temp file is complete before it is
            // measured and copied; nulling muxer and clearing started stop the finally block from
            // doing it twice.
            muxer.stop();
            started = false;
            muxer.release();
            muxer = null;
            // The re-muxed file must be non-empty and within the video cap.
            if (input.length() <= 0 || input.length() > MAX_VIDEO_BYTES) {
                throw new IOException("Invalid finalized WebM");
            }
            // Mode wt truncates the entry before copying, so no bytes of the original upload
            // remain past the end of the re-muxed content.
            try (
                InputStream finalized = new FileInputStream(input);
                OutputStream output = getContext().getContentResolver().openOutputStream(item, "wt")
            ) {
                if (output == null) throw new IOException("Video output unavailable");
                byte[] chunk = new byte[8192];
                int count;
                while ((count = finalized.read(chunk)) != -1) {
                    output.write(chunk, 0, count);
                }
                output.flush();
            }
        } finally {
            // Each release is best-effort so one failure does not skip the rest, and the temp file
            // is removed whether or not finalization succeeded.
            try {
                extractor.release();
            } catch (Exception ignored) {
            }
            if (muxer != null) {
                if (started) {
                    try {
                        muxer.stop();
                    } catch (Exception ignored) {
                    }
                }
                try {
                    muxer.release();
                } catch (Exception ignored) {
                }
            }
            input.delete();
        }
    }

    // Follows the same insert, stream, publish and cleanup sequence as writePhoto, but under
    // Movies, with no magic-byte check, a WebM re-mux step and a metadata probe before publishing.
    private void writeVideo(PluginCall call) {
        ContentResolver resolver = getContext().getContentResolver();
        Uri item = null;
        File legacyFile = null;
        try {
            String mimeType = validateVideo(call);
            String name = call.getString("fileName");
            String extension = mimeType.equals("video/mp4") ? ".mp4" : ".webm";
            // The UUID goes before the validated extension, e.g. senhome-roam-x.webm becomes
            // senhome-roam-x-<uuid>.webm.
            name = name.replace(extension, "-" + UUID.randomUUID() + extension);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(
                    MediaStore.Video.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_MOVIES + "/SenCLUB"
                );
                values.put(MediaStore.Video.Media.IS_PENDING, 1);
            } else {
                File directory = new File(
                    Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MOVIES
                    ),
                    "SenCLUB"
                );
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Video directory unavailable");
                }
                legacyFile = new File(directory, name);
                if (!legacyFile.createNewFile()) throw new IOException("Video already exists");
                values.put(MediaStore.Video.Media.DATA, legacyFile.getAbsolutePath());
            }
            item = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            if (item == null) throw new IOException("Video insertion failed");
            // The header length is rebuilt from the MIME type, matching the prefix validateVideo
            // checked.
            String base64 = call
                .getString("dataUrl")
                .substring(("data:" + mimeType + ";base64,").length());
            try (
                InputStream input = new Base64InputStream(
                    new ByteArrayInputStream(base64.getBytes(StandardCharsets.US_ASCII)),
                    Base64.DEFAULT
                );
                OutputStream output = resolver.openOutputStream(item, "w")
            ) {
                if (output == null) throw new IOException("Video output unavailable");
                // total counts decoded bytes; the read that pushes it above 26214400 throws before
                // writing, and a payload that decodes to nothing is rejected.
                int total = 0, count;
                byte[] buffer = new byte[8192];
                while ((count = input.read(buffer)) != -1) {
                    total += count;
                    if (total > MAX_VIDEO_BYTES) throw new IOException("Video too large");
                    output.write(buffer, 0, count);
                }
                if (total == 0) throw new IOException("Empty video");
                output.flush();
            }
            // Only WebM is re-muxed; MP4 is kept byte for byte.
            if ("video/webm".equals(mimeType)) finalizeWebm(item);
            // Before publishing, the stored file must report a video track and a positive
            // duration; an unparsable duration throws NumberFormatException, which also leads to
            // cleanup.
            MediaMetadataRetriever metadata = new MediaMetadataRetriever();
            try {
                metadata.setDataSource(getContext(), item);
                String hasVideo = metadata.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO
                );
                String duration = metadata.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION
                );
                if (
                    !"yes".equals(hasVideo) ||
                    duration == null ||
                    Long.parseLong(duration) <= 0
                ) throw new IOException("Video duration or track unavailable");
            } finally {
                metadata.release();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues ready = new ContentValues();
                ready.put(MediaStore.Video.Media.IS_PENDING, 0);
                if (resolver.update(item, ready, null, null) != 1) {
                    throw new IOException("Video publication failed");
                }
            } else {
                scanLegacyMedia(legacyFile, mimeType);
            }
            JSObject result = new JSObject();
            result.put("saved", true);
            call.resolve(result);
        } catch (Exception error) {
            if (item != null) {
                try {
                    resolver.delete(item, null, null);
                } catch (Exception ignored) {
                }
            }
            if (legacyFile != null) {
                try {
                    legacyFile.delete();
                } catch (Exception ignored) {
                }
            }
            call.reject("Video could not be saved", "VIDEO_SAVE_FAILED");
        } finally {
            videoSaveActive.set(false);
        }
    }

    // Validates the caller's key as 1 to 200 characters from letters, digits and _ . : / -, and
    // prefixes it with CN: to form the preferences key; e.g. session.token is stored as
    // CN:session.token.
    private String key(PluginCall call) {
        String value = call.getString("key");
        if (value == null || !value.matches("[a-zA-Z0-9_.:/-]{1,200}")) {
            throw new IllegalArgumentException("Invalid storage key");
        }
        return "CN:" + value;
    }

    // Loads the AES key from AndroidKeyStore, generating a GCM, no-padding encrypt and decrypt key
    // under the fixed alias the first time; later calls return the same key, so values stored
    // earlier stay decryptable.
    private SecretKey secret() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        String alias = "senhome.secure.v1";
        if (!ks.containsAlias(alias)) {
            KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
            );
            generator.init(
                new KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT |
                    KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build()
            );
            generator.generateKey();
        }
        // A missing entry or one that is not a secret key throws here, which the callers turn into
        // a rejection.
        return ((KeyStore.SecretKeyEntry) (ks.getEntry(alias, null))).getSecretKey();
    }

    @PluginMethod
    public synchronized void secureSet(PluginCall call) {
        try {
            String storageKey = key(call);
            String value = call.getString("value");
            // Missing values and values over 2000000 characters are refused.
            if (value == null || value.length() > 2000000) throw new IllegalArgumentException();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the cipher generates a fresh random one for each write; it is
            // stored with the ciphertext because decryption needs it.
            cipher.init(Cipher.ENCRYPT_MODE, secret());
            // Stored as Base64(IV) + ':' + Base64(ciphertext with appended GCM tag); Base64 never
            // contains ':', so secureGet can split on the first one.
            String payload =
                Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) +
                ":" +
                Base64.encodeToString(
                    cipher.doFinal(value.getBytes("UTF-8")),
                    Base64.NO_WRAP
                );
            // commit writes synchronously and returns false on failure, which becomes a rejection
            // instead of an early resolve.
            if (!getContext().getSharedPreferences("senhome.secure", Context.MODE_PRIVATE).edit().putString(storageKey, payload).commit()) throw new Exception();
            call.resolve();
        } catch (Exception e) {
            call.reject("Secure storage write failed", "SECURE_WRITE_FAILED");
        }
    }

    @PluginMethod
    public synchronized void secureGet(PluginCall call) {
        try {
            String payload = getContext()
                .getSharedPreferences("senhome.secure", Context.MODE_PRIVATE)
                .getString(key(call), null);
            JSObject result = new JSObject();
            // A missing entry resolves with an explicit JSON null rather than omitting value.
            if (payload == null) {
                result.put("value", JSONObject.NULL);
            } else {
                // The split limit of 2 yields IV and ciphertext; a payload without ':' makes
                // parts[1] throw, and a tampered or wrong-key ciphertext fails GCM tag
                // verification, both ending in SECURE_READ_FAILED.
                String[] parts = payload.split(":", 2);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // 128 is the GCM tag length in bits, the tag size the encrypting cipher appended
                // by default.
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    secret(),
                    new GCMParameterSpec(
                        128,
                        Base64.decode(parts[0], Base64.NO_WRAP)
                    )
                );
                result.put(
                    "value",
                    new String(
                        cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                        "UTF-8"
                    )
                );
            }
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Secure storage read failed", "SECURE_READ_FAILED");
        }
    }

    @PluginMethod
    public synchronized void secureRemove(PluginCall call) {
        try {
            // Removing an absent key is not an error; only an invalid key or a failed commit
            // rejects, and both use the write failure code.
            if (!getContext()
                    .getSharedPreferences(
                        "senhome.secure",
                        Context.MODE_PRIVATE
                    )
                    .edit()
                    .remove(key(call))
                    .commit()) throw new Exception();
            call.resolve();
        } catch (Exception e) {
            call.reject("Secure storage removal failed", "SECURE_WRITE_FAILED");
        }
    }
}
