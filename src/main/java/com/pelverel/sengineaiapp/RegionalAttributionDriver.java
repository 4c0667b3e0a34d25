/*
 * Runs Solar Engine attribution in a service process and drives it from the app over a raw Binder
 * protocol. beginWindow binds SolarAttributionService and sends BEGIN with a callback binder, the
 * receipt and the grant namespace, then keeps the process ID the service reports. Through that
 * callback the other side answers once on RESULT with "started:<uuid>" and sends JSON receipts on
 * ATTRIBUTION. business forwards events as BUSINESS transactions and records their status, and
 * stop kills the reported process and waits for its binder to die. The static initialize,
 * submitBusiness and attributionListener call the SDK directly in whatever process runs them, and
 * every step rechecks current.valid() so that a stale generation yields "blocked".
 */
package com.pelverel.sengineaiapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.reyun.solar.engine.OnAttributionListener;
import com.reyun.solar.engine.SolarEngineConfig;
import com.reyun.solar.engine.SolarEngineManager;
import com.reyun.solar.engine.infos.PresetEventType;
import com.reyun.solar.engine.infos.SECustomEventModel;
import com.reyun.solar.engine.infos.SELoginEventModel;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Attribution driver that runs Solar Engine behind a bound service in a separate process. */
public final class RegionalAttributionDriver implements AttributionDriver {
  /**
   * Interface token written into every parcel; enforceInterface on the callback rejects parcels
   * carrying any other token.
   */
  static final String DESCRIPTOR = "com.pelverel.senclub.SolarAttribution.v1";
  /**
   * Transaction codes both processes must agree on; BEGIN and BUSINESS are sent to the service,
   * and the callback binder handles only RESULT and ATTRIBUTION.
   */
  static final int BEGIN = IBinder.FIRST_CALL_TRANSACTION;
  static final int RESULT = IBinder.FIRST_CALL_TRANSACTION + 1;
  static final int BUSINESS = IBinder.FIRST_CALL_TRANSACTION + 2;
  static final int ATTRIBUTION = IBinder.FIRST_CALL_TRANSACTION + 3;

  private final Context context;
  private ServiceConnection connection;
  /**
   * Set in onServiceConnected and read without locking by business and stop.
   */
  private volatile IBinder remote;
  /**
   * Stays -1 until the service reports a positive PID other than this process's PID.
   */
  private volatile int sdkPid = -1;
  /**
   * retired is set only by stop and never cleared, so after stop the driver answers "blocked" for
   * good.
   */
  private volatile boolean bound, retired;
  private volatile String nativeEventUUID;
  private volatile String installEventUUID;
  private volatile String businessEventUUID, businessEventName;
  /**
   * Status of the last forwarded event: "none" before any, "unknown" while a transaction is in
   * flight or after one fails, otherwise the string the service returned.
   */
  private volatile String businessStatus = "none";
  private volatile int businessAttempts, businessSubmitted;
  /**
   * Replaced as a whole by unmodifiable maps, so a reader holding an earlier reference never sees
   * it change.
   */
  private volatile Map<String, Object> acquisition = Collections.emptyMap();
  private volatile Map<String, Object> retargeting = Collections.emptyMap();
  /**
   * One count, released by binder death, disconnect, a dead or null binding, or a failed bind;
   * stop waits on it to confirm the service is gone.
   */
  private final CountDownLatch dead = new CountDownLatch(1);

  /** Keeps only the application context; the second argument is not used. */
  public RegionalAttributionDriver(Context context, String nativeUserId) {
    this.context = context.getApplicationContext();
  }

  /**
   * Null until an ATTRIBUTION receipt of kind "installation" with a well-formed UUID arrives.
   */
  public String installationEventUUID() { return installEventUUID; }

  public String lastNativeEventUUID() { return nativeEventUUID; }
  public String lastBusinessEventUUID() { return businessEventUUID; }
  public String lastBusinessEventName() { return businessEventName; }
  public String lastBusinessStatus() { return businessStatus; }
  public int businessAttemptCount() { return businessAttempts; }
  public int businessSdkSubmittedCount() { return businessSubmitted; }
  public Map<String, Object> lastAcquisitionAttribution() { return acquisition; }
  public Map<String, Object> lastRetargetingAttribution() { return retargeting; }
  @Override public String provider() { return "solarengine"; }
  @Override public String version() { return "1.3.4"; }

