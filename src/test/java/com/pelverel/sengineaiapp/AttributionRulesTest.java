/*
 * Plain JUnit checks of the attribution rules. AttributionState is driven through a recording fake
 * driver and stub fences, and a start is completed later by calling the Completion the driver
 * captured. Further tests cover the time limits of AttributionRuntimeAuthorization, the cell and
 * pinned fields AttributionScope and AttributionProviderRegistration accept, how
 * AttributionReceipt classifies and trims callback data, how InstallationIdentity keeps its file
 * per install time, and the process names AttributionProcessLayout accepts.
 */
package com.pelverel.sengineaiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AttributionRulesTest {
    /**
     * The grant's hash is 40 lowercase hex characters; its uppercase form is rejected below.
     */
    private static final String HASH = "98da4952ef4fddd6263dba95864747b01233d11f";
    /**
     * The package-bound grant kind, which is compared against the lease kind "build-lease-v2".
     */
    private static final String BOUND = "signed-package-consent-v1";
    /**
     * A well-formed window receipt: "window_" and 16 hex characters. "short" serves as the
     * malformed receipt, and window_fedcba9876543210 as a second valid window.
     */
    private static final String WINDOW = "window_0123456789abcdef";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** A driver that records what the state asks of it and reports what the test tells it. */
    private static final class Driver implements AttributionDriver {
        Current current;
        Completion started;
        /**
         * What stop reports; false leaves the stop unconfirmed.
         */
        boolean stopResult = true;
        boolean throwOnBegin;
        /**
         * How many times the state asked the driver to stop.
         */
        int stops;

        @Override public void begin(Current current, Completion completion) {}
        @Override public void beginWindow(String receipt, Current current, Completion completion) {
            this.current = current;
            started = completion;
            // The throw comes after Current and Completion are stored, so they can still be
            // inspected after a failing begin.
            if (throwOnBegin) throw new IllegalStateException("begin");
        }
        @Override public String business(String receipt, AttributionBusinessEvent event, Current current) {
            return current.valid() ? "sdk_submitted" : "blocked";
        }
        @Override public boolean stop() { stops++; return stopResult; }
        @Override public boolean runtimeStopSupported() { return true; }
        @Override public boolean clearIdentity() { return true; }
        @Override public String provider() { return "test"; }
        @Override public String version() { return "1"; }
        @Override public String lastNativeEventUUID() { return null; }
        @Override public String lastBusinessEventUUID() { return null; }
        @Override public String lastBusinessEventName() { return null; }
        @Override public String lastBusinessStatus() { return "none"; }
        @Override public int businessAttemptCount() { return 0; }
        @Override public int businessSdkSubmittedCount() { return 0; }
        @Override public String installationEventUUID() { return null; }
        @Override public Map<String, Object> lastAcquisitionAttribution() { return Collections.emptyMap(); }
        @Override public Map<String, Object> lastRetargetingAttribution() { return Collections.emptyMap(); }
    }

    /**
     * Per the first test, fence(true, true) makes begin answer retired_cache_unverified and
     * fence(false, false) answers fence_unavailable. fence(false, true) lets a start proceed.
     */
    private static AttributionState.Fence fence(boolean retired, boolean retire) {
        return new AttributionState.Fence() {
            @Override public boolean retire() { return retire; }
            @Override public boolean retired() { return retired; }
        };
    }

    /**
     * Built with the package-private constructor, so no time window or consent check applies.
     */
    private static final AttributionBusinessEvent EVENT = new AttributionBusinessEvent(
        "0f8fad5b-d9cb-469f-a165-70867728950e", "space_opened", "2026-12-17T00:00:00Z", Collections.emptyMap());

    @Test
    public void stateBeginsOneWindowAfterItsChecks() {
        // Answers are collected in order, so an index shows which call produced which status.
        List<String> answers = new ArrayList<>();
        Driver driver = new Driver();
        new AttributionState(driver, fence(true, true)).begin(WINDOW, answers::add);
        new AttributionState(driver, fence(false, false)).begin(WINDOW, answers::add);
        AttributionState state = new AttributionState(driver, fence(false, true));
        // "short" answers invalid_window. WINDOW starts with no answer yet, and a second window
        // gets window_already_owned while the first holds the state.
        state.begin("short", answers::add);
        state.begin(WINDOW, answers::add);
        state.begin("window_fedcba9876543210", answers::add);
        assertEquals(List.of("retired_cache_unverified", "fence_unavailable", "invalid_window", "window_already_owned"), answers);
        assertEquals("starting", state.status());
        // Until the driver completes, the status is starting and business events are blocked.
        assertEquals("blocked", state.business(WINDOW, EVENT));

        // Completing with started delivers the fifth answer. After that, only the owning window
        // may use the installation context and send business events.
        driver.started.finish("started");
        assertEquals("started", answers.get(4));
        assertTrue(state.permitsInstallationContext(WINDOW));
        assertFalse(state.permitsInstallationContext("window_fedcba9876543210"));
        assertEquals("sdk_submitted", state.business(WINDOW, EVENT));
        assertEquals("blocked", state.business("window_fedcba9876543210", EVENT));
        // A second completion adds no answer.
        driver.started.finish("start_failed");
        assertEquals(5, answers.size());
    }

    @Test
    public void stateRetiresOnAFailedStartAndStopsALateOne() {
        List<String> answers = new ArrayList<>();
        Driver driver = new Driver();
        AttributionState failed = new AttributionState(driver, fence(false, true));
        failed.begin(WINDOW, answers::add);
        // A completion other than started, boom here, counts as a failure.
        driver.started.finish("boom");
        // The failure retires the state and stops the driver, and start_failed is what it reports.
        assertEquals("start_failed", answers.get(0));
        assertEquals("start_failed", failed.status());
        assertEquals(1, driver.stops);
        // The Current handed to the driver is no longer valid after the failure.
        assertFalse(driver.current.valid());
        assertFalse(failed.permitsInstallationContext(WINDOW));

        // A beginWindow that throws fails the start at once with start_failed.
        driver.throwOnBegin = true;
        AttributionState thrown = new AttributionState(driver, fence(false, true));
        thrown.begin(WINDOW, answers::add);
        assertEquals("start_failed", answers.get(1));
        assertEquals("start_failed", thrown.status());
        driver.throwOnBegin = false;

        AttributionState late = new AttributionState(driver, fence(false, true));
        late.begin(WINDOW, answers::add);
        // Invalidating before the driver completes leaves status stopped_cache_unverified.
        late.invalidate();
        assertEquals("stopped_cache_unverified", late.status());
        assertFalse(late.permitsInstallationContext(WINDOW));
        // The stop count is taken after invalidate, so the assertion below counts only the stop
        // caused by the late completion.
        int stops = driver.stops;
        // A start that completes after invalidation answers retired_late_init and stops the driver
        // again.
        driver.started.finish("started");
        assertEquals("retired_late_init", answers.get(2));
        assertEquals(stops + 1, driver.stops);

        // When stop is not confirmed, invalidateStartedWindow leaves status stop_failed.
        driver.stopResult = false;
        AttributionState unconfirmed = new AttributionState(driver, fence(false, true));
        unconfirmed.begin(WINDOW, answers::add);
        unconfirmed.invalidateStartedWindow();
        assertEquals("stop_failed", unconfirmed.status());
    }

    @Test
    public void runtimeAuthorizationNeedsAPackageBoundGrantOrALiveLease() {
        // expires lies 7_200_000 ms, two hours, after issued.
        long issued = 1_793_790_911_983L;
        long expires = issued + 7_200_000L;
        // A package-bound grant is still accepted 1 ms after expires. It fails before issued, with
        // an uppercase hash, with a length of zero or of 24 hours plus 1 ms, and with issued at 0.
        assertTrue(AttributionRuntimeAuthorization.valid(BOUND, HASH, issued, expires, expires + 1));
        assertFalse(AttributionRuntimeAuthorization.valid(BOUND, HASH.toUpperCase(), issued, expires, issued));
        assertFalse(AttributionRuntimeAuthorization.valid(BOUND, HASH, issued, expires, issued - 1));
        assertFalse(AttributionRuntimeAuthorization.valid(BOUND, HASH, issued, issued + 86_400_001L, issued));
        assertFalse(AttributionRuntimeAuthorization.valid(BOUND, HASH, issued, issued, issued));
        assertFalse(AttributionRuntimeAuthorization.valid(BOUND, HASH, 0, expires, issued));
        // A lease needs no hash but ends at expires: 1 ms before it passes, and expires itself
        // fails.
        assertTrue(AttributionRuntimeAuthorization.valid("build-lease-v2", null, issued, expires, expires - 1));
        assertFalse(AttributionRuntimeAuthorization.valid("build-lease-v2", null, issued, expires, expires));
    }

    @Test
    public void scopeAcceptsOnlyThisProductCell() {
        AttributionProviderRegistration compiled = AttributionCompiledRegistration.read();
        // With the compiled registration, only region CN, environment prod, the registered app id
        // and a package-bound grant pass.
        assertTrue(AttributionScope.valid("CN", "prod", 49643, BOUND, HASH, compiled));
        assertTrue(AttributionScope.businessValid("CN", "prod", 49643, BOUND, HASH, compiled));
        assertFalse(AttributionScope.valid("CN", "test", 49643, BOUND, HASH, compiled));
        assertFalse(AttributionScope.valid("GLOBAL", "prod", 49643, BOUND, HASH, compiled));
        assertFalse(AttributionScope.valid("CN", "prod", 49643, "build-lease-v2", HASH, compiled));
        // Without a registration the test cell passes, but business use still needs the package grant.
        assertTrue(AttributionScope.valid("CN", "test", 49643, null, null, null));
        assertFalse(AttributionScope.businessValid("CN", "test", 49643, null, null));
        assertTrue(AttributionScope.businessValid("CN", "test", 49643, BOUND, HASH));
        // Without a registration argument, prod fails for two of these app ids and passes for the
        // third.
        assertFalse(AttributionScope.valid("CN", "prod", 49643, BOUND, HASH));
        assertFalse(AttributionScope.valid("CN", "prod", 50176, BOUND, HASH));
        assertTrue(AttributionScope.valid("CN", "prod", 50001, BOUND, HASH));
        // A registration whose fields are all null, empty or zero counts as absent.
        assertTrue(new AttributionProviderRegistration(null, "", 0, null, null, null, null, null).absent());
    }

    @Test
    public void registrationMustMatchEveryPinnedField() {
        AttributionProviderRegistration compiled = AttributionCompiledRegistration.read();
        // The compiled registration is present and valid only for its own app id.
        assertFalse(compiled.absent());
        assertTrue(compiled.validForAndroid(49643));
        assertFalse(compiled.validForAndroid(49644));
        String receipt = compiled.mappingReceiptSHA256;
        // The mapping receipt must match exactly: the uppercase form, a different 64-character
        // value, one character short and null all fail.
        for (String sha : new String[] {receipt.toUpperCase(), "0".repeat(64), receipt.substring(1), null}) {
            assertFalse(new AttributionProviderRegistration(compiled.mode, compiled.productId, compiled.appId,
                compiled.platform, compiled.packageId, compiled.registeredMarket, compiled.approvalReference, sha)
                .validForAndroid(49643));
        }
        // A platform other than android fails too.
        assertFalse(new AttributionProviderRegistration(compiled.mode, compiled.productId, compiled.appId,
            "ios", compiled.packageId, compiled.registeredMarket, compiled.approvalReference, receipt).validForAndroid(49643));
        // One filled field makes a registration present, and so strict.
        assertFalse(AttributionScope.valid("CN", "test", 49643, null, null,
            new AttributionProviderRegistration(null, null, 0, "android", null, null, null, null)));
    }

    @Test
    public void receiptsClassifyAndRedactTheSdkCallback() {
        // The same map is changed between calls, so each later assertion also carries the earlier
        // values.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("channel_id", "-1");
        data.put("channel_name", "Organic");
        data.put("turl_campaign_id", 42);
        data.put("turl_campaign_name", "Spring (CN)");
        // Channel id -1 named Organic classifies as organic. The campaign name is kept, the
        // campaign id is dropped, and businessEventAcknowledged is false.
        Map<String, Object> organic = AttributionReceipt.result("acquisition", data, 7L);
        assertEquals("organic", organic.get("classification"));
        assertEquals("Spring (CN)", organic.get("campaignName"));
        assertFalse(organic.containsKey("campaignId"));
        assertEquals(false, organic.get("businessEventAcknowledged"));
        data.put("channel_name", "Paid");
        // Channel id -1 with another name is unknown, here for a retargeting receipt.
        assertEquals("unknown", AttributionReceipt.result("retargeting", data, 7L).get("classification"));
        data.put("channel_id", "17");
        // With channel id 17 the receipt counts as attributed.
        assertEquals("attributed", AttributionReceipt.result("acquisition", data, 7L).get("classification"));
        data.put("channel_name", "<script>");
        // A channel name containing markup makes the receipt invalid_result, and so does null
        // data.
        assertEquals("invalid_result", AttributionReceipt.result("acquisition", data, 7L).get("status"));
        assertEquals("invalid_result", AttributionReceipt.result("acquisition", null, 7L).get("status"));
        // Each failure receipt gets its own receiptUUID, even with equal arguments.
        assertNotEquals(AttributionReceipt.failure("acquisition", 1, 7L).get("receiptUUID"),
            AttributionReceipt.failure("acquisition", 1, 7L).get("receiptUUID"));
        // install is not an accepted receipt kind.
        assertThrows(IllegalArgumentException.class, () -> AttributionReceipt.failure("install", 1, 7L));
        // Result maps are read-only.
        assertThrows(UnsupportedOperationException.class, () -> organic.put("status", "x"));
    }

    @Test
    public void installationIdentityIsKeptPerInstallTime() throws IOException {
        File directory = folder.getRoot();
        // A second read with the same install time returns the stored UUID.
        InstallationIdentity first = InstallationIdentity.read(directory, 1_790_000_000_000L);
        assertEquals(first.installationUUID, InstallationIdentity.read(directory, 1_790_000_000_000L).installationUUID);
        // A different install time counts as a reinstall: it gets a new UUID and records the new
        // time.
        InstallationIdentity reinstalled = InstallationIdentity.read(directory, 1_790_000_000_001L);
        assertNotEquals(first.installationUUID, reinstalled.installationUUID);
        assertEquals(1_790_000_000_001L, reinstalled.installedAtMs);
        // An install time below the 13-digit millisecond values used here is refused with
        // IOException.
        assertThrows(IOException.class, () -> InstallationIdentity.read(directory, 999_999_999_999L));
        // The record file is overwritten with malformed contents, each of which must fail the
        // read: an uppercase UUID, a missing final newline, or a signed time.
        File record = new File(directory, "senclub-installation-v1");
        for (String malformed : new String[] {first.installationUUID.toUpperCase() + "\n1790000000000\n",
            first.installationUUID + "\n1790000000000", first.installationUUID + "\n+790000000000\n"}) {
            Files.write(record.toPath(), malformed.getBytes(StandardCharsets.UTF_8));
            assertThrows(IOException.class, () -> InstallationIdentity.read(directory, 1_790_000_000_000L));
        }
    }

    @Test
    public void processLayoutTellsTheHostFromTheSdkProcess() {
        String app = "com.pelverel.senclub";
        String mode = "isolated-sdk-primary-v1";
        // Host and SDK process differ only by the ":solar" suffix. An application process other
        // than the package, or another mode, makes both checks false.
        assertTrue(AttributionProcessLayout.host(mode, app, app, app));
        assertFalse(AttributionProcessLayout.host(mode, app, app, app + ":solar"));
        assertTrue(AttributionProcessLayout.sdk(mode, app, app, app + ":solar"));
        assertFalse(AttributionProcessLayout.sdk(mode, app, app, app));
        assertFalse(AttributionProcessLayout.sdk(mode, app, "other", "other:solar"));
        assertFalse(AttributionProcessLayout.host("shared", app, app, app));
    }
}
