/*
 * Decides whether attribution may run for a region, environment and app id, optionally with a
 * provider registration. Only region "CN" ever passes. The test environment accepts one fixed app
 * id, while production needs a package-bound authorization plus either an allowed app id or, when
 * a registration is present, that registration's validForAndroid() check. The businessValid()
 * overloads demand the package-bound authorization in every environment.
 */
package com.pelverel.sengineaiapp;

/** Product-cell guard kept independent from Android UI and the vendor SDK. */
public final class AttributionScope {
    private AttributionScope() {}

    /** Business use additionally requires a package-bound runtime authorization. */
    public static boolean businessValid(String region, String environment,
                                        int attributionAppId,
                                        String runtimeAuthorization,
                                        String packageCredentialSHA1) {
        // Because packageBound is checked first, the test environment's app id alone is not enough
        // here.
        return AttributionRuntimeAuthorization.packageBound(
            runtimeAuthorization, packageCredentialSHA1)
            && valid(region, environment, attributionAppId,
                runtimeAuthorization, packageCredentialSHA1);
    }

    public static boolean valid(String region, String environment, int attributionAppId,
                                String runtimeAuthorization, String packageCredentialSHA1) {
        if (!"CN".equals(region)) return false;
        // In test, the app id must be exactly 49643, and the authorization and credential are not
        // examined.
        if ("test".equals(environment)) return attributionAppId == 49643;
        if (!"prod".equals(environment)) return false;
        // In production the id must be positive and differ from the four listed values, and the
        // authorization must be package-bound.
        return attributionAppId > 0
            && attributionAppId != 49643
            && attributionAppId != 50176
            && attributionAppId != 49654
            && attributionAppId != 49655
            && AttributionRuntimeAuthorization.packageBound(
                runtimeAuthorization, packageCredentialSHA1);
    }

    public static boolean valid(String region, String environment, int attributionAppId,
                                String runtimeAuthorization, String packageCredentialSHA1,
                                AttributionProviderRegistration registration) {
        // A null or all-unset registration falls back to the five-argument check.
        if (registration == null || registration.absent())
            return valid(region, environment, attributionAppId,
                runtimeAuthorization, packageCredentialSHA1);
        // A present registration is accepted only in CN production; the test environment fails
        // even with id 49643.
        return "CN".equals(region) && "prod".equals(environment)
            && AttributionRuntimeAuthorization.packageBound(
                runtimeAuthorization, packageCredentialSHA1)
            && registration.validForAndroid(attributionAppId);
    }

    public static boolean businessValid(String region, String environment,
                                        int attributionAppId,
                                        String runtimeAuthorization,
                                        String packageCredentialSHA1,
                                        AttributionProviderRegistration registration) {
        return AttributionRuntimeAuthorization.packageBound(
            runtimeAuthorization, packageCredentialSHA1)
            && valid(region, environment, attributionAppId,
                runtimeAuthorization, packageCredentialSHA1, registration);
    }
}
