/*
 * Turns the registration constants compiled into the build into one
 * AttributionProviderRegistration, so every call yields the same field values.
 */
package com.pelverel.sengineaiapp;

/** The provider registration compiled into this build. */
final class AttributionCompiledRegistration {
    private AttributionCompiledRegistration() {}

    static AttributionProviderRegistration read() {
        // The arguments follow the constructor's order: mode, product id, app id, platform,
        // package, market, approval reference and mapping receipt. Several of these take Strings,
        // so a swap would still compile.
        return new AttributionProviderRegistration(
            BuildConfig.SENCLUB_ATTRIBUTION_REGISTRATION_MODE,
            BuildConfig.SENCLUB_ATTRIBUTION_PROVIDER_PRODUCT_ID,
            BuildConfig.SENCLUB_ATTRIBUTION_REGISTRATION_APP_ID,
            BuildConfig.SENCLUB_ATTRIBUTION_REGISTRATION_PLATFORM,
            BuildConfig.SENCLUB_ATTRIBUTION_REGISTRATION_PACKAGE,
            BuildConfig.SENCLUB_ATTRIBUTION_REGISTERED_MARKET,
            BuildConfig.SENCLUB_ATTRIBUTION_BINDING_APPROVAL_REFERENCE,
            BuildConfig.SENCLUB_ATTRIBUTION_MAPPING_RECEIPT_SHA256);
    }
}
