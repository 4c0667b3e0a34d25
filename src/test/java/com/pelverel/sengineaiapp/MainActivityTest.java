/*
 * Robolectric tests for MainActivity's entry flow and its recovery after a renderer crash. A first
 * launch shows an intro, then a privacy sheet whose login buttons stay disabled until the
 * agreement box is ticked. Choosing a login method saves consent and replaces the gated activity
 * with one that loads the Capacitor page. The helpers find views by walking the window's view
 * tree, and sheet() waits past the intro's deadline. AppHost.prepare resets the shared host state
 * before each test, and AppHost.consent(true) pre-accepts so launches skip the sheet.
 */
package com.pelverel.sengineaiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.getcapacitor.WebViewListener;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every loaded page must have each of these bridge plugins registered.
     */
    private static final String[] PLUGINS = {"SenhomePhoneAuth", "SenclubAppsFlyer", "SenhomeHost",
        "SenclubAttribution", "SenhomePush", "SenhomePayments"};

    @Before
    public void setUp() {
        AppHost.prepare();
    }

    /** The first view of the given type, or the first TextView with the given text. */
    static <T extends View> T find(View view, Class<T> type, String text) {
        // A non-null text is compared only after casting to TextView, so it may be passed only
        // when type is TextView or a subclass.
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            // Searches depth-first in child order, so the first match in layout order wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static TextView text(MainActivity activity, String text) {
        return find(activity.getWindow().getDecorView(), TextView.class, text);
    }

    static ActivityController<MainActivity> sheet() {
        ActivityController<MainActivity> controller = AppHost.launch();
        // Waits 6300 ms of simulated time, past the intro deadline, which
        // theIntroEndsByItsDeadline places between 6200 and 6300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6300));
        return controller;
    }

    private static void assertPageLoaded(MainActivity activity) {
        assertNotNull(activity.getBridge());
        for (String plugin : PLUGINS) assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        // The page counts as loaded only if the bridge's WebView last loaded the local origin.
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void firstLaunchPlaysTheIntroThenTheSheetStoresTheChoiceAndLoadsThePage() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity gated = controller.get();
        // While the intro plays there is no bridge and the sheet is not yet shown.
        assertNull(gated.getBridge());
        assertNull(text(gated, "本机号码一键登录"));
        text(gated, "Skip").performClick();
        TextView phone = text(gated, "本机号码一键登录");
        TextView sms = text(gated, "使用验证码登录");
        // Both login buttons stay disabled until the agreement checkbox is ticked.
        assertFalse(phone.isEnabled());
        assertFalse(sms.isEnabled());
        find(gated.getWindow().getDecorView(), CheckBox.class, null).setChecked(true);
        assertTrue(phone.isEnabled() && sms.isEnabled());
        sms.performClick();
        // Lets the save finish and the activity be replaced before the new instance is read.
        AppHost.idle();

        MainActivity page = controller.get();
        // The controller now holds a new activity, so the page replaces the gated instance instead
        // of being added to it.
        assertTrue(page != gated);
        assertPageLoaded(page);
        SharedPreferences consent = page.getSharedPreferences("senclub.app-privacy.v1", Context.MODE_PRIVATE);
        assertEquals(NativePrivacyState.VERSION, consent.getString("acceptedVersion", null));
        assertTrue(consent.getBoolean("usageAnalysis", false));
        Object marker = shadowOf(page.getBridge().getWebView()).getJavascriptInterface("__SENCLUB_INTRO_HANDOFF__");
        // The handoff marker's take() answers true once and false afterwards, so the intro handoff
        // is used only once.
        assertEquals(true, marker.getClass().getMethod("take").invoke(marker));
        assertEquals(false, marker.getClass().getMethod("take").invoke(marker));
        assertEquals(true, marker.getClass().getMethod("pendingLogin").invoke(marker));
        assertEquals("day", marker.getClass().getMethod("theme").invoke(marker));
        JSONObject runtime = AppHost.resolved(AppHost.call(page, "SenhomeHost", "runtime", null));
        assertTrue(runtime.getJSONObject("entryPrivacy").getBoolean("pendingLogin"));
        // The chosen method is returned once; the second call has no method field.
        assertEquals("sms", AppHost.resolved(AppHost.call(page, "SenhomeHost", "takeEntryLoginMethod", null)).getString("method"));
        assertFalse(AppHost.resolved(AppHost.call(page, "SenhomeHost", "takeEntryLoginMethod", null)).has("method"));
    }

    @Test
    public void aFailedSaveShowsItsMessageAndKeepsTheSheet() throws Exception {
        // The host's storage refuses the write: the preferences file and its backup are folders.
        File prefs = new File(AppHost.context().getDataDir(), "shared_prefs/senclub.app-privacy.v1.xml");
        // Turns both the preferences file path and its .bak path into directories, so the privacy
        // preferences cannot be written.
        assertTrue(new File(prefs, "blocked").mkdirs() && new File(prefs.getPath() + ".bak", "blocked").mkdirs());
        MainActivity gated = sheet().get();
        find(gated.getWindow().getDecorView(), CheckBox.class, null).setChecked(true);
        text(gated, "本机号码一键登录").performClick();
        AppHost.idle();
        assertEquals(View.VISIBLE, text(gated, "未能保存选择，请重试。").getVisibility());
        assertNull(gated.getBridge());
        // A failed save must leave no login claim behind.
        assertNull(NativePrivacyGate.claimLogin());
    }

    @Test
    public void theIntroEndsByItsDeadline() {
        MainActivity activity = AppHost.launch().get();
        // At 6200 ms the sheet is not yet shown; 100 ms later it is.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6200));
        assertNull(text(activity, "本机号码一键登录"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNotNull(text(activity, "本机号码一键登录"));
    }

    @Test
    public void documentsOpenFromTheSheetAndBackReturnsThenClosesTheActivity() {
        MainActivity activity = sheet().get();
        for (String label : new String[] {"条款", "隐私"}) {
            TextView agreement = text(activity, "同意 条款、隐私、使用分析，新号自动注册");
            Spanned value = (Spanned) agreement.getText();
            int start = value.toString().indexOf(label);
            // Clicks the span that covers the first character of the label, as a tap on that word
            // would.
            value.getSpans(start, start + 1, ClickableSpan.class)[0].onClick(agreement);
            WebView reader = find(activity.getWindow().getDecorView(), WebView.class, null);
            String html = shadowOf(reader).getLastLoadDataWithBaseURL().data;
            assertTrue(html.contains(label.equals("条款") ? "用户服务协议" : "隐私政策"));
            // Only the privacy document carries the main.legal style rule.
            assertEquals(label.equals("隐私"), html.contains("main.legal{"));
            assertNull(text(activity, "本机号码一键登录"));
            // Back closes the reader and shows the sheet again. A second back, after the loop,
            // finishes the activity.
            activity.getOnBackPressedDispatcher().onBackPressed();
            assertNotNull(text(activity, "本机号码一键登录"));
        }
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());

        MainActivity closed = sheet().get();
        text(closed, "×").performClick();
        assertTrue(closed.isFinishing());
    }

    @Test
    public void laterLaunchesGoStraightToThePage() {
        AppHost.consent(true);
        MainActivity activity = AppHost.launch().get();
        assertPageLoaded(activity);
        // Once consent is stored, launches skip the intro, so no handoff marker is attached.
        assertNull(shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("__SENCLUB_INTRO_HANDOFF__"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void rendererLossShowsRecoveryKeepsFiveExitsAndReturnsHome() throws Exception {
        AppHost.consent(true);
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity activity = controller.get();
        // Reads Capacitor's private listener list by reflection to reach the activity's
        // render-process listener, which is taken as the first entry.
        Field field = com.getcapacitor.Bridge.class.getDeclaredField("webViewListeners");
        field.setAccessible(true);
        WebViewListener listener = ((List<WebViewListener>) field.get(activity.getBridge())).get(0);
        WebView other = new WebView(activity);
        RenderProcessGoneDetail detail = new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }

            @Override public int rendererPriorityAtExit() { return 0; }
        };
        // A renderer loss in some other WebView is not handled and returns false.
        assertFalse(listener.onRenderProcessGone(other, detail));
        // Six crashes in a row: each tears down the bridge, shows the recovery screen, and returns
        // home to a fresh page. The listener is read again because each new bridge has its own.
        for (int exit = 0; exit < 6; exit++) {
            WebView webView = controller.get().getBridge().getWebView();
            assertTrue(listener.onRenderProcessGone(webView, detail));
            assertNull(controller.get().getBridge());
            assertNotNull(text(controller.get(), "页面已中断"));
            text(controller.get(), "返回首页").performClick();
            AppHost.idle();
            assertPageLoaded(controller.get());
            field.setAccessible(true);
            listener = ((List<WebViewListener>) field.get(controller.get().getBridge())).get(0);
        }
        SharedPreferences exits = activity.getSharedPreferences("senhome.renderer-recovery", Context.MODE_PRIVATE);
        // Records are kept in five slots used in turn: the sixth crash reuses slot 0, so lastSlot
        // is 0 and no event.5 exists.
        assertEquals(0, exits.getInt("lastSlot", -1));
        for (int slot = 0; slot < 5; slot++) assertTrue(exits.getString("event." + slot, "").contains("\"didCrash\":true"));
        assertFalse(exits.contains("event.5"));
    }
}
