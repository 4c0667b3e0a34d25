package com.pelverel.sengineaiapp;

/** The persisted attribution grant: granted with a namespace, later withdrawn, or never saved. */
public final class AttributionGrantState {
  public interface Store {
    /** "granted", "withdrawn", or "" when nothing was ever saved. */
    String state();
    String namespace();
    boolean save(String state, String namespace);
  }
  private final Store store;
  public AttributionGrantState(Store store) { this.store = store; }
  /** A namespace is the plugin's token: a UUID without hyphens, 32 lowercase hex characters. */
  public static boolean validNamespace(String namespace) {
    return namespace != null && namespace.matches("[a-f0-9]{32}");
  }
  public boolean granted() { return "granted".equals(store.state()); }
  public boolean retired() { return "withdrawn".equals(store.state()); }
  /** No grant or withdrawal was ever saved, so consent from an older lifecycle is unknown. */
  public boolean legacyUnknown() { return store.state().isEmpty(); }
  public String namespace() { return store.namespace(); }
  public boolean beginExplicit(String token) {
    if (!validNamespace(token)) return false;
    // A store that throws counts as a failed save.
    try { return store.save("granted", token); } catch (RuntimeException occurred) { return false; }
  }
  /** The namespace is kept, so the SDK's scoped storage stays findable. */
  public boolean withdraw() {
    try { return store.save("withdrawn", store.namespace()); } catch (RuntimeException occurred) { return false; }
  }
}
