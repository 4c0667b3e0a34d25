/*
 * Hosts the Capacitor web app and adds two native-only modes. When consent is required, onCreate
 * skips plugin registration, the bridge layout is replaced by an empty frame, and load shows
 * NativePrivacyGate instead of the web app. The gate's callback sets introHandoff and recreates
 * the activity, after which load injects intro flags into the opening page. When the WebView
 * renderer dies, recoverRenderer tears down the bridge and the WebView and shows a native recovery
 * screen. rendererGone and introHandoff are saved in instance state so both survive recreation,
 * and the lifecycle overrides tolerate running with no bridge.
 */
package com.pelverel.sengineaiapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;
import com.getcapacitor.WebViewListener;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    private static final String RECOVERY_LOG = "SenhomeRenderer";
    private static final String RECOVERY_PENDING = "senhome.rendererRecovery";
    /**
     * This flag guards the Return home button against a second tap while recreate is pending.
     */
    private boolean restartRequested;
    private boolean rendererGone;
    private NativePrivacyGate privacyGate;
    private boolean needsFirstConsent;
    private boolean introHandoff;
    private static final String INTRO_HANDOFF = "senclub.preConsentOpeningPresented";

    /**
     * This is the fallback JavaScript interface, exposed as __SENCLUB_INTRO_HANDOFF__ when
     * document-start scripts are unsupported; through it the page reads the theme, the one-shot
     * intro flag and the pending-login state.
     */
    private static final class IntroPresentationMarker {
        private final AtomicBoolean pending = new AtomicBoolean(true);
        private final boolean loginPending;

        IntroPresentationMarker(boolean loginPending) {
            this.loginPending = loginPending;
        }

        @JavascriptInterface
        public String theme() {
            return PreConsentOpening.artworkTheme();
        }

        /** One-shot: returns true only on the first call. */
        @JavascriptInterface
        public boolean take() { return pending.getAndSet(false); }

        @JavascriptInterface
        public boolean pendingLogin() { return loginPending && NativePrivacyGate.hasPendingLogin(); }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These fields must be set before super.onCreate, which is where the setContentView and
        // load overrides below run.
        needsFirstConsent = NativePrivacyGate.requiresConsent(this, BuildConfig.SENHOME_REGION);
        rendererGone = savedInstanceState != null && savedInstanceState.getBoolean(RECOVERY_PENDING);
        introHandoff = savedInstanceState != null && savedInstanceState.getBoolean(INTRO_HANDOFF);
        bridgeBuilder.addWebViewListener(new WebViewListener() {
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                return recoverRenderer(view, detail);
            }
        });
            // Plugins are registered only when no consent is needed, and before super.onCreate so
            // the bridge built there includes them. A missing phone auth class stops startup with
            // IllegalStateException.
            if (!needsFirstConsent) {
                try { registerPlugin(Class.forName("com.pelverel.sengineaiapp.SenhomePhoneAuthPlugin").asSubclass(Plugin.class)); }
                catch (ClassNotFoundException ex) { throw new IllegalStateException("Configured phone SDK plugin missing", ex); }
                registerPlugin(SenclubAppsFlyerPlugin.class);
                registerPlugin(SenhomeHostPlugin.class);
                registerPlugin(SenclubAttributionPlugin.class);
                registerPlugin(SenhomePushPlugin.class);
                registerPlugin(SenhomePaymentsPlugin.class);
            }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResId) {
        // With consent pending, the bridge layout becomes an empty FrameLayout, so no R.id.webview
        // exists; any other layout passes through unchanged.
        if (needsFirstConsent && layoutResId == com.getcapacitor.android.R.layout.capacitor_bridge_layout_main) {
            super.setContentView(new FrameLayout(this));
            return;
        }
        super.setContentView(layoutResId);
    }

    @Override
        protected void load() {
            if (needsFirstConsent) {
                privacyGate = new NativePrivacyGate(this, () -> { introHandoff = true; recreate(); });
                privacyGate.show();
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override public void handleOnBackPressed() { privacyGate.back(); }
            });
            return;
        }
        // After a recreate that followed a renderer loss, the saved flag keeps the web app
        // unloaded: any freshly inflated WebView is destroyed and the recovery screen is shown
        // again.
        if (rendererGone) {
            WebView dead = findViewById(com.getcapacitor.android.R.id.webview);
            if (dead != null) destroyWebView(dead);
            showRecovery();
            return;
        }
            if (introHandoff) {
                WebView webView = findViewById(com.getcapacitor.android.R.id.webview);
                if (webView != null) transferOpening(webView);
                // The flag is cleared after one injection, so later saved state does not repeat
                // the handoff.
                introHandoff = false;
            }
            super.load();
        }

        private void transferOpening(WebView webView) {
            final boolean pendingLogin = NativePrivacyGate.hasPendingLogin();
            // The feature is named by its string constant; when it is unsupported, the code falls
            // back to the interface below.
            if (WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
                // A per-runtime token in sessionStorage makes the intro flags apply only once
                // per document session; later reloads with the same token skip them.
                final String instance = Long.toString(SystemClock.elapsedRealtime());
                WebViewCompat.addDocumentStartJavaScript(webView,
                    "if(self===top && /^\\/mobile-opening\\/(?:index|senhome-home)\\.html$/.test(location.pathname)) {"
                    + "let apply=true;try{const k='senclub.opening.nativeFilm';apply=sessionStorage.getItem(k)!=='"
                    + instance + "';if(apply)sessionStorage.setItem(k,'" + instance + "')}catch{}"
                    + ";if(apply){window.__SENCLUB_PRECONSENT_INTRO_PLAYED__=true;window.__SENCLUB_PRECONSENT_THEME__='"
                    + PreConsentOpening.artworkTheme() + "';"
                    + (pendingLogin ? "window.__SENCLUB_ENTRY_LOGIN_PENDING__=true;"
                    + "if(document.documentElement)document.documentElement.dataset.senclubEntryLoginPending='true';" : "")
                    + "}}", Collections.singleton("https://localhost"));
            } else {
                webView.addJavascriptInterface(new IntroPresentationMarker(pendingLogin), "__SENCLUB_INTRO_HANDOFF__");
            }
        }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // BridgeActivity saves the bridge's state after its own, without checking that a bridge
        // exists; the consent gate and the recovery screen run without one.
        try { super.onSaveInstanceState(outState); }
        catch (NullPointerException noBridge) { if (getBridge() != null) throw noBridge; }
        // These flags are written after super so they are saved even when the bridge-less branch
        // above swallowed the exception.
        outState.putBoolean(RECOVERY_PENDING, rendererGone);
        outState.putBoolean(INTRO_HANDOFF, introHandoff);
    }

    @Override
    public void onRestart() {
        // As above: the bridge is told last, and only a bridge that exists.
        try { super.onRestart(); }
        catch (NullPointerException noBridge) { if (getBridge() != null) throw noBridge; }
    }

    @Override
    public void onDetachedFromWindow() {
        try { super.onDetachedFromWindow(); }
        catch (NullPointerException noBridge) { if (getBridge() != null) throw noBridge; }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // While the gate is showing without a bridge, the intent is only recorded with setIntent,
        // because the bridge's intent handling cannot run yet.
        if (privacyGate != null && getBridge() == null) {
            setIntent(intent);
            return;
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onDestroy() {
        // The pending login is cleared only when the activity is finishing, not on recreate, so
        // the consent handoff keeps it.
        if (isFinishing()) NativePrivacyGate.clearPendingLogin();
        if (privacyGate != null) privacyGate.dispose();
        super.onDestroy();
    }

    /** Tears down the bridge and dead WebView of this activity and shows a native recovery screen. */
    private boolean recoverRenderer(WebView view, RenderProcessGoneDetail detail) {
        // A second report after recovery is still marked handled so the process is not killed;
        // returning false leaves the loss unhandled.
        if (rendererGone) return true;
        // Only the loss of this bridge's own WebView is handled here.
        if (getBridge() == null || getBridge().getWebView() != view) return false;
        recordRendererExit(detail);
        Bridge bridge = getBridge();
        // Clearing the field before cleanup lets the overrides that check getBridge() treat the
        // activity as bridge-less from here on.
        this.bridge = null;
        try { bridge.onDestroy(); }
        catch (RuntimeException ex) {
            Log.e(RECOVERY_LOG,
                "Bridge cleanup failed: " + ex.getClass().getSimpleName());
        }
        try { destroyWebView(view); }
        catch (RuntimeException ex) {
            Log.e(RECOVERY_LOG,
                "WebView cleanup failed: " + ex.getClass().getSimpleName());
            // If the WebView cannot be destroyed, rendererGone stays false and the loss is
            // reported as unhandled.
            return false;
        }
        rendererGone = true;
        showRecovery();
        return true;
    }

    /**
     * Detaches the WebView from its parent and destroys it.
     */
    private void destroyWebView(WebView view) {
        ViewParent parent = view.getParent();
        // The view is detached from its parent before destroy so no layout still refers to it.
        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(view);
        view.removeAllViews();
        view.destroy();
    }

    /** Keeps the last five renderer exits in local preferences and logs them. */
    private void recordRendererExit(RenderProcessGoneDetail detail) {
        // RenderProcessGoneDetail and getCurrentWebViewPackage exist only from API 26, so older
        // devices record nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
            JSONObject event = new JSONObject()
                .put("at", System.currentTimeMillis())
                .put("didCrash", detail.didCrash())
                .put("priority", detail.rendererPriorityAtExit())
                .put("sdk", Build.VERSION.SDK_INT)
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("appVersion", BuildConfig.VERSION_NAME)
                .put("webViewPackage", webViewPackage == null ? "unknown" : webViewPackage.packageName)
                .put("webViewVersion", webViewPackage == null ? "unknown" : webViewPackage.versionName);
            SharedPreferences prefs = getSharedPreferences("senhome.renderer-recovery", MODE_PRIVATE);
            // The slots form a ring of five. The first event goes from -1 to slot 0, and after
            // slot 4, (4+1)%5 = 0 overwrites the oldest event.
            int slot = (prefs.getInt("lastSlot", -1) + 1) % 5;
            // commit writes synchronously and returns whether the write succeeded, which is logged
            // as localEvidence.
            boolean stored = prefs.edit()
                .putString("event." + slot, event.toString())
                .putInt("lastSlot", slot)
                .commit();
            Log.e(RECOVERY_LOG, "Renderer exited; localEvidence=" + stored + "; " + event);
        } catch (Exception ex) {
            Log.e(RECOVERY_LOG,
                "Renderer exited; evidence unavailable: " + ex.getClass().getSimpleName());
        }
    }

    private void showRecovery() {
        final boolean zh = "CN".equals(BuildConfig.SENHOME_REGION);
        float density = getResources().getDisplayMetrics().density;
        // This is 24dp in pixels; at density 2.0 it gives 48px of padding and a 96px minimum
        // button height.
        int pad = Math.round(24 * density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.rgb(22, 25, 26));
        TextView title = new TextView(this);
        title.setText(zh ? "页面已中断" : "The page was interrupted");
        title.setTextColor(Color.WHITE);
        title.setTextSize(22);
        title.setGravity(Gravity.CENTER);
        root.addView(title);
        TextView body = new TextView(this);
        body.setText(zh
            ? "尚未保存的录制可能无法恢复。返回首页不会清除已保存的内容，也不会自动重新录制。"
            : "An unsaved recording may be lost. Returning home keeps saved content and does not restart recording.");
        body.setTextColor(0xFFCCCCCC);
        body.setTextSize(16);
        body.setGravity(Gravity.CENTER);
        body.setPadding(0, pad, 0, pad);
        root.addView(body);
        Button home = new Button(this);
        home.setText(zh ? "返回首页" : "Return home");
        home.setMinHeight(pad * 2);
        // The button resets the intent to a plain MAIN launch and clears rendererGone before
        // recreate, so the saved state lets the next load start the web app.
        home.setOnClickListener(view -> {
            if (restartRequested) return;
            restartRequested = true;
            view.setEnabled(false);
            setIntent(new Intent(this, MainActivity.class).setAction(Intent.ACTION_MAIN));
            rendererGone = false;
            recreate();
        });
        root.addView(home);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(root);
        // This uses the View overload, so the layout-id override above does not intercept it.
        setContentView(scroll);
        // Back on the recovery screen finishes the activity instead of reaching the destroyed
        // WebView.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { finish(); }
        });
    }
}
