/*
 * Decides whether CN users must consent by comparing the stored accepted version with VERSION, and
 * records acceptance through a pluggable Store.
 */
package com.pelverel.sengineaiapp;

public final class NativePrivacyState {
  public static final String VERSION = "cn-app-privacy-20261101-b058699a6e47";
  public interface Store {
    String acceptedVersion();
    boolean acceptVersion(String version, boolean usageAnalysis);
  }
  private final Store store;
  public NativePrivacyState(Store store) { this.store = store; }
  public boolean requiresConsent(String region) {
    if (!"CN".equals(region)) return false;
    // A throwing store counts as not accepted, and accept() then reports false, so the gate stays
    // shown.
    try { return !VERSION.equals(store.acceptedVersion()); } catch (RuntimeException occurred) { return true; }
  }
  public boolean accept(boolean usageAnalysis) {
    try { return store.acceptVersion(VERSION, usageAnalysis); } catch (RuntimeException occurred) { return false; }
  }
}
