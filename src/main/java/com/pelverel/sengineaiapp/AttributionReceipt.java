/*
 * Builds redacted attribution receipts as unmodifiable, insertion-ordered maps: result() for a
 * callback payload and failure() for an error code. Both start from base(), which checks the kind
 * and stamps the source, the time, a random receipt id and an unacknowledged flag. result() then
 * keeps only payload values that pass label(), so other SDK fields never reach the receipt.
 */
package com.pelverel.sengineaiapp;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Redacted, immutable receipt for one active-window SDK callback. */
public final class AttributionReceipt {
    private AttributionReceipt() {}

    /**
     * Null data, or a channel id or name that fails label(), yields an invalid_result receipt that
     * holds only the base fields.
     */
    public static Map<String, Object> result(String kind, Map<String, ?> data, long receivedAtMs) {
        Map<String, Object> receipt = base(kind, receivedAtMs);
        if (data == null) {
            receipt.put("status", "invalid_result");
            return Collections.unmodifiableMap(receipt);
        }
        String channelId = label(data.get("channel_id"));
        String channelName = label(data.get("channel_name"));
        if (channelId == null || channelName == null) {
            receipt.put("status", "invalid_result");
            return Collections.unmodifiableMap(receipt);
        }
        receipt.put("status", "received");
        receipt.put("channelId", channelId);
        receipt.put("channelName", channelName);
        // Both channel signals must agree for organic. Id "-1" with name "Organic" gives organic;
        // id "-1" with name "Promo", or id "42" with name "organic", gives unknown; id "42" with
        // name "Promo" gives attributed.
        receipt.put("classification",
            ("-1".equals(channelId) && "organic".equalsIgnoreCase(channelName))
                ? "organic"
                : ("-1".equals(channelId) || "organic".equalsIgnoreCase(channelName)
                    ? "unknown"
                    : "attributed"));
        // Optional fields are renamed to camelCase keys and are left out when missing or not a
        // valid label.
        copy(receipt, data, "attribution_type", "attributionType");
        copy(receipt, data, "attribution_touch_type", "touchType");
        copy(receipt, data, "turl_campaign_id", "campaignId");
        copy(receipt, data, "turl_campaign_name", "campaignName");
        return Collections.unmodifiableMap(receipt);
    }

    public static Map<String, Object> failure(String kind, int errorCode, long receivedAtMs) {
        Map<String, Object> receipt = base(kind, receivedAtMs);
        receipt.put("status", "failed");
        receipt.put("errorCode", errorCode);
        return Collections.unmodifiableMap(receipt);
    }

    private static Map<String, Object> base(String kind, long receivedAtMs) {
        // Any other kind, including null, throws before a map is built, so both public methods
        // reject it.
        if (!"acquisition".equals(kind) && !"retargeting".equals(kind)) {
            throw new IllegalArgumentException("Attribution kind required");
        }
        Map<String, Object> receipt = new LinkedHashMap<>();
        receipt.put("kind", kind);
        receipt.put("source", "sdk_callback");
        receipt.put("receivedAtMs", receivedAtMs);
        // A fresh random UUID per call, so two receipts for the same callback still differ.
        receipt.put("receiptUUID", UUID.randomUUID().toString());
        receipt.put("businessEventAcknowledged", false);
        return receipt;
    }

    private static void copy(Map<String, Object> receipt, Map<String, ?> data, String source, String output) {
        String value = label(data.get(source));
        if (value != null) receipt.put(output, value);
    }

    private static String label(Object value) {
        if (!(value instanceof String)) return null;
        String text = (String) value;
        // Accepts only 1 to 120 characters of letters, digits, space, underscore, period, comma,
        // parentheses and hyphen. "Spring_Sale (2)" passes, while "a/b", "" or a non-String
        // returns null.
        if (text.isEmpty() || text.length() > 120 || !text.matches("[\\p{L}\\p{N} _.,()\\-]{1,120}")) return null;
        return text;
    }
}
