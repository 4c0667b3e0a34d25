/*
 * Bridges push registration and notification opens to the web layer as a Capacitor plugin.
 * Registration runs on one background thread: it starts the push SDK by reflection, polls for a
 * registration ID for up to 15 seconds, then stores an enabled flag and returns the token. A
 * shared generation counter lets suspendPush cancel a registration in flight. registerForPush
 * captures the counter before queuing and checks it again while polling and under the class lock
 * before committing. Opens arrive as a "senhome" intent extra, are checked by allowed, and become
 * pushOpen events only while push is enabled; token refreshes reach the web layer through the
 * static changed hook, which needs a live instance in current.
 */
package com.pelverel.sengineaiapp;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "SenhomePush")
public class SenhomePushPlugin extends Plugin {
    /**
     * Name of the shared preferences file holding the "enabled" flag, which enabled reads and
     * which registration and suspension write.
     */
    static final String PREFS = "senhome.push";
    /**
     * One worker thread shared by all instances, so registration and suspension SDK calls run in
     * submission order and never overlap.
     */
    private static final ExecutorService serial = Executors.newSingleThreadExecutor();
    /**
     * Weak, so the static hook does not keep a destroyed plugin alive; changed silently drops
     * token events when it is empty.
     */
    private static volatile WeakReference<SenhomePushPlugin> current = new WeakReference<>(null);
    private static volatile boolean sdkStarted = false;
    /**
     * True while a registration task runs; changed ignores token updates then, because the task
     * reports the token itself.
     */
    private static volatile boolean registering = false;
    /**
     * Last token handed to the web layer. changed compares against it so the same token is not
     * announced twice, and suspension resets it to empty.
     */
    private static volatile String registeredToken = "";
    /**
     * Incremented by each suspendPush; a registration whose captured value no longer matches
     * abandons its work.
     */
    private static volatile int generation = 0;

    @Override
    public void load() {
        current = new WeakReference<>(this);
        // The launch intent may itself carry a notification payload, so it is inspected once at
        // load.
        capture(getActivity().getIntent());
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        capture(intent);
    }

    @Override
    protected void handleOnDestroy() {
        if (current.get() == this) {
            current.clear();
        }
    }

    private void capture(Intent intent) {
        if (intent == null) {
            return;
        }
        String raw = intent.getStringExtra("senhome");
        // The extra is removed before validation, so reading the same intent again does not raise
        // the event a second time.
        intent.removeExtra("senhome");
        JSObject data = allowed(raw);
        if (data == null || !enabled(getContext())) {
            return;
        }
        // The final true asks Capacitor to retain the event if no listener is registered yet.
        notifyListeners("pushOpen", data, true);
    }

