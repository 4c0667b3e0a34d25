/*
 * Exposes consent-gated attribution control to the web layer as a Capacitor plugin. Each plugin
 * method hops to the UI thread and checks some mix of visibility, the foreground generation
 * counter, build and scope configuration, and the persisted grant. A driver and its
 * AttributionState are then built lazily by reflection. suspendWindow is the single teardown path:
 * it bumps the generation, invalidates the started window and stops the driver, and only a
 * confirmed stop discards them. Pause and destroy suspend, while resume only bumps the generation
 * and marks the plugin visible, so calls captured under an older generation are refused.
 */
package com.pelverel.sengineaiapp;

import android.app.ActivityManager;
import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

@CapacitorPlugin(name = "SenclubAttribution")
public final class SenclubAttributionPlugin extends Plugin {
    /**
     * True only between handleOnResume and the next pause or destroy; begin, resumeGranted,
     * business and installationContext refuse while it is false.
     */
    private volatile boolean visible = false;
    /**
     * Opened lazily under the plugin lock and not volatile, so it is read only through the
     * synchronized grant().
     */
    private AttributionGrantState grant;
    private volatile AttributionState state;
    private volatile AttributionDriver driver;
    /**
     * Latched when loading the driver throws or a stop is not confirmed; loadDriver does nothing
     * until a confirmed stop in suspendWindow clears it.
     */
    private volatile boolean unavailable;
    /**
     * Incremented on each resume and each suspendWindow. Callers capture it before hopping threads
     * and compare afterwards: a call that saw 3 and then meets a pause that moves it to 4 is
     * refused.
     */
    private volatile long foregroundGeneration;

    private synchronized AttributionGrantState grant() {
        if (grant == null) grant = AttributionGrantPreferences.open(getContext());
        return grant;
    }

    /**
     * All four checks must pass on every call, and the current time is passed to the runtime
     * authorization, so the result can change between calls without a restart.
     */
    private boolean configured() {
        return AttributionRuntimeAuthorization.valid("signed-package-consent-v1", "98da4952ef4fddd6263dba95864747b01233d11f", 1793790911983L, 1793798111983L, System.currentTimeMillis())
            && "com.pelverel.senclub".equals(getContext().getPackageName())
            && AttributionScope.valid("CN", "prod", 49643, "signed-package-consent-v1", "98da4952ef4fddd6263dba95864747b01233d11f", AttributionCompiledRegistration.read())
            && hostProcess();
    }

