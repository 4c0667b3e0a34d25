/*
 * Robolectric tests for the SenclubAttribution bridge plugin, which drives the SolarEngine SDK
 * through begin, business, installationContext, suspend, resumeGranted, invalidate and clear.
 * begin records a grant in AttributionGrantPreferences and returns a foregroundGeneration. Each
 * business call must echo that generation, and suspend raises it, so older values are refused.
 * Every call names the same window, and a call naming a different window fails.
 */
package com.pelverel.sengineaiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SenclubAttributionPluginTest {
    private static final String WINDOW = "window_0123456789abcdef";
    private final Application application = RuntimeEnvironment.getApplication();
    private MainActivity page;

    @Before
    public void setUp() {
        AppHost.prepare();
        AppHost.consent(true);
        // Starts the SDK's separate process before the page launches, so begin can start the SDK
        // there.
        SolarProcess.start();
        // Fixes the install time so installationContext can be checked against a known
        // installed_at_ms.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
            .firstInstallTime = 1_790_000_000_000L;
        page = AppHost.launch().get();
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return AppHost.resolved(AppHost.call(page, "SenclubAttribution", method, options));
    }

    private static JSONObject window() throws Exception {
        // The window options that begin and resumeGranted require.
        return new JSONObject().put("region", "cn").put("environment", "prod").put("window", WINDOW)
            .put("configurationReference", "SENCLUB-CN-PRO-ANDROID-26110403-98DA4952-REGISTERED-V1");
    }

    /**
     * Builds a business event with a caller-chosen id, the current time as an ISO-8601 instant,
     * and a properties object. The validation cases remove properties or use a non-UUID id.
     */
    private static JSONObject event(String id, String name) throws Exception {
        return new JSONObject().put("event_id", id).put("event_name", name)
            .put("occurred_at", Instant.ofEpochMilli(System.currentTimeMillis()).toString())
            .put("properties", new JSONObject().put("login_method", "phone").put("attempt", 1));
    }

    private JSONObject business(JSONObject begun, JSONObject event) throws Exception {
        // Sends the generation returned by begin, which must still be current for the event to be
        // accepted.
        return call("business", new JSONObject().put("window", WINDOW)
            .put("foregroundGeneration", begun.getLong("foregroundGeneration")).put("event", event));
    }

    private AttributionGrantState grant() {
        return AttributionGrantPreferences.open(application);
    }

    @Test
    public void runtimeReportsTheConfiguredSdk() throws Exception {
        JSONObject runtime = call("runtime", null);
        assertTrue(runtime.getBoolean("configured"));
        assertTrue(runtime.getBoolean("installed"));
        assertEquals("solarengine", runtime.getString("provider"));
        assertEquals("1.3.4", runtime.getString("sdkVersion"));
        assertEquals("idle", runtime.getString("state"));
        // Before any begin, the plugin cannot tell whether an earlier consent exists, so this flag
        // is set.
        assertTrue(runtime.getBoolean("legacyConsentUnknown"));
    }

    @Test
    public void beginStartsTheSdkInItsProcessAndItsFailureReceiptComesBack() throws Exception {
        JSONObject begun = call("begin", window());
        assertEquals("started", begun.getString("status"));
        assertTrue(grant().granted());
        String namespace = grant().namespace();
        // The SDK's data lives in a per-grant namespace directory under the no-backup files dir.
        assertTrue(new File(application.getNoBackupFilesDir(), "senclub-solar-v1/" + namespace).isDirectory());

        JSONObject runtime = call("runtime", null);
        assertEquals("started", runtime.getString("state"));
        assertEquals(begun.getLong("foregroundGeneration"), runtime.getLong("foregroundGeneration"));
        assertTrue(runtime.getBoolean("canReport"));
        assertTrue(runtime.getString("lastNativeEventUUID").matches("[a-f0-9-]{36}"));
        assertTrue(runtime.getString("installationEventUUID").matches("[a-f0-9-]{36}"));
        JSONObject acquisition = runtime.getJSONObject("acquisitionAttribution");
        // The acquisition attribution comes back as a failure receipt with errorCode 202, not as a
        // result.
        assertEquals("failed", acquisition.getString("status"));
        assertEquals(202, acquisition.getInt("errorCode"));
        assertEquals("acquisition", acquisition.getString("kind"));
        assertEquals("retargeting", runtime.getJSONObject("retargetingAttribution").getString("kind"));
    }

    @Test
    public void businessEventsReachTheSdkOnce() throws Exception {
        JSONObject begun = call("begin", window());
        String id = UUID.randomUUID().toString();
        JSONObject submitted = business(begun, event(id, "login_request_result"));
        assertEquals("sdk_submitted", submitted.getString("status"));
        assertEquals(id, submitted.getString("event_id"));
        assertTrue(ShadowLog.getLogsForTag("SolarEngine").stream()
            .anyMatch(item -> item.msg.startsWith("login phone success") && item.msg.contains(id)));
        // Resending an event_id that was already submitted returns duplicate and does not reach
        // the SDK again.
        assertEquals("duplicate", business(begun, event(id, "login_request_result")).getString("status"));
        String other = UUID.randomUUID().toString();
        assertEquals("sdk_submitted", business(begun, event(other, "space_opened")).getString("status"));
        assertTrue(ShadowLog.getLogsForTag("SolarEngine").stream()
            .anyMatch(item -> item.msg.startsWith("track space_opened") && item.msg.contains(other)));

        JSONObject malformed = event(UUID.randomUUID().toString(), "space_opened");
        malformed.remove("properties");
        assertEquals("invalid_event", business(begun, malformed).getString("status"));
        assertEquals("invalid_event", business(begun, event("not-a-uuid", "space_opened")).getString("status"));

        JSONObject runtime = call("runtime", null);
        assertEquals(3, runtime.getInt("businessAttemptCount"));
        // Of the five business calls so far, only the two distinct valid events were submitted to
        // the SDK.
        assertEquals(2, runtime.getInt("businessSdkSubmittedCount"));
        // A generation from before a pause no longer matches.
        assertEquals("blocked", call("business", new JSONObject().put("window", WINDOW)
            .put("foregroundGeneration", 0).put("event", event(UUID.randomUUID().toString(), "x"))).getString("status"));
    }

    @Test
    public void installationContextAnswersTheInstallationIdentity() throws Exception {
        call("begin", window());
        JSONObject context = call("installationContext", new JSONObject().put("window", WINDOW));
        File record = new File(application.getNoBackupFilesDir(), "senclub-installation-v1");
        // The installation UUID is the first line of the installation record file under the
        // no-backup dir.
        assertEquals(Files.readAllLines(record.toPath()).get(0), context.getString("installation_uuid"));
        assertEquals(1_790_000_000_000L, context.getLong("installed_at_ms"));
        assertEquals("com.pelverel.senclub", context.getString("package_name"));
        // A window other than the one that began the session is refused.
        assertFalse(AppHost.call(page, "SenclubAttribution", "installationContext",
            new JSONObject().put("window", "window_other_0123456")).getBoolean("success"));
    }

    @Test
    public void suspendResumeGrantedInvalidateAndClear() throws Exception {
        // resumeGranted needs an existing grant, so it is blocked before any begin.
        assertEquals("blocked", call("resumeGranted", window()).getString("status"));
        JSONObject begun = call("begin", window());
        JSONObject suspended = call("suspend", null);
        assertEquals("suspended", suspended.getString("status"));
        // Suspending raises the generation, which invalidates any generation handed out earlier.
        assertTrue(suspended.getLong("foregroundGeneration") > begun.getLong("foregroundGeneration"));
        assertEquals("idle", call("runtime", null).getString("state"));
        // A suspended session can resume because the grant is still held.
        assertEquals("started", call("resumeGranted", window()).getString("status"));

        assertEquals("withdrawn", call("invalidate", null).getString("status"));
        // Invalidate retires the grant, so resumeGranted is blocked again until a new begin.
        assertTrue(grant().retired());
        assertFalse(grant().granted());
        assertEquals("blocked", call("resumeGranted", window()).getString("status"));

        call("begin", window());
        JSONObject cleared = call("clear", null);
        // Clear reports that the withdrawal was saved and the SDK stopped, and it leaves the grant
        // retired.
        assertTrue(cleared.getBoolean("withdrawalPersisted"));
        assertTrue(cleared.getBoolean("stopped"));
        assertEquals("disabled", cleared.getString("status"));
        assertTrue(grant().retired());
    }
}
