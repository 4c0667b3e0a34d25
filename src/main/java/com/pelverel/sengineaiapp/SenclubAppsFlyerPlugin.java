/*
 * Capacitor plugin for the global AppsFlyer provider that reports it as not configured on Android:
 * runtime resolves fixed status fields, enable always rejects, and withdraw returns the same
 * status as runtime.
 */
package com.pelverel.sengineaiapp;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SenclubAppsFlyer")
public final class SenclubAppsFlyerPlugin extends Plugin {
  /** Reports that AppsFlyer is not configured on Android. */
  @PluginMethod
  public void runtime(PluginCall call) {
    call.resolve(new JSObject()
        .put("provider", "appsflyer")
        .put("region", "global")
        .put("platform", "android")
        .put("applicationId", getContext().getPackageName())
        .put("configured", false)
        .put("status", "not_configured")
        .put("consent", "not_granted"));
  }

  @PluginMethod
  public void enable(PluginCall call) {
    // Rejects with error code NOT_CONFIGURED.
    call.reject("AppsFlyer registration is not configured", "NOT_CONFIGURED");
  }

  @PluginMethod
  public void withdraw(PluginCall call) { runtime(call); }
}
