/*
 * Holds one provider registration record as eight public final fields and answers two questions
 * about it: whether every field is unset, and whether it matches the single Android registration
 * this build expects. AttributionScope uses absent() to fall back to its registration-free checks,
 * and calls validForAndroid() when a registration is present.
 */
package com.pelverel.sengineaiapp;

/** Pins SDK identity, package binding, and registration receipt to the artifact. */
public final class AttributionProviderRegistration {
    public final String mode;
    public final String productId;
    public final int appId;
    public final String platform;
    public final String packageId;
    public final String registeredMarket;
    public final String approvalReference;
    public final String mappingReceiptSHA256;

    public AttributionProviderRegistration(String mode, String productId, int appId, String platform,
                                           String packageId, String registeredMarket,
                                           String approvalReference, String mappingReceiptSHA256) {
        this.mode = mode;
        this.productId = productId;
        this.appId = appId;
        this.platform = platform;
        this.packageId = packageId;
        this.registeredMarket = registeredMarket;
        this.approvalReference = approvalReference;
        this.mappingReceiptSHA256 = mappingReceiptSHA256;
    }

    /**
     * Null and the empty string count the same.
     */
    private static boolean empty(String value) { return value == null || value.length() == 0; }

    /**
     * True only when appId is 0 and all seven string fields are null or empty; a single set field
     * makes the registration present and subject to validForAndroid.
     */
    public boolean absent() {
        return appId == 0 && empty(mode) && empty(productId) && empty(platform)
            && empty(packageId) && empty(registeredMarket) && empty(approvalReference)
            && empty(mappingReceiptSHA256);
    }

    /**
     * The caller's expectedAppId must equal both the build constant and the stored appId, and each
     * string must equal its fixed literal exactly and case-sensitively. The receipt digest must be
     * 64 lowercase hex characters and not all zeros, so an upper-case digest fails.
     */
    public boolean validForAndroid(int expectedAppId) {
        return expectedAppId == BuildConfig.SENCLUB_ATTRIBUTION_APP_ID
            && appId == expectedAppId
            && "shared-package-app-v1".equals(mode)
            && "9149a5dbc594c7df".equals(productId)
            && "android".equals(platform)
            && "com.pelverel.senclub".equals(packageId)
            && "android-cn".equals(registeredMarket)
            && "USER_CURRENT_PENDING_CONFIRMATIONS_APPROVED_20261024".equals(approvalReference)
            && mappingReceiptSHA256 != null
            && mappingReceiptSHA256.matches("[a-f0-9]{64}")
            && !mappingReceiptSHA256.matches("0{64}");
    }
}
