/*
 * Chooses "play", "direct" or "unknown" from the package name, the installer and the signer match.
 */
package com.pelverel.sengineaiapp;

/** Picks the update channel from the installer and package provenance. */
final class GlobalAndroidUpdateChannel {
    private GlobalAndroidUpdateChannel() {}

    static String select(String packageName, String installerPackage,
                         boolean releaseSignerMatched, String playPackage,
                         String directPackage) {
        // Either the Play package name or the Play Store installer selects play, checked before
        // direct; playPackage must be non-null because equals is called on it.
        if (playPackage.equals(packageName)
                || "com.android.vending".equals(installerPackage)) return "play";
        // Direct needs both a matched release signer and the direct package name; any other
        // combination yields unknown.
        if (releaseSignerMatched && directPackage.equals(packageName)) return "direct";
        return "unknown";
    }
}
