/*
 * Decides whether an attribution runtime grant is acceptable: packageBound() checks the mode and
 * the hash, and valid() adds a time window.
 */
package com.pelverel.sengineaiapp;

/** Accepts only a package-bound startup grant or an unexpired buildtime lease. */
public final class AttributionRuntimeAuthorization {
    public static boolean packageBound(String mode, String hash) {
        return "signed-package-consent-v1".equals(mode)
            && hash != null && hash.matches("[a-f0-9]{40}");
    }

    public static boolean valid(String mode, String hash, long issuedAt, long expiresAt, long now) {
        // The window must start after zero, end after it starts, span at most 24 hours (86,400,000
        // ms) and not start after now.
        if (issuedAt <= 0L || expiresAt <= issuedAt
            || expiresAt - issuedAt > 24L * 60L * 60L * 1000L
            || now < issuedAt) return false;
        // A package-bound grant ignores expiresAt once the window checks hold; only the build
        // lease also needs now before expiresAt.
        return packageBound(mode, hash) || ("build-lease-v2".equals(mode) && now < expiresAt);
    }

    private AttributionRuntimeAuthorization() {}
}
