package com.pelverel.sengineaiapp;

import android.content.Context;

import com.getcapacitor.JSObject;

import java.time.Instant;
import java.util.Map;

/** The one envelope a business event must fit, checked in the host and again in the SDK process. */
public final class AttributionJourneyContract {
    private static final String SNAKE_CASE = "[a-z][a-z0-9_]{0,63}";

    private AttributionJourneyContract() {}

    /**
     * Returns null unless id is a lowercase UUID, name and every key are snake_case, occurredAt is
     * an instant from 120 s before nowMs to 5 s after it, every value is a String, a Boolean or a
     * finite Number, and the stored consent of the current version includes usage analysis.
     */
    public static AttributionBusinessEvent parse(Context context, String id, String name,
                                                 String occurredAt, Map<String, Object> properties,
                                                 long nowMs) {
        if (id == null || !id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
            || name == null || !name.matches(SNAKE_CASE)
            || occurredAt == null || properties == null) return null;
        long at;
        try {
            at = Instant.parse(occurredAt).toEpochMilli();
        } catch (RuntimeException invalid) {
            return null;
        }
        // The SDK process remembers ids for 125 s, so an accepted event can never be resent
        // unnoticed.
        if (at < nowMs - 120_000L || at > nowMs + 5_000L) return null;
        for (Map.Entry<String, Object> property : properties.entrySet()) {
            Object value = property.getValue();
            if (property.getKey() == null || !property.getKey().matches(SNAKE_CASE)) return null;
            if (value instanceof Number ? !Double.isFinite(((Number) value).doubleValue())
                : !(value instanceof String) && !(value instanceof Boolean)) return null;
        }
        // The consent sheet's one box is the consent to usage analysis.
        JSObject consent = NativePrivacyGate.receipt(context, BuildConfig.SENHOME_REGION);
        if (consent == null || !consent.optBoolean("analysis", false)) return null;
        return new AttributionBusinessEvent(id, name, occurredAt, properties);
    }
}
