package com.pelverel.sengineaiapp;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** One business event that passed AttributionJourneyContract. */
public final class AttributionBusinessEvent {
    public final String id;
    public final String name;
    public final String occurredAt;
    /** A read-only copy that keeps the caller's key order. */
    public final Map<String, Object> properties;

    AttributionBusinessEvent(String id, String name, String occurredAt, Map<String, Object> properties) {
        this.id = id;
        this.name = name;
        this.occurredAt = occurredAt;
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
    }
}
