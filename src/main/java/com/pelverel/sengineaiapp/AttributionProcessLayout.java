/*
 * Decides from the runtime mode and process names whether the current process is the host or the
 * SDK process. Both checks need the isolated mode and an application process named exactly like
 * the package. The host is that process, and the SDK process is its name plus ":solar", so at most
 * one check is true.
 */
package com.pelverel.sengineaiapp;

/** Tells the host process from the SDK's ":solar" process of the isolated runtime mode. */
final class AttributionProcessLayout {
    private AttributionProcessLayout() {}

    static boolean host(String mode, String packageName, String applicationProcess, String processName) {
        return isolated(mode, packageName, applicationProcess) && applicationProcess.equals(processName);
    }

    static boolean sdk(String mode, String packageName, String applicationProcess, String processName) {
        return isolated(mode, packageName, applicationProcess)
            && (applicationProcess + ":solar").equals(processName);
    }

    /**
     * Another mode such as "shared", a null package, or an application process named other than
     * the package makes both host and sdk false.
     */
    private static boolean isolated(String mode, String packageName, String applicationProcess) {
        return "isolated-sdk-primary-v1".equals(mode)
            && packageName != null && packageName.equals(applicationProcess);
    }
}
