/*
 * Builds the context maps sent with attribution events from build constants. business copies the
 * caller's properties and then lays the fixed fields over them. consent returns the fixed fields
 * plus the current consent version. fixed makes a new map on each call, so the two results never
 * share a map.
 */
package com.pelverel.sengineaiapp;

import java.util.LinkedHashMap;
import java.util.Map;

/** Event properties with the build's fixed fields, which win over a property of the same name. */
final class AttributionCompiledEventContext {
    private AttributionCompiledEventContext() {}

    static Map<String, Object> business(Map<String, Object> properties) {
        Map<String, Object> context = new LinkedHashMap<>(properties);
        // putAll comes after the copy, which is what lets fixed fields win: platform=ios becomes
        // android. A key that was already present keeps its place in the iteration order.
        context.putAll(fixed());
        return context;
    }

    static Map<String, Object> consent() {
        Map<String, Object> context = fixed();
        context.put("consent_version", NativePrivacyState.VERSION);
        return context;
    }

    private static Map<String, Object> fixed() {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("app_version", BuildConfig.VERSION_NAME);
        fields.put("app_build", BuildConfig.VERSION_CODE);
        fields.put("platform", "android");
        fields.put("region", BuildConfig.SENHOME_REGION);
        fields.put("distribution", BuildConfig.SENHOME_DISTRIBUTION);
        fields.put("environment", BuildConfig.SENCLUB_ATTRIBUTION_ENV);
        fields.put("configuration_reference", BuildConfig.SENCLUB_ATTRIBUTION_REFERENCE);
        fields.put("source_commit", BuildConfig.SENCLUB_ATTRIBUTION_SOURCE_COMMIT);
        fields.put("app_id", BuildConfig.SENCLUB_ATTRIBUTION_APP_ID);
        return fields;
    }
}