    /**
     * Accepts only payloads of up to 4096 chars that parse as JSON with version 1 and a known
     * kind. "space_ready" needs nothing more; "item_3d_ready" also needs resourceType "image_3d"
     * and a non-empty taskId and modelId. Example:
     * {"version":1,"kind":"item_3d_ready","resourceType":"image_3d","taskId":"t"} returns null
     * because modelId is empty. Any parse failure also returns null.
     */
    static JSObject allowed(@androidx.annotation.Nullable String raw) {
        if (raw == null || raw.length() > 4096) {
            return null;
        }
        try {
            JSObject data = new JSObject(raw);
            if (data.optInt("version") != 1) {
                return null;
            }
            if ("space_ready".equals(data.optString("kind"))) {
                return data;
            }
            if ("item_3d_ready".equals(data.optString("kind"))
                    && "image_3d".equals(data.optString("resourceType"))
                    && !data.optString("taskId").isEmpty()
                    && !data.optString("modelId").isEmpty()) {
                return data;
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    static boolean enabled(Context context) {
        // Defaults to false, so push counts as off until a registration has committed the flag.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("enabled", false);
    }

    /**
     * The emitted event has an empty payload, so the token itself is not sent; it is only recorded
     * in registeredToken to suppress repeats.
     */
    static void changed(Context context, @androidx.annotation.Nullable String token) {
        SenhomePushPlugin plugin = current.get();
        if (plugin != null && !registering && enabled(context) && token != null
                && !token.isEmpty() && !token.equals(registeredToken)) {
            registeredToken = token;
            plugin.notifyListeners("pushTokenChanged", new JSObject(), true);
        }
    }

    // Push is usable only with an app key and a matching package name.
    private boolean configured() {
        return !BuildConfig.PUSH_JPUSH_APP_KEY.isEmpty()
                && getContext().getPackageName().equals(BuildConfig.PUSH_JPUSH_PACKAGE);
    }

    /**
     * Invokes a static one-argument Context method on the push SDK class by reflection; a missing
     * class or method throws, and callers treat that as push unavailable.
     */
    private static Object sdk(String method, Context context) throws Exception {
        Class<?> type = Class.forName("cn.jpush.android.api.JPushInterface");
        return type.getMethod(method, Context.class).invoke(null, context);
    }

    @PluginMethod
    public void registerForPush(PluginCall call) {
        // Captured on the calling thread before queuing, so a suspendPush issued after this call
        // but before the task runs still cancels it.
        final int attempt = generation;
        serial.execute(() -> {
            registering = true;
            try {
                if (!configured() || !NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) {
                    call.reject("Domestic push channel or notification consent unavailable", "PUSH_UNAVAILABLE");
                    return;
                }
                if (attempt != generation) {
                    call.reject("Push registration canceled", "PUSH_CANCELED");
                    return;
                }
                // Set before init, so a failure inside init still triggers stopPush in the cleanup
                // path below.
                sdkStarted = true;
                sdk("init", getContext());
                sdk("resumePush", getContext());
                String token = "";
                // Polls every 150 ms for up to 15 seconds and stops early if a suspension changes
                // generation.
                long deadline = SystemClock.elapsedRealtime() + 15_000L;
                while (attempt == generation && SystemClock.elapsedRealtime() < deadline) {
                    Object value = sdk("getRegistrationID", getContext());
                    token = value == null ? "" : value.toString();
                    if (!token.isEmpty()) {
                        break;
                    }
                    Thread.sleep(150);
                }
                // The generation check and the flag write share suspendPush's lock, so a
                // suspension cannot land between them and leave push enabled afterwards.
                synchronized (SenhomePushPlugin.class) {
                    if (attempt != generation) {
                        call.reject("Push registration canceled", "PUSH_CANCELED");
                        return;
                    }
                    if (token.isEmpty()) {
                        throw new IllegalStateException("No registration identity");
                    }
                    if (!getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            .edit().putBoolean("enabled", true).commit()) {
                        throw new IllegalStateException("Push state unavailable");
                    }
                    registeredToken = token;
                }
                JSObject result = new JSObject();
                result.put("provider", "jpush");
                result.put("token", token);
                result.put("environment", "production");
                result.put(
                        "topic",
                        getContext().getPackageName());
                result.put("projectId", "");
                call.resolve(result);
            } catch (Exception ignored) {
                // Any failure, including an interrupted sleep or a reflection error, clears the
                // flag and stops the SDK if it had been started.
                getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit().putBoolean("enabled", false).commit();
                try {
                    if (configured() && sdkStarted) {
                        sdk("stopPush", getContext());
                    }
                } catch (Exception ignoredStop) {
                    // Preserve the original unavailable result.
                }
                call.reject("Push registration unavailable", "PUSH_UNAVAILABLE");
            } finally {
                registering = false;
            }
        });
    }

    @PluginMethod
    public void suspendPush(PluginCall call) {
        // Read before the flag is cleared, so the SDK is still stopped when push was enabled by an
        // earlier process and sdkStarted is false.
        boolean wasEnabled = enabled(getContext());
        synchronized (SenhomePushPlugin.class) {
            generation++;
            registeredToken = "";
            getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putBoolean("enabled", false).commit();
        }
        // Queued behind any pending registration, so stopPush runs only after that registration
        // has finished or been canceled.
        serial.execute(() -> {
            try {
                if (configured() && (sdkStarted || wasEnabled)) {
                    sdk("stopPush", getContext());
                    sdk("clearAllNotifications", getContext());
                }
                call.resolve();
            } catch (Exception ignored) {
                // The enabled flag is already false at this point, so a rejection here leaves push
                // off.
                call.reject("Push suspension pending", "PUSH_REVOKE_PENDING");
            }
        });
    }

    @PluginMethod
    public void clearPushNotifications(PluginCall call) {
        try {
            // Skipped when the SDK was never started in this process and push is off, so the SDK
            // class is not loaded just to clear notifications.
            if (configured() && (sdkStarted || enabled(getContext()))) {
                sdk("clearAllNotifications", getContext());
            }
            call.resolve();
        } catch (Exception ignored) {
            call.reject("Push notification cleanup pending", "PUSH_REVOKE_PENDING");
        }
    }
}
