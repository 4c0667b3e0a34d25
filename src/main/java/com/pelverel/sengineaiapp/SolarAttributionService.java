/*
 * Bound service that hosts an attribution driver in a dedicated process and relays its results to
 * an owning binder from the same app. A same-UID caller sends BEGIN with an owner binder, a window
 * token and a grant namespace. Once the authorization, scope and namespace checks pass, the
 * service links to the owner's death and posts initialize to the main thread, which starts
 * RegionalAttributionDriver by reflection. The driver reports its start status through receipt,
 * which sends RESULT to the owner, and may pass payloads to attributionReceipt, which sends them
 * as ATTRIBUTION. BUSINESS transactions carry events that are validated, deduplicated and
 * forwarded to the driver; unbind, start commands, destroy and owner death all end the service
 * through terminate.
 */
package com.pelverel.sengineaiapp;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class SolarAttributionService extends Service {
    /**
     * Interface token written and enforced on every transaction, in both directions.
     */
    static final String DESCRIPTOR = "com.pelverel.senclub.SolarAttribution.v1";
    static final int BEGIN = IBinder.FIRST_CALL_TRANSACTION;
    static final int RESULT = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int BUSINESS = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int ATTRIBUTION = IBinder.FIRST_CALL_TRANSACTION + 3;
    /**
     * Maps each forwarded business event id to its expiry time, used to reject repeats and cap
     * volume; it is touched only inside the synchronized onTransact.
     */
    private final Map<String, Long> submitted = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Once terminate sets this, qualified and the driver's Current checks all fail, which stops
     * further forwarding.
     */
    private volatile boolean retired;
    /**
     * True only when running in the process that AttributionProcessLayout.sdk recognizes;
     * otherwise onBind returns null.
     */
    private boolean dedicated;
    /**
     * Set by the first successful BEGIN; later BEGINs are rejected, so the owner cannot be
     * replaced.
     */
    private boolean accepted;
    private IBinder owner;
    private String window;
    private String grantNamespace;
    /**
     * Set by receipt when the driver reports a started status; BUSINESS events stay blocked until
     * then.
     */
    private volatile boolean initialized;

    @Override
    public void onCreate() {
        super.onCreate();
        // Without package-bound authorization the service may still run, but only until the fixed
        // cutoff time. It does not run at all if the cutoff has passed or lies more than
        // 86,400,000 ms (24 hours) ahead.
        if (!AttributionRuntimeAuthorization.packageBound("signed-package-consent-v1",
                "98da4952ef4fddd6263dba95864747b01233d11f")) {
            long remaining = 1793798111983L - System.currentTimeMillis();
            if (remaining <= 0 || remaining > 86_400_000L) {
                stopSelf();
                return;
            }
            main.postDelayed(this::terminate, remaining);
        }
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // dedicated is derived from the running process list; if that list is unavailable,
        // dedicated stays false and the service never hands out its binder.
        List<ActivityManager.RunningAppProcessInfo> processes =
                manager == null ? null : manager.getRunningAppProcesses();
        if (processes == null) {
            return;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == Process.myPid()
                    && AttributionProcessLayout.sdk(BuildConfig.SENCLUB_ATTRIBUTION_RUNTIME_MODE, getPackageName(),
                    getApplicationInfo().processName, process.processName)) {
                dedicated = true;
            }
        }
    }

    /**
     * onTransact is synchronized on this Binder, so BEGIN and BUSINESS calls arriving on different
     * binder threads are serialized and see consistent state.
     */
    private final Binder endpoint = new Binder() {
        @Override
        protected synchronized boolean onTransact(
                int code,
                Parcel data,
                Parcel reply,
                int flags
        ) throws RemoteException {
            if (code == BEGIN) {
                data.enforceInterface(DESCRIPTOR);
                // Every check must pass: runtime authorization inside its time window, a dedicated
                // process, a caller with this app's UID, no earlier accepted BEGIN, a valid scope
                // registration and the expected package name.
                if (!AttributionRuntimeAuthorization.valid(
                                "signed-package-consent-v1",
                                "98da4952ef4fddd6263dba95864747b01233d11f",
                                1793790911983L,
                                1793798111983L,
                                System.currentTimeMillis()
                        )
                        || !dedicated
                        || Binder.getCallingUid() != Process.myUid()
                        || accepted
                        || !AttributionScope.valid("CN", "prod", 49643, "signed-package-consent-v1", "98da4952ef4fddd6263dba95864747b01233d11f", AttributionCompiledRegistration.read())
                        || !"com.pelverel.senclub".equals(getPackageName())
                ) {
                    throw new SecurityException("Attribution scope rejected");
                }
                owner = data.readStrongBinder();
                window = data.readString();
                grantNamespace = data.readString();
                // The window must be 16 to 96 letters, digits, underscores or hyphens, and the
                // namespace must equal the one currently stored in grant preferences.
                if (owner == null
                        || window == null
                        || !window.matches("[A-Za-z0-9_-]{16,96}")
                        || !AttributionGrantState.validNamespace(grantNamespace)
                        || !grantNamespace.equals(
                        AttributionGrantPreferences.open(SolarAttributionService.this).namespace()
                )) {
                    throw new SecurityException("Owner required");
                }
                // Owner death terminates the service. The link is made before accepted is set, so
                // a dead owner makes linkToDeath throw and BEGIN fails with accepted still false.
                owner.linkToDeath(SolarAttributionService.this::terminate, 0);
                accepted = true;
                reply.writeNoException();
                // The reply carries this process's pid back to the owner.
                reply.writeInt(Process.myPid());
                // Driver start is deferred to the main thread, so the binder call returns without
                // waiting for it.
                main.post(SolarAttributionService.this::initialize);
                return true;
            } else if (code == BUSINESS) {
                data.enforceInterface(DESCRIPTOR);
                if (Binder.getCallingUid() != Process.myUid()) {
                    throw new SecurityException("Business owner rejected");
                }
                String windowToken = data.readString();
                String namespace = data.readString();
                String eventId = data.readString();
                String eventName = data.readString();
                String occurredAt = data.readString();
                String properties = data.readString();
                // Stays "blocked" when any gate below fails. Otherwise the caller gets unknown,
                // invalid_event, duplicate, window_event_limit or the string the driver returns.
                String result = "blocked";
                if (qualified()
                        && initialized
                        && AttributionScope.businessValid(
                        "CN",
                        "prod",
                        49643,
                        "signed-package-consent-v1",
                        "98da4952ef4fddd6263dba95864747b01233d11f",
                        AttributionCompiledRegistration.read()
                )
                        && window != null
                        && window.equals(windowToken)
                        && AttributionGrantState.validNamespace(namespace)
                        && namespace.equals(grantNamespace)
                        && namespace.equals(
                        AttributionGrantPreferences.open(SolarAttributionService.this).namespace()
                )
                        && data.dataAvail() == 0
                ) {
                    result = "unknown";
                    try {
                        // Properties are capped at 2048 chars and must parse as a JSON object. A
                        // failure leaves the result at unknown.
                        if (properties == null || properties.length() > 2_048) {
                            throw new IllegalArgumentException();
                        }
                        JSONObject object = new JSONObject(properties);
                        Map<String, Object> map = new LinkedHashMap<>();
                        Iterator<String> keys = object.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            map.put(key, object.get(key));
                        }
                        AttributionBusinessEvent event = AttributionJourneyContract.parse(
                                SolarAttributionService.this,
                                eventId,
                                eventName,
                                occurredAt,
                                map,
                                System.currentTimeMillis()
                        );
                        long now = System.currentTimeMillis();
                        // Expired entries are pruned first, so the 512 cap counts only ids
                        // accepted in the last 125 seconds. Example: an id submitted at time t is
                        // a duplicate until t + 125000 ms and can be accepted again after that.
                        submitted.values().removeIf(expiresAt -> expiresAt < now);
                        if (event == null) {
                            result = "invalid_event";
                        } else if (submitted.containsKey(event.id)) {
                            result = "duplicate";
                        } else if (submitted.size() >= 512) {
                            result = "window_event_limit";
                        } else {
                            submitted.put(event.id, now + 125_000L);
                            // The driver gets a Current callback so it can check later, at its own
                            // pace, whether the service is still qualified and initialized.
                            Class<?> driver = Class.forName("com.pelverel.sengineaiapp.RegionalAttributionDriver");
                            result = (String) driver.getMethod(
                                            "submitBusiness",
                                            AttributionBusinessEvent.class,
                                            AttributionDriver.Current.class
                                    )
                                    .invoke(null, event, (AttributionDriver.Current) () ->
                                            qualified() && initialized);
                        }
                    } catch (Throwable ignored) {
                        // Keep the last assigned result.
                    }
                }
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            // Any other code, including RESULT and ATTRIBUTION, which this service only sends
            // outward, falls back to default Binder handling.
            return super.onTransact(code, data, reply, flags);
        }
    };

    /**
     * In the dedicated process the whole process is killed; otherwise only the service stops.
     * retired is set first, so callbacks that race with the kill see the service as ended.
     */
    private void terminate() {
        retired = true;
        if (dedicated) {
            Process.killProcess(Process.myPid());
        } else {
            stopSelf();
        }
    }

    /**
     * Evaluated on every use, so the time window and owner liveness are checked again for each
     * event, not just at BEGIN.
     */
    private boolean qualified() {
        return !retired
                && dedicated
                && accepted
                && owner != null
                && owner.isBinderAlive()
                && AttributionRuntimeAuthorization.valid(
                "signed-package-consent-v1",
                "98da4952ef4fddd6263dba95864747b01233d11f",
                1793790911983L,
                1793798111983L,
                System.currentTimeMillis()
        );
    }

    /**
     * Completion callback from the driver. Only "started:" followed by 36 lowercase hex or hyphen
     * characters marks the driver initialized; any other status leaves BUSINESS blocked. The
     * status is sent one-way to the owner, and a dead owner or a failed send terminates the
     * service.
     */
    private void receipt(String status) {
        initialized = status != null && status.matches("started:[a-f0-9-]{36}");
        if (retired || owner == null || !owner.isBinderAlive()) {
            terminate();
            return;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeInterfaceToken(DESCRIPTOR);
            parcel.writeString(status);
            owner.transact(RESULT, parcel, null, IBinder.FLAG_ONEWAY);
        } catch (Exception ignored) {
            terminate();
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Sends the payload as a JSON string to the owner one-way. qualified is checked again just
     * before sending, and failures are dropped without terminating.
     */
    public void attributionReceipt(Map<String, Object> payload) {
        if (!qualified() || payload == null) {
            return;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeInterfaceToken(DESCRIPTOR);
            parcel.writeString(new JSONObject(payload).toString());
            if (qualified()) {
                owner.transact(ATTRIBUTION, parcel, null, IBinder.FLAG_ONEWAY);
            }
        } catch (Exception ignored) {
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Runs on the main thread after BEGIN. The driver gets a Current callback that repeats
     * qualified's checks except accepted and initialized, and gets receipt as its completion.
     */
    private void initialize() {
        if (retired || owner == null || !owner.isBinderAlive()) {
            terminate();
            return;
        }
        try {
            Class.forName("com.pelverel.sengineaiapp.RegionalAttributionDriver")
                    .getMethod(
                            "initialize",
                            Context.class,
                            AttributionDriver.Current.class,
                            AttributionDriver.Completion.class
                    )
                    .invoke(
                            null,
                            SolarAttributionService.this,
                            (AttributionDriver.Current) () -> AttributionRuntimeAuthorization.valid(
                                    "signed-package-consent-v1",
                                    "98da4952ef4fddd6263dba95864747b01233d11f",
                                    1793790911983L,
                                    1793798111983L,
                                    System.currentTimeMillis()
                            ) && !retired && dedicated && owner != null && owner.isBinderAlive(),
                            (AttributionDriver.Completion) SolarAttributionService.this::receipt
                    );
        } catch (Throwable ignored) {
            // The owner is told of the failure before the service ends.
            receipt("start_failed");
            terminate();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // In any process other than the dedicated one, binding yields no endpoint.
        return dedicated ? endpoint : null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false asks the system not to call onRebind later.
        terminate();
        return false;
    }

    @Override
    public void onDestroy() {
        terminate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starting rather than binding is not supported: any start command ends the service and
        // asks not to be restarted.
        terminate();
        return START_NOT_STICKY;
    }
}
