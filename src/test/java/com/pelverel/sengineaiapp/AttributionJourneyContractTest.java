/*
 * Checks AttributionJourneyContract.parse at each edge of its envelope against a fixed clock, and
 * its need for the current consent to usage analysis. Also checks that
 * AttributionCompiledEventContext lets the build's fixed fields win over event properties.
 */
package com.pelverel.sengineaiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AttributionJourneyContractTest {
    /**
     * With a fixed now, the accepted window runs exactly from 120 s before this instant to 5 s
     * after it.
     */
    private static final long NOW = Instant.parse("2026-12-17T08:00:00Z").toEpochMilli();
    private static final String ID = "0f8fad5b-d9cb-469f-a165-70867728950e";
    private final Context context = RuntimeEnvironment.getApplication();

    private AttributionBusinessEvent parse(String id, String name, String at, Map<String, Object> properties) {
        return AttributionJourneyContract.parse(context, id, name, at, properties, NOW);
    }

    @Test
    public void anEventPassesOnlyInsideTheEnvelope() {
        // Consent with analysis must be stored first, or every parse below would return null for
        // that reason alone.
        AppHost.consent(true);
        AttributionBusinessEvent event = parse(ID, "login_request_result", "2026-12-17T07:58:00Z",
            Map.of("login_method", "phone", "first", true, "attempt", 2.5));
        assertNotNull(event);
        // The event's properties are read-only.
        assertThrows(UnsupportedOperationException.class, () -> event.properties.put("x", 1));
        // Exactly 5 s ahead is still accepted, and an empty property map is allowed.
        assertNotNull(parse(ID, "a", "2026-12-17T08:00:05Z", Collections.emptyMap()));
        assertNull(parse(ID.toUpperCase(), "a", "2026-12-17T08:00:00Z", Collections.emptyMap()));
        // The hyphenless form of the same UUID is rejected, as is the uppercase form above.
        assertNull(parse("0f8fad5bd9cb469fa16570867728950e", "a", "2026-12-17T08:00:00Z", Collections.emptyMap()));
        assertNull(parse(ID, "Login", "2026-12-17T08:00:00Z", Collections.emptyMap()));
        // A name may have at most 64 characters: one leading letter plus 63 more.
        assertNull(parse(ID, "a".repeat(65), "2026-12-17T08:00:00Z", Collections.emptyMap()));
        // One millisecond beyond either edge is rejected.
        assertNull(parse(ID, "a", "2026-12-17T07:57:59.999Z", Collections.emptyMap()));
        assertNull(parse(ID, "a", "2026-12-17T08:00:05.001Z", Collections.emptyMap()));
        assertNull(parse(ID, "a", "yesterday", Collections.emptyMap()));
        assertNull(parse(ID, "a", "2026-12-17T08:00:00Z", Map.of("Bad", 1)));
        assertNull(parse(ID, "a", "2026-12-17T08:00:00Z", Map.of("ratio", Double.NaN)));
        // A nested map is neither a String, a Boolean nor a Number.
        assertNull(parse(ID, "a", "2026-12-17T08:00:00Z", Map.of("nested", Collections.emptyMap())));
    }

    @Test
    public void anEventNeedsTheCurrentConsentToUsageAnalysis() {
        // No consent has been stored in this test yet, so parse returns null.
        assertNull(parse(ID, "a", "2026-12-17T08:00:00Z", Collections.emptyMap()));
        AppHost.consent(false);
        assertNull(parse(ID, "a", "2026-12-17T08:00:00Z", Collections.emptyMap()));
        // Consent saved under another version counts as none, even with analysis set.
        context.getSharedPreferences("senclub.app-privacy.v1", Context.MODE_PRIVATE).edit()
            .putString("acceptedVersion", "cn-app-privacy-old").putBoolean("usageAnalysis", true).commit();
        assertNull(parse(ID, "a", "2026-12-17T08:00:00Z", Collections.emptyMap()));
    }

    @Test
    public void theBuildsFixedFieldsWinOverProperties() {
        Map<String, Object> business = AttributionCompiledEventContext.business(Map.of("platform", "ios", "screen", "home"));
        assertEquals("android", business.get("platform"));
        assertEquals("home", business.get("screen"));
        // app_id comes from the build's configuration, not from the properties.
        assertEquals(49643, business.get("app_id"));
        assertEquals(NativePrivacyState.VERSION, AttributionCompiledEventContext.consent().get("consent_version"));
    }
}