    /**
     * Finds this process's entry by pid and lets AttributionProcessLayout decide from the runtime
     * mode and package and process names; a null service, a null list or no matching pid gives
     * false.
     */
    private boolean hostProcess() {
        ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes != null) for (ActivityManager.RunningAppProcessInfo process : processes) if (process.pid == android.os.Process.myPid()) return AttributionProcessLayout.host(BuildConfig.SENCLUB_ATTRIBUTION_RUNTIME_MODE, getContext().getPackageName(), getContext().getApplicationInfo().processName, process.processName);
        return false;
    }

    /**
     * Only the build region "CN" maps to "cn"; any other value, including null, gives "global".
     */
    private String region() {
        return "CN".equals(BuildConfig.SENHOME_REGION) ? "cn" : "global";
    }

    /**
     * Does nothing when a state already exists, the unavailable latch is set, or configured()
     * fails; it is synchronized with suspendWindow so teardown and build cannot interleave.
     */
    private synchronized void loadDriver() {
        if (state != null || unavailable || !configured()) return;
        try {
            // Probes the region's vendor SDK class without initializing it, so a missing SDK
            // throws here and sets the latch before any driver is built.
            Class.forName("cn".equals(region()) ? "com.reyun.solar.engine.SolarEngineManager" : "com.appsflyer.AppsFlyerLib", false, getContext().getClassLoader());
            Class<?> factory = Class.forName("com.pelverel.sengineaiapp.RegionalAttributionDriver");
            driver = (AttributionDriver) factory
                .getConstructor(Context.class, String.class)
                .newInstance(getContext(), "YOUR_ATTRIBUTION_APP_KEY");
            // The fence lets AttributionState ask the persisted grant on demand instead of holding
            // a snapshot taken at load time.
            state = new AttributionState(driver, new AttributionState.Fence() {
                @Override public boolean retired() { return grant().retired(); }
                @Override public boolean retire() { return grant().granted(); }
            });
        } catch (Throwable ignored) {
            // Catches any Throwable, constructor failures included; the latch stays set until a
            // confirmed stop.
            unavailable = true;
        }
    }

    @PluginMethod
    public void runtime(final PluginCall call) {
        // Runs on the UI thread so the snapshot is ordered with begin, suspend and the lifecycle
        // callbacks.
        getActivity().runOnUiThread(() -> { readRuntime(call); });
    }

    private void readRuntime(PluginCall call) {
        // Loading first means a runtime query alone can build the driver and state when
        // configured, so installed and provider reflect a load attempt.
        loadDriver();
        JSObject result = new JSObject();
        result.put("product", "senclub");
        result.put("platform", "android");
        result.put("package", getContext().getPackageName());
        result.put("region", region());
        result.put("environment", BuildConfig.SENCLUB_ATTRIBUTION_ENV);
        result.put("distribution", BuildConfig.SENHOME_DISTRIBUTION);
        result.put("configured", configured());
        result.put("installed", driver != null);
        result.put("configurationReference", BuildConfig.SENCLUB_ATTRIBUTION_REFERENCE);
        result.put("provider", driver == null ? "" : driver.provider());
        result.put("sdkVersion", driver == null ? "" : driver.version());
        // Reporting needs a started state while visible; attributionResultCurrent uses the same
        // test.
        result.put("canReport", state != null && "started".equals(state.status()) && visible);
        result.put("canInitialize", driver != null);
        result.put("processStopSupported", driver != null && driver.runtimeStopSupported());
        result.put("withdrawalRuntimeSupported", driver != null && driver.runtimeStopSupported());
        result.put("foregroundGeneration", foregroundGeneration);
        result.put("installAttributionSupported", driver != null && configured());
        result.put("attributionActivationSupported", driver != null && configured());
        result.put("queuePurgeSupported", false);
        result.put("appId", BuildConfig.SENCLUB_ATTRIBUTION_APP_ID);
        result.put("runtimeMode", BuildConfig.SENCLUB_ATTRIBUTION_RUNTIME_MODE);
        result.put("runtimeAuthorization", BuildConfig.SENCLUB_ATTRIBUTION_RUNTIME_AUTHORIZATION);
        result.put("sourceCommit", BuildConfig.SENCLUB_ATTRIBUTION_SOURCE_COMMIT);
        result.put("appBuild", BuildConfig.VERSION_CODE);
        result.put("issuedAtMs", BuildConfig.SENCLUB_ATTRIBUTION_ISSUED_AT_MS);
        result.put("expiresAtMs", BuildConfig.SENCLUB_ATTRIBUTION_EXPIRES_AT_MS);
        result.put("lastNativeEventUUID", driver == null ? null : driver.lastNativeEventUUID());
        result.put("lastBusinessEventUUID", driver == null ? null : driver.lastBusinessEventUUID());
        result.put("lastBusinessEventName", driver == null ? null : driver.lastBusinessEventName());
        result.put("lastBusinessStatus", driver == null ? "none" : driver.lastBusinessStatus());
        result.put("lastBusinessEventStatus", driver == null ? "none" : driver.lastBusinessStatus());
        result.put("businessAttemptCount", driver == null ? 0 : driver.businessAttemptCount());
        result.put("businessSdkSubmittedCount", driver == null ? 0 : driver.businessSdkSubmittedCount());
        result.put("installationEventUUID", driver == null ? null : driver.installationEventUUID());
        // Derived only from whether the driver holds an installation UUID.
        result.put("installationEventStatus", driver != null && driver.installationEventUUID() != null ? "sdk_preset_context_prepared" : "none");
        // A missing driver yields an empty JSON object rather than null.
        result.put("acquisitionAttribution", new JSONObject(driver == null ? Collections.emptyMap() : driver.lastAcquisitionAttribution()));
        result.put("retargetingAttribution", new JSONObject(driver == null ? Collections.emptyMap() : driver.lastRetargetingAttribution()));
        result.put("attributionResultCurrent", state != null && "started".equals(state.status()) && visible);
        result.put("vendorServerAcknowledged", false);
        result.put("lifecycleMode", "native_persistent_grant_v1");
        // The grant flags come from the persisted grant on each query.
        result.put("consentGranted", grant().granted());
        result.put("grantRetired", grant().retired());
        result.put("legacyConsentUnknown", grant().legacyUnknown());
        result.put("isolation", "sdk_primary_host_secondary");
        result.put("visible", visible);
        result.put("state", state == null ? "disabled" : state.status());
        call.resolve(result);
    }

    @PluginMethod
    public void installationContext(final PluginCall call) {
        // Captured on the calling thread before the hop, so a pause and resume in between make it
        // differ from the live counter and the call is rejected.
        final long observed = foregroundGeneration;
        final String window = call.getString("window");
        getActivity().runOnUiThread(() -> {
            try {
                AttributionState current = state;
                // Each failed precondition throws so the one catch below rejects all of them the
                // same way.
                if (!visible || observed != foregroundGeneration || !configured() || current == null || getBridge() == null || getBridge().getWebView() == null) throw new IllegalStateException();
                synchronized (current) {
                    // Rechecks under the lock that state was not replaced or cleared after it was
                    // read above.
                    if (current != state || !current.permitsInstallationContext(window)) throw new IllegalStateException();
                    String packageName = getContext().getPackageName();
                    // getPackageInfo can throw for an unknown package, which also ends in the
                    // rejection below.
                    long firstInstallTime = getContext().getPackageManager().getPackageInfo(packageName, 0).firstInstallTime;
                    InstallationIdentity identity = InstallationIdentity.read(getContext().getNoBackupFilesDir(), firstInstallTime);
                    String ua = getBridge().getWebView().getSettings().getUserAgentString();
                    // The user agent must be 1 to 512 characters with no CR or LF; a 600-character
                    // value is rejected.
                    if (ua == null || ua.length() < 1 || ua.length() > 512 || ua.contains("\r") || ua.contains("\n")) throw new IllegalStateException();
                    JSObject value = new JSObject();
                    value.put("installation_uuid", identity.installationUUID);
                    value.put("installed_at_ms", identity.installedAtMs);
                    value.put("ua", ua);
                    value.put("platform", 1);
                    value.put("app_platform", "android");
                    value.put("package_name", packageName);
                    value.put("source_reference", "C95-ANDROID-HOST-INSTALL-V1");
                    value.put("identity_source", "installation_uuid_time");
                    value.put("region", region());
                    value.put("environment", BuildConfig.SENCLUB_ATTRIBUTION_ENV);
                    value.put("distribution", BuildConfig.SENHOME_DISTRIBUTION);
                    call.resolve(value);
                }
            } catch (Exception ignored) {
                // Every failure becomes one message, so the cause is not passed to the web layer.
                call.reject("Native installation context unavailable");
            }
        });
    }

    /**
     * Region, environment and configuration reference must equal the build values exactly, and the
     * window must be 16 to 96 letters, digits, underscores or hyphens, so "abc" fails and a
     * 32-character hex id passes.
     */
    private boolean validBegin(PluginCall call) {
        return visible && configured()
            && region().equals(call.getString("region"))
            && BuildConfig.SENCLUB_ATTRIBUTION_ENV.equals(call.getString("environment"))
            && BuildConfig.SENCLUB_ATTRIBUTION_REFERENCE.equals(call.getString("configurationReference"))
            && call.getString("window") != null && call.getString("window").matches("[A-Za-z0-9_-]{16,96}");
    }

    /**
     * The generation is bumped first so in-flight calls become stale even if the stop fails. The
     * started window is invalidated before the driver is stopped. With no driver the stop counts
     * as confirmed and the state is cleared.
     */
    private synchronized boolean suspendWindow() {
        foregroundGeneration += 1L;
        if (state != null) state.invalidateStartedWindow();
        boolean stopped = true;
        if (driver != null) {
            try {
                // An exception from stop counts as an unconfirmed stop.
                stopped = driver.stop();
            } catch (Throwable ignored) {
                stopped = false;
            }
        }
        // Only a confirmed stop drops state and driver and clears the latch, so the next
        // loadDriver builds fresh. Otherwise the latch keeps loadDriver from building a second
        // driver beside one that may still run.
        if (stopped) {
            state = null;
            driver = null;
            unavailable = false;
        } else {
            unavailable = true;
        }
        return stopped;
    }

    @PluginMethod
    public void begin(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Validation short-circuits before beginExplicit, so a malformed call records no
            // grant; the id passed is a random UUID without hyphens, 32 hex characters.
            if (!validBegin(call) || !grant().beginExplicit(UUID.randomUUID().toString().replace("-", ""))) { reply(call, "blocked"); return; }
            // Any existing window is torn down before a new one starts.
            if (!suspendWindow()) { reply(call, "stop_unconfirmed"); return; }
            loadDriver();
            // A null state here means configuration failed or the driver could not be loaded.
            if (state == null) { reply(call, "start_failed"); return; }
            // The status arrives later through the callback and is sent back with reply.
            state.begin(call.getString("window"), status -> reply(call, status));
        });
    }

    @PluginMethod
    public void resumeGranted(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Unlike begin, this records nothing and needs a grant that already exists.
            if (!validBegin(call) || !grant().granted()) { reply(call, "blocked"); return; }
            if (!suspendWindow()) { reply(call, "stop_unconfirmed"); return; }
            loadDriver();
            if (state == null) { reply(call, "start_failed"); return; }
            state.begin(call.getString("window"), status -> reply(call, status));
        });
    }

    @PluginMethod
    public void suspend(final PluginCall call) {
        getActivity().runOnUiThread(() -> reply(call, suspendWindow() ? "suspended" : "stop_unconfirmed"));
    }

    @PluginMethod
    public void business(final PluginCall call) {
        // The web layer must echo the generation it last saw. The Double is compared to the long
        // as a double, so 4.0 matches 4 and a missing value is blocked. Business events are also
        // limited to the cn region and a businessValid scope.
        final long observed = foregroundGeneration;
        final Double requested = call.getDouble("foregroundGeneration");
        final String window = call.getString("window");
        getActivity().runOnUiThread(() -> {
            try {
                if (requested == null || requested != observed || observed != foregroundGeneration || !visible || !configured() || !AttributionScope.businessValid("CN", "prod", 49643, "signed-package-consent-v1", "98da4952ef4fddd6263dba95864747b01233d11f", AttributionCompiledRegistration.read()) || state == null || !"cn".equals(region())) {
                    reply(call, "blocked"); return;
                }
                JSObject envelope = call.getObject("event");
                // The envelope must serialize to at most 2048 characters and hold exactly these
                // four keys.
                if (envelope == null || envelope.toString().length() > 2048 || envelope.length() != 4
                    || !envelope.has("event_id") || !envelope.has("event_name")
                    || !envelope.has("occurred_at") || !envelope.has("properties")) {
                    reply(call, "invalid_event");
                    return;
                }
                // getJSONObject throws when properties is not an object, which the catch turns
                // into invalid_event; the LinkedHashMap keeps the key order.
                JSONObject bridgeProperties = envelope.getJSONObject("properties");
                Map<String, Object> properties = new LinkedHashMap<>();
                Iterator<String> keys = bridgeProperties.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    properties.put(key, bridgeProperties.get(key));
                }
                // The contract parses against the current time; a null result means the event was
                // refused.
                AttributionBusinessEvent event = AttributionJourneyContract.parse(
                    getContext(), envelope.getString("event_id"),
                    envelope.getString("event_name"), envelope.getString("occurred_at"),
                    properties, System.currentTimeMillis());
                if (event == null) { reply(call, "invalid_event"); return; }
                String status = state.business(window, event);
                JSObject result = new JSObject();
                result.put("status", status);
                result.put("event_id", event.id);
                result.put("vendorServerAcknowledged", false);
                call.resolve(result);
            } catch (Exception ignored) {
                reply(call, "invalid_event");
            }
        });
    }

    /**
     * Every reply carries the live generation so the web layer can resynchronize before its next
     * business call.
     */
    private void reply(PluginCall call, String value) {
        JSObject result = new JSObject();
        result.put("status", value);
        result.put("foregroundGeneration", foregroundGeneration);
        call.resolve(result);
    }

    @PluginMethod
    public void invalidate(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Withdrawal is persisted before the stop, and a persistence failure is reported ahead
            // of the stop result.
            boolean durable = grant().withdraw();
            boolean stopped = suspendWindow();
            reply(call, !durable ? "withdrawal_persistence_failed" : stopped ? "withdrawn" : "stop_unconfirmed");
        });
    }

    @PluginMethod
    public void clear(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Same withdraw-then-stop as invalidate, but each outcome is reported separately;
            // after a confirmed stop the state is null, so identityCleared is true and status is
            // "disabled".
            boolean durable = grant().withdraw();
            boolean stopped = suspendWindow();
            JSObject result = new JSObject();
            result.put("withdrawalPersisted", durable);
            result.put("stopped", stopped);
            result.put("identityCleared", state == null || state.identityCleared());
            result.put("identityScope", driver == null ? "none" : driver.runtimeStopSupported() ? "not_assigned" : "not_assigned");
            result.put("sdkIdentifierCleared", false);
            result.put("queuePurged", false);
            result.put("restartAllowed", false);
            result.put("status", state == null ? "disabled" : state.status());
            call.resolve(result);
        });
    }

    @Override protected void handleOnPause() {
        // Cleared before suspending so validBegin refuses any call queued behind the pause.
        visible = false;
        suspendWindow();
    }

    @Override protected void handleOnResume() {
        // Resume only makes earlier captures stale and marks visibility; nothing restarts until
        // the web layer calls begin or resumeGranted.
        foregroundGeneration += 1L;
        visible = true;
    }

    @Override protected void handleOnDestroy() {
        visible = false;
        suspendWindow();
    }
}
