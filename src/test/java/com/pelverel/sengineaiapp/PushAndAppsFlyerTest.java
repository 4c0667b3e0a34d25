/*
 * Robolectric tests for the SenhomePush and SenclubAppsFlyer bridge plugins. The push tests launch
 * MainActivity with a payload in the senhome intent extra and a stored push-enabled flag, then
 * check whether addListener for pushOpen hands the payload to the page. allowed() is checked
 * directly against accepted and rejected payloads. The AppsFlyer test confirms the plugin reports
 * itself not configured and refuses to enable.
 */
package com.pelverel.sengineaiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushAndAppsFlyerTest {
    /**
     * A valid version-1 space_ready payload, used both as an intent extra and as an accepted input
     * to allowed().
     */
    private static final String SPACE_READY = "{\"version\":1,\"kind\":\"space_ready\",\"spaceId\":\"s-7\"}";

    @Before
    public void setUp() {
        AppHost.prepare();
        AppHost.consent(true);
    }

    private static MainActivity openedFromPush(boolean pushEnabled) {
        // The flag is written with commit() so it is on disk before the activity reads it.
        AppHost.context().getSharedPreferences(SenhomePushPlugin.PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("enabled", pushEnabled).commit();
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(AppHost.context(), MainActivity.class.getName())
            .putExtra("senhome", SPACE_READY);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void pushRegistrationIsUnavailableAndSuspendAndClearResolve() throws Exception {
        MainActivity page = AppHost.launch().get();
        // Registration is refused with PUSH_UNAVAILABLE, while suspend and clear still resolve and
        // leave push disabled.
        assertEquals("PUSH_UNAVAILABLE", AppHost.rejected(AppHost.call(page, "SenhomePush", "registerForPush", null)));
        AppHost.resolved(AppHost.call(page, "SenhomePush", "suspendPush", null));
        AppHost.resolved(AppHost.call(page, "SenhomePush", "clearPushNotifications", null));
        assertFalse(SenhomePushPlugin.enabled(page));
    }

    @Test
    public void aPushOpenPayloadIsConsumedAndEmittedOnlyWhilePushIsEnabled() throws Exception {
        JSONObject listen = new JSONObject().put("eventName", "pushOpen");
        MainActivity enabled = openedFromPush(true);
        // The extra is removed from the intent whether or not push is enabled, so a payload is
        // consumed only once.
        assertFalse(enabled.getIntent().hasExtra("senhome"));
        JSONObject opened = AppHost.resolved(AppHost.call(enabled, "SenhomePush", "addListener", listen));
        assertEquals("space_ready", opened.getString("kind"));
        assertEquals("s-7", opened.getString("spaceId"));

        MainActivity disabled = openedFromPush(false);
        assertFalse(disabled.getIntent().hasExtra("senhome"));
        // With push disabled, the listener gets no answer within the wait, so the payload is
        // dropped rather than emitted.
        assertNull(AppHost.answer(disabled, AppHost.send(disabled, "SenhomePush", "addListener", listen), 50));
    }

    @Test
    public void onlyKnownVersionOnePayloadsAreAllowed() {
        assertNotNull(SenhomePushPlugin.allowed(SPACE_READY));
        assertNotNull(SenhomePushPlugin.allowed(
            "{\"version\":1,\"kind\":\"item_3d_ready\",\"resourceType\":\"image_3d\",\"taskId\":\"t\",\"modelId\":\"m\"}"));
        // Rejected: null, non-JSON, version 2, an unknown kind, an item_3d_ready with a resource
        // type other than image_3d, an empty taskId, and a valid payload padded with 4096 extra
        // characters.
        for (String payload : new String[] {null, "not json", "{\"version\":2,\"kind\":\"space_ready\"}",
            "{\"version\":1,\"kind\":\"other\"}",
            "{\"version\":1,\"kind\":\"item_3d_ready\",\"resourceType\":\"video\",\"taskId\":\"t\",\"modelId\":\"m\"}",
            "{\"version\":1,\"kind\":\"item_3d_ready\",\"resourceType\":\"image_3d\",\"taskId\":\"\",\"modelId\":\"m\"}",
            "{\"version\":1,\"kind\":\"space_ready\",\"pad\":\"" + "x".repeat(4096) + "\"}"}) {
            assertNull(payload, SenhomePushPlugin.allowed(payload));
        }
    }

    @Test
    public void appsFlyerIsNotConfigured() throws Exception {
        MainActivity page = AppHost.launch().get();
        JSONObject runtime = AppHost.resolved(AppHost.call(page, "SenclubAppsFlyer", "runtime", null));
        assertEquals("not_configured", runtime.getString("status"));
        assertFalse(runtime.getBoolean("configured"));
        assertEquals("NOT_CONFIGURED", AppHost.rejected(AppHost.call(page, "SenclubAppsFlyer", "enable", null)));
        JSONObject withdrawn = AppHost.resolved(AppHost.call(page, "SenclubAppsFlyer", "withdraw", null));
        // Withdrawing from an unconfigured SDK returns the same runtime state it reported before.
        assertEquals(runtime.toString(), withdrawn.toString());
    }
}
