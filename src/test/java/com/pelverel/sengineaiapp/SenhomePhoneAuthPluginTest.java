/*
 * Tests the phone-number login: the plugin's failure answer when no carrier network is present,
 * and the sheet's size and layout offsets. The sizes come from SenclubPhoneAuthGeometry, and
 * SenclubPhoneAuthAppearance fills an AuthUIConfig. That config's private map is read back through
 * reflection to check the layout.
 */
package com.pelverel.sengineaiapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.ResultCode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SenhomePhoneAuthPluginTest {
    @Test
    public void loginBuildsTheSheetAsksTheSdkAndReportsItsFailure() throws Exception {
        AppHost.prepare();
        AppHost.consent(true);
        MainActivity page = AppHost.launch().get();
        JSONObject answer = AppHost.call(page, "SenhomePhoneAuth", "login", null);
        // Robolectric has no carrier network, so the login is rejected and the SDK's result code
        // is passed through in the error data.
        assertEquals("PHONE_AUTH_UNAVAILABLE", AppHost.rejected(answer));
        assertEquals(ResultCode.CODE_ERROR_NO_CARRIER_NETWORK, answer.getJSONObject("error").getJSONObject("data").getString("resultCode"));
    }

    @Test
    public void theSheetFitsTheWindow() {
        // Each case gives window width, window height and density; the 20x20 case shows neither
        // dimension drops below 1.
        assertArrayEquals(new int[] {480, 504}, SenclubPhoneAuthGeometry.size(1080, 2340, 3f));
        assertArrayEquals(new int[] {452, 376}, SenclubPhoneAuthGeometry.size(480, 800, 0.75f));
        assertArrayEquals(new int[] {1, 1}, SenclubPhoneAuthGeometry.size(20, 20, 2f));
        // The same width with a 300-pixel height keeps the width at 480 but shrinks the height
        // from 504 to 276.
        assertArrayEquals(new int[] {480, 276}, SenclubPhoneAuthGeometry.size(1080, 300, 3f));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> values(AuthUIConfig config) throws Exception {
        // Reads the config's private "values" field, so renaming that field in the library breaks
        // these tests.
        Field values = AuthUIConfig.class.getDeclaredField("values");
        values.setAccessible(true);
        return (Map<String, Object>) values.get(config);
    }

    @Test
    public void aShortWindowGetsTheCompactLayout() throws Exception {
        // The qualifiers apply to activities built afterwards, so each create gets a fresh
        // activity with the new window size.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-mdpi");
        Map<String, Object> tall = values(SenclubPhoneAuthAppearance.create(
            Robolectric.buildActivity(Activity.class).setup().get(), "terms", "privacy"));
        // The dialog width is the 360 dp window width less 28.
        assertEquals(360 - 28, tall.get("dialogWidth"));
        assertEquals(376, tall.get("dialogHeight"));
        assertEquals(68, tall.get("numFieldOffsetY"));
        assertEquals(151, tall.get("logBtnOffsetY"));

        RuntimeEnvironment.setQualifiers("w360dp-h300dp-mdpi");
        Map<String, Object> compact = values(SenclubPhoneAuthAppearance.create(
            Robolectric.buildActivity(Activity.class).setup().get(), "terms", "privacy"));
        // At 300 dp high, the compact layout gives a shorter dialog and moves each element up
        // compared with the tall case.
        assertEquals(276, compact.get("dialogHeight"));
        assertEquals(48, compact.get("numFieldOffsetY"));
        assertEquals(87, compact.get("sloganOffsetY"));
        assertEquals(116, compact.get("logBtnOffsetY"));
        assertEquals(174, compact.get("switchOffsetY"));
    }
}
