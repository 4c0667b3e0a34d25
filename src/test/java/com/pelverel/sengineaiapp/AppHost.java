package com.pelverel.sengineaiapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.pelverel.sengineaiapp.host.AndroidKeyStoreStandIn;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

/** The Robolectric host as a device would be for the app, and the page's side of the bridge. */
final class AppHost {
    private static final AtomicInteger callbacks = new AtomicInteger();

    private AppHost() {}

    /** What a device brings: a current WebView and its key store. */
    static void prepare() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        AndroidKeyStoreStandIn.install();
    }

    static Context context() { return RuntimeEnvironment.getApplication(); }

    /** Stores the consent that the sheet saves. */
    static void consent(boolean analysis) {
        context().getSharedPreferences("senclub.app-privacy.v1", Context.MODE_PRIVATE).edit()
            .putString("acceptedVersion", NativePrivacyState.VERSION).putBoolean("usageAnalysis", analysis).commit();
    }

    /** Starts MainActivity the way a launcher does. */
    static ActivityController<MainActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(context(), MainActivity.class.getName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Posts a call to a plugin method as the page does and returns its callback id. */
    static String send(MainActivity activity, String plugin, String method, JSONObject options) throws Exception {
        String id = Integer.toString(callbacks.incrementAndGet());
        Object bridge = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        Method post = bridge.getClass().getMethod("postMessage", String.class);
        post.invoke(bridge, new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
            .put("methodName", method).put("options", options == null ? new JSONObject() : options).toString());
        return id;
    }

    /**
     * What the bridge hands back to the page for that call: the "fromNative" object, with
     * "success" and "data" or "error"; null when nothing came within the given idle rounds.
     */
    static JSONObject answer(MainActivity activity, String id, int rounds) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        for (int round = 0; round < rounds; round++) {
            idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith("window.Capacitor.fromNative(")) {
                JSONObject answer = new JSONObject(script.substring(28, script.length() - 1));
                if (id.equals(answer.optString("callbackId"))) return answer;
            }
            Thread.sleep(10);
        }
        return null;
    }

    static JSONObject call(MainActivity activity, String plugin, String method, JSONObject options) throws Exception {
        JSONObject answer = answer(activity, send(activity, plugin, method, options), 500);
        if (answer == null) throw new AssertionError("No answer from " + plugin + "." + method);
        return answer;
    }

    /** The data of a resolved call. */
    static JSONObject resolved(JSONObject answer) throws Exception {
        if (!answer.getBoolean("success")) throw new AssertionError("Rejected: " + answer);
        return answer.optJSONObject("data") == null ? new JSONObject() : answer.getJSONObject("data");
    }

    /** The code of a rejected call. */
    static String rejected(JSONObject answer) throws Exception {
        if (answer.getBoolean("success")) throw new AssertionError("Resolved: " + answer);
        return answer.getJSONObject("error").optString("code");
    }
}