  /**
   * Starting without a receipt is always refused; only beginWindow can start the SDK.
   */
  @Override public void begin(Current current, Completion completion) { completion.finish("blocked"); }

  @Override public void beginWindow(final String receipt, final Current current, Completion completion) {
    // The result handler, the connection callbacks and the timeout all race to finish; the flag
    // lets only the first reach the caller's completion.
    final AtomicBoolean once = new AtomicBoolean();
    final Completion guarded = result -> { if (once.compareAndSet(false, true)) completion.finish(result); };
    // Fail the start if no result has arrived within ten seconds.
    new Handler(Looper.getMainLooper()).postDelayed(() -> { if (once.compareAndSet(false, true)) { stop(); completion.finish("start_failed"); } }, 10000);
    // The timeout is posted before this check, so it still fires later but finds the flag already
    // set and does nothing.
    if (retired || !current.valid()) { guarded.finish("blocked"); return; }
    final Binder callback = new Binder() {
      @Override protected boolean onTransact(int code, Parcel in, Parcel out, int flags) {
        // Returning false tells Binder the code was not handled.
        if (code != RESULT && code != ATTRIBUTION) return false;
        in.enforceInterface(DESCRIPTOR);
        // Only callers running under this app's own UID are accepted.
        if (Binder.getCallingUid() != android.os.Process.myUid()) return false;
        if (code == ATTRIBUTION) {
          String payload = in.readString();
          // A receipt is accepted only while its service generation is current.
          if (retired || !current.valid() || payload == null || payload.length() > 2048) return false;
          try {
            JSONObject json = new JSONObject(payload);
            Map<String, Object> value = new LinkedHashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext();) {
              String name = keys.next();
              value.put(name, json.get(name));
            }
            // UUID.randomUUID().toString() gives 8-4-4-4-12 lowercase hex groups, 36 characters in
            // all, which this pattern accepts; an installation receipt with any other value is
            // ignored but still answered with true.
            if ("installation".equals(json.optString("kind")) && json.optString("eventUUID").matches("[a-f0-9-]{36}")) {
              installEventUUID = json.optString("eventUUID");
            } else if ("acquisition".equals(json.optString("kind"))) {
              // The whole payload is kept, kind included; receipts of any other kind are accepted
              // and dropped.
              acquisition = Collections.unmodifiableMap(value);
            } else if ("retargeting".equals(json.optString("kind"))) {
              retargeting = Collections.unmodifiableMap(value);
            }
            return true;
          } catch (Exception error) { return false; }
        }
        // From here on the code is RESULT, which carries the start outcome.
        String value = in.readString();
        if (retired || !current.valid()) { stop(); guarded.finish("blocked"); return true; }
        if (value != null && value.matches("started:[a-f0-9-]{36}")) {
          // "started:" is 8 characters, so substring(8) leaves exactly the 36-character UUID.
          nativeEventUUID = value.substring(8);
          guarded.finish("started");
        } else guarded.finish("start_failed");
        return true;
      }
    };
    connection = new ServiceConnection() {
      @Override public void onServiceConnected(ComponentName name, IBinder service) {
        // Published before any check so stop can still reach the service when the start is
        // refused.
        remote = service;
        try {
          // The death recipient lets stop tell when the killed process is really gone.
          service.linkToDeath(() -> dead.countDown(), 0);
          // Unbinds without sending BEGIN when the generation went stale before the connection
          // arrived.
          if (retired || !current.valid()) { release(); guarded.finish("blocked"); return; }
          Parcel in = Parcel.obtain(), out = Parcel.obtain();
          try {
            in.writeInterfaceToken(DESCRIPTOR);
            in.writeStrongBinder(callback);
            in.writeString(receipt);
            // The service receives the same grant namespace, so its storage is scoped like this
            // side's.
            in.writeString(AttributionGrantPreferences.open(context).namespace());
            // transact returns false when the remote side did not handle the code.
            if (!service.transact(BEGIN, in, out, 0)) throw new RemoteException();
            // Rethrows an exception the service wrote into the reply; the catch below turns it
            // into "start_failed".
            out.readException();
            // The SDK service must report a process ID distinct from this one; only that
            // PID is later eligible to be killed on stop.
            int reported = out.readInt();
            if (reported <= 0 || reported == android.os.Process.myPid()) throw new RemoteException();
            sdkPid = reported;
          } finally { in.recycle(); out.recycle(); }
          // The generation can go stale during the synchronous BEGIN call, so it is checked again
          // once the PID is stored.
          if (retired || !current.valid()) { stop(); guarded.finish("blocked"); }
        } catch (Exception error) { stop(); guarded.finish("start_failed"); }
      }
      @Override public void onServiceDisconnected(ComponentName name) { dead.countDown(); }
      @Override public void onBindingDied(ComponentName name) { dead.countDown(); }
      // The service returned no binder, so no further callbacks will come.
      @Override public void onNullBinding(ComponentName name) { dead.countDown(); guarded.finish("start_failed"); }
    };
    // BIND_AUTO_CREATE starts the service if it is not running; the result arrives later through
    // the callback binder.
    bound = context.bindService(new Intent(context, SolarAttributionService.class), connection, Context.BIND_AUTO_CREATE);
    // When the bind fails no connection callback will run, so the latch is released here and stop
    // does not wait for a death that cannot happen.
    if (!bound) { dead.countDown(); guarded.finish("start_failed"); }
  }

  @Override public String business(String receipt, AttributionBusinessEvent event, Current current) {
    IBinder service = remote;
    // Before the service connects, or after its binder dies, events are refused rather than
    // queued.
    if (retired || event == null || service == null || !service.isBinderAlive() || !current.valid()) return "blocked";
    Parcel in = Parcel.obtain(), out = Parcel.obtain();
    try {
      // Serialize the complete context before any accounting.
      JSONObject context = new JSONObject(event.properties);
      in.writeInterfaceToken(DESCRIPTOR);
      in.writeString(receipt);
      in.writeString(AttributionGrantPreferences.open(this.context).namespace());
      in.writeString(event.id);
      in.writeString(event.name);
      in.writeString(event.occurredAt);
      in.writeString(context.toString());
      // Rechecked after serialization so the counters only move for events that are actually sent.
      if (retired || !current.valid()) return "blocked";
      businessEventUUID = event.id;
      businessEventName = event.name;
      // Set to "unknown" before the call, so a transaction that throws or is not handled leaves
      // that status in place.
      businessStatus = "unknown";
      businessAttempts++;
      if (!service.transact(BUSINESS, in, out, 0)) return "unknown";
      out.readException();
      // businessSubmitted grows only when the service answers exactly "sdk_submitted".
      businessStatus = out.readString();
      if ("sdk_submitted".equals(businessStatus)) businessSubmitted++;
      return businessStatus;
    } catch (Exception error) { businessStatus = "unknown"; return "unknown"; }
    finally { in.recycle(); out.recycle(); }
  }

  /**
   * Submits one business event to the Solar Engine instance of this process, with the event's
   * UUID in its properties.
   */
  public static String submitBusiness(AttributionBusinessEvent event, Current current) {
    if (event == null || !current.valid()) return "blocked";
    try {
      // The three fields put next replace any keys of the same name coming from the compiled
      // properties.
      JSONObject context = new JSONObject(AttributionCompiledEventContext.business(event.properties));
      context.put("event_uuid", event.id);
      context.put("event_source", "native_android_sdk");
      context.put("occurred_at", event.occurredAt);
      // Last validity check before the event is handed to the SDK.
      if (!current.valid()) return "blocked";
      // Login results go through trackAppLogin with "success"; a login_method that is not a String
      // fails the cast and ends in "unknown" through the catch.
      if ("login_request_result".equals(event.name)) {
        SolarEngineManager.getInstance().trackAppLogin(new SELoginEventModel(
            (String) event.properties.get("login_method"), "success", context));
      } else {
        SolarEngineManager.getInstance().track(new SECustomEventModel(event.name, null, context));
      }
      // Means the event was handed to the SDK, not that it was delivered.
      return "sdk_submitted";
    } catch (Exception error) { return "unknown"; }
  }

  /**
   * bound is cleared first so repeated calls unbind only once; the IllegalArgumentException
   * unbindService throws for a connection it does not know is swallowed.
   */
  private void release() { if (bound) { bound = false; try { context.unbindService(connection); } catch (IllegalArgumentException ignored) {} } }

  @Override public boolean stop() {
    // Set first so callbacks still in flight see retired and finish with "blocked".
    retired = true;
    IBinder service = remote;
    // With no connection yet there is nothing to kill; once release runs bound is false, so this
    // returns true.
    if (service == null) { release(); return !bound; }
    // The process is killed only if the binder is alive and the PID came from BEGIN; otherwise the
    // service is just unbound.
    if (service.isBinderAlive() && sdkPid > 0 && sdkPid != android.os.Process.myPid()) android.os.Process.killProcess(sdkPid);
    else release();
    boolean confirmed = !service.isBinderAlive();
    // Blocks the calling thread for up to 1200 ms; an interrupt ends the wait, keeps the interrupt
    // flag set and leaves the result unconfirmed.
    if (!confirmed) try { confirmed = dead.await(1200, TimeUnit.MILLISECONDS); } catch (InterruptedException error) { Thread.currentThread().interrupt(); }
    release();
    return confirmed;
  }

  @Override public boolean runtimeStopSupported() { return true; }

  /**
   * Reports success without touching the per-namespace UUIDs kept in preferences.
   */
  @Override public boolean clearIdentity() {
    return true;
  }

  /**
   * Initializes Solar Engine with storage scoped to the current grant namespace, provided the
   * generation is still valid.
   */
  public static void initialize(Context context, final Current current, final Completion completion) {
    if (!current.valid()) { completion.finish("blocked"); return; }
    String namespace = AttributionGrantPreferences.open(context).namespace();
    // The namespace is checked here as well as in ScopedSolarContext, so a bad one finishes as
    // "blocked" instead of throwing.
    if (!AttributionGrantState.validNamespace(namespace)) { completion.finish("blocked"); return; }
    final Context scoped = new ScopedSolarContext(context, namespace);
    // The settings turn off device identifiers, ad personalization, deferred deep links and device
    // traits such as locale, screen size and network type, and mark the user as in a GDPR area.
    SolarEngineConfig config = new SolarEngineConfig.Builder()
        .supportMultiProcess(true).enableAttribution(true).enableSeparatedAttribution(true)
        .enableAnalytics(true).isDebugModel(false)
        .isGDPRArea(true).adPersonalizationEnabled(false).adUserDataEnabled(false)
        .isOAIDEnabled(false).isImeiEnabled(false).isAndroidIDEnabled(false)
        .withDisableOAIDRetry(true).witDisableGAIDRetry(true).enableDeferredDeeplink(false)
        .enableLanguage(false).enableLocale(false).enableTimeZone(false).enableScreenWH(false)
        .enableDensity(false).enableNetworkType(false).enableUA(false).enableIPV6Address(false)
        .build();
    // Event identifiers are kept per grant namespace.
    SharedPreferences solarIdentity = context.getSharedPreferences(
        "senclub.attribution.receipts.v1." + namespace, Context.MODE_PRIVATE);
    String installationEventUUID = solarIdentity.getString("installation_event_uuid", null);
    // Reused on later starts, so one namespace keeps the same installation UUID across restarts.
    if (installationEventUUID == null) {
      installationEventUUID = UUID.randomUUID().toString();
      // The new identifier must be stored durably before anything uses it.
      if (!solarIdentity.edit().putString("installation_event_uuid",
          installationEventUUID).commit()) {
        completion.finish("start_failed");
        return;
      }
    }
    // Both listeners stamp their receipts with the same installation UUID.
    config.setUAAttributionListener(attributionListener(context, current, "acquisition", installationEventUUID));
    config.setREAttributionListener(attributionListener(context, current, "retargeting", installationEventUUID));
    SolarEngineManager engine = SolarEngineManager.getInstance();
    // Auto-tracking is turned off before preInit, so only explicit track calls send events.
    engine.disableAutoTrack();
    engine.disableAutoTrackAppClick();
    engine.disableAutoTrackApViewScreen();
    engine.preInit(scoped, "YOUR_SOLAR_ENGINE_APP_KEY");
    try {
      // Install preset properties are set before initialize so they carry the installation event
      // UUID.
      JSONObject install = new JSONObject(AttributionCompiledEventContext.business(Collections.emptyMap()));
      install.put("event_uuid", installationEventUUID);
      install.put("event_source", "native_android_sdk");
      if (!current.valid()) { completion.finish("blocked"); return; }
      engine.setPresetEventProperties(PresetEventType.AppInstall, install);
      // Report the installation identifier once the install preset properties are set.
      Map<String, Object> installationRecord = new LinkedHashMap<>();
      installationRecord.put("kind", "installation");
      installationRecord.put("eventUUID", installationEventUUID);
      // The installation receipt is reported only when the context is the service itself.
      if (context instanceof SolarAttributionService) {
        ((SolarAttributionService) context).attributionReceipt(installationRecord);
      }
    } catch (Exception error) { completion.finish("start_failed"); return; }
    engine.initialize(scoped, "YOUR_SOLAR_ENGINE_APP_KEY", config, errorCode -> {
      // Any nonzero error code, or a stale generation, fails the start.
      if (errorCode != 0 || !current.valid()) { completion.finish("start_failed"); return; }
      try {
        // The consent event is tracked only when no UUID is stored yet; later starts report the
        // stored UUID without tracking it again.
        String consentEventUUID = solarIdentity.getString("consent_event_uuid", null);
        if (consentEventUUID == null) {
          consentEventUUID = UUID.randomUUID().toString();
          if (!solarIdentity.edit().putString("consent_event_uuid",
              consentEventUUID).commit()) {
            completion.finish("start_failed");
            return;
          }
          JSONObject consent = new JSONObject(AttributionCompiledEventContext.consent());
          consent.put("event_uuid", consentEventUUID);
          consent.put("event_source", "native_android_sdk");
          if (!current.valid()) { completion.finish("blocked"); return; }
          engine.track(new SECustomEventModel("native_analytics_consent", null, consent));
        }
        // Same "started:<uuid>" shape the RESULT handler in beginWindow parses.
        completion.finish("started:" + consentEventUUID);
      } catch (Exception error) { completion.finish("start_failed"); }
    });
  }

  private static OnAttributionListener attributionListener(final Context context, final Current current,
      final String kind, final String installationEventUUID) {
    return new OnAttributionListener() {
      @Override public void onAttributionSuccess(JSONObject data) {
        // The generation may be invalidated while the callback runs; an invalid generation
        // must not report anything.
        if (!current.valid() || !(context instanceof SolarAttributionService)) return;
        Map<String, Object> all = null;
        if (data != null) {
          all = new LinkedHashMap<>();
          // Only these six keys are copied from the SDK data; everything else is dropped, and null
          // data passes a null map on.
          for (String key : new String[] { "channel_id", "channel_name", "attribution_type",
              "attribution_touch_type", "turl_campaign_id", "turl_campaign_name" }) {
            if (data.has(key)) all.put(key, data.opt(key));
          }
        }
        // Copied into a mutable map so the installation UUID can be added to what
        // AttributionReceipt.result returns.
        Map<String, Object> result = new LinkedHashMap<>(AttributionReceipt.result(kind, all, System.currentTimeMillis()));
        result.put("installationEventUUID", installationEventUUID);
        if (!current.valid()) return;
        ((SolarAttributionService) context).attributionReceipt(result);
      }

      // Failures are reported with the error code, stamped with the current time.
      @Override public void onAttributionFail(int errorCode) {
        if (current.valid() && context instanceof SolarAttributionService) {
          ((SolarAttributionService) context).attributionReceipt(AttributionReceipt.failure(kind, errorCode, System.currentTimeMillis()));
        }
      }
    };
  }

}
