/*
 * Blocks the app behind a full-screen login and consent sheet for users in the CN region, then
 * records acceptance and the login method chosen. show() adds an inset-padded overlay and plays an
 * opening, which calls choices() to build the sheet. In the sheet, the login buttons stay disabled
 * until the agreement box is checked. Tapping one calls accept(), which saves through
 * NativePrivacyState, stores the method in static fields for two minutes, then runs the accepted
 * callback. The terms and privacy links swap the sheet for an offline WebView; back() and
 * choices() return to it. The static fields outlive instances and are guarded by the class
 * monitor, and claimLogin() hands the method out at most once.
 */
package com.pelverel.sengineaiapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class NativePrivacyGate {
  /**
   * Login method chosen at acceptance ("phone" or "sms"), or null when none is pending; it is read
   * and written only under the class monitor.
   */
  private static String pendingLogin;
  /**
   * Deadline on the elapsedRealtime clock; 0 means none, so hasPendingLogin() clears immediately.
   */
  private static long pendingUntil;
  private final Activity activity;
  private final NativePrivacyState state;
  private final Runnable accepted;
  /**
   * committed stops a second acceptance from the same gate; analysis is seeded from storage but
   * the checkbox listener overwrites it with the checkbox state.
   */
  private boolean committed, analysis = true;
  private FrameLayout overlay, panel;
  private TextView status;
  private PreConsentOpening intro;
  private WebView reader;

  NativePrivacyGate(Activity activity, Runnable accepted) {
    this.activity = activity;
    this.accepted = accepted;
    this.state = state(activity);
    this.analysis = activity
        .getSharedPreferences("senclub.app-privacy.v1", Context.MODE_PRIVATE)
        .getBoolean("usageAnalysis", true);
  }

  /**
   * Each call wraps the same preferences file in a new state object. commit() writes
   * synchronously, so acceptVersion's result reflects whether the write succeeded. A missing key
   * reads as "", which never equals VERSION, so consent is still required.
   */
  private static NativePrivacyState state(Context context) {
    SharedPreferences preferences = context
        .getSharedPreferences("senclub.app-privacy.v1", Context.MODE_PRIVATE);
    return new NativePrivacyState(new NativePrivacyState.Store() {
      @Override public String acceptedVersion() {
        return preferences.getString("acceptedVersion", "");
      }

      @Override public boolean acceptVersion(String version, boolean analysis) {
        return preferences.edit().putString("acceptedVersion", version)
            .putBoolean("usageAnalysis", analysis).commit();
      }
    });
  }

  /**
   * Consent is only required for the two listed package names, and only when the state says the
   * region needs it.
   */
  static boolean requiresConsent(Context context, String region) {
    String packageName = context.getPackageName();
    return ("com.pelverel.senclub".equals(packageName)
        || "com.pelverel.senclub.universalpreview".equals(packageName))
        && state(context).requiresConsent(region);
  }

  /**
   * Returns a receipt only for CN once the current version is accepted, and null otherwise. The
   * analysis flag is included only if it was ever stored. hasPendingLogin() reports without
   * consuming, apart from dropping an expired entry.
   */
  static JSObject receipt(Context context, String region) {
    if ("CN".equals(region) && !state(context).requiresConsent(region)) {
      SharedPreferences value = context
          .getSharedPreferences("senclub.app-privacy.v1", Context.MODE_PRIVATE);
      JSObject receipt = new JSObject();
      receipt.put("accepted", true);
      receipt.put("pendingLogin", hasPendingLogin());
      if (value.contains("usageAnalysis")) {
        receipt.put("analysis", value.getBoolean("usageAnalysis", false));
      }
      return receipt;
    }
    return null;
  }

  /**
   * Expiry is lazy, checked on read. Example: accepted at elapsedRealtime 50,000 gives a deadline
   * of 170,000, and a call at 170,000 or later clears it and returns false. elapsedRealtime is
   * unaffected by wall-clock changes.
   */
  static synchronized boolean hasPendingLogin() {
    if (SystemClock.elapsedRealtime() >= pendingUntil) {
      clearPendingLogin();
    }
    return pendingLogin != null;
  }

  static synchronized void clearPendingLogin() {
    pendingLogin = null;
    pendingUntil = 0L;
  }

  /**
   * The check, read and clear happen under one hold of the class monitor, so two callers cannot
   * both receive the same login. The nested static synchronized calls re-enter the same monitor.
   */
  static String claimLogin() {
    synchronized (NativePrivacyGate.class) {
      if (hasPendingLogin()) {
        String login = pendingLogin;
        clearPendingLogin();
        return login;
      }
    }
    return null;
  }

  /**
   * The order is persist, then record the pending login, then run the callback. If the save fails,
   * committed stays false so the user can retry, and the error appears in the sheet's status line.
   */
  private boolean accept(String login) {
    if (committed) return false;
    if (!state.accept(analysis)) {
      status.setText("未能保存选择，请重试。");
      status.setVisibility(View.VISIBLE);
      return false;
    }
    committed = true;
    // The chosen login method stays claimable for two minutes.
    synchronized (NativePrivacyGate.class) {
      pendingLogin = login;
      pendingUntil = SystemClock.elapsedRealtime() + 120000L;
    }
    accepted.run();
    return true;
  }

  /**
   * A second call does nothing while the overlay exists; dispose() nulls it.
   */
  void show() {
    if (overlay != null) return;
    overlay = new FrameLayout(activity);
    overlay.setBackgroundColor(Color.rgb(14, 17, 15));
    // Pads the overlay by the system bars and display cutout so the sheet avoids them, using typed
    // insets on API 30 and later and the older system-window insets below. The insets are returned
    // unconsumed.
    overlay.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets bars = insets.getInsets(
            WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      } else {
        view.setPadding(insets.getSystemWindowInsetLeft(),
            insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(),
            insets.getSystemWindowInsetBottom());
      }
      return insets;
    });
    activity.addContentView(overlay, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // Forces an inset pass now that the overlay is attached, so the padding listener runs.
    overlay.requestApplyInsets();
    panel = new FrameLayout(activity);
    // The panel is created here but left unattached; choices(), passed as the opening's
    // completion, attaches it. back() relies on that to tell whether the opening is still running.
    intro = PreConsentOpening.play(activity, overlay, this::choices);
  }

  /**
   * Example: at density 2.75, dp(44) = round(121.0) = 121 pixels.
   */
  private int dp(int value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  /**
   * A stroke of 0 means no border, and a color of 0 is fully transparent.
   */
  private GradientDrawable surface(int color, int radius, int stroke) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radius));
    if (stroke != 0) drawable.setStroke(dp(1), stroke);
    return drawable;
  }

  private TextView text(String value, int size) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextColor(Color.rgb(241, 242, 233));
    view.setTextSize(size);
    view.setLineSpacing(0, 1.35f);
    view.setIncludeFontPadding(false);
    return view;
  }

  private Button button(String label, boolean primary, View.OnClickListener listener) {
    Button button = new Button(activity);
    button.setText(label);
    button.setAllCaps(false);
    button.setTextSize(15);
    button.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.NORMAL);
    button.setMinWidth(0);
    button.setMinimumWidth(0);
    button.setMinHeight(dp(44));
    button.setMinimumHeight(dp(44));
    button.setPadding(dp(8), dp(10), dp(8), dp(10));
    button.setTextColor(primary ? Color.rgb(24, 32, 19) : Color.rgb(241, 242, 233));
    // Primary buttons are filled with their accent color; secondary ones are transparent with a
    // translucent white border.
    button.setBackground(surface(primary ? Color.rgb(217, 243, 106) : 0, 16,
        primary ? Color.rgb(217, 243, 106) : 0x35ffffff));
    button.setOnClickListener(listener);
    return button;
  }

  /**
   * Draws the checkbox itself: a hollow circle when unchecked, a filled circle with a tick when
   * checked. The radius is half the smaller side minus 1dp so the stroke is not clipped; at
   * density 2 an 18dp box is 36px and gives a radius of 17. The tick points scale with that
   * radius.
   */
  private Drawable agreementMark(boolean checked) {
    return new Drawable() {
      private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

      @Override public int getIntrinsicWidth() { return dp(18); }
      @Override public int getIntrinsicHeight() { return dp(18); }

      @Override public void draw(Canvas canvas) {
        Rect area = getBounds();
        float x = area.exactCenterX(), y = area.exactCenterY();
        float radius = Math.min(area.width(), area.height()) / 2f - dp(1);
        paint.setStrokeWidth(dp(1));
        paint.setStyle(checked ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setColor(checked ? Color.rgb(217, 243, 106) : Color.rgb(172, 181, 166));
        canvas.drawCircle(x, y, radius, paint);
        if (checked) {
          paint.setColor(Color.rgb(29, 34, 31));
          paint.setStyle(Paint.Style.STROKE);
          paint.setStrokeWidth(dp(2));
          Path path = new Path();
          path.moveTo(x - radius * 0.50f, y);
          path.lineTo(x - radius * 0.12f, y + radius * 0.35f);
          path.lineTo(x + radius * 0.55f, y - radius * 0.40f);
          canvas.drawPath(path, paint);
        }
      }

      @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }

      @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }

      @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    };
  }

  private LinearLayout.LayoutParams spaced(int top) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(top);
    return params;
  }

  /**
   * Rebuilds the whole sheet on every call, so returning from a document gives a fresh, unchecked
   * checkbox and new status and button views. It returns early after dispose(), and destroys any
   * open reader first so back() sees sheet mode.
   */
  private void choices() {
    if (overlay == null) return;
    closeReader();
    if (panel.getParent() == null) overlay.addView(panel, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    panel.removeAllViews();
    ScrollView scroll = new ScrollView(activity) {
      // If the overlay is not laid out yet, available is negative and the parent's spec is used
      // unchanged.
      @Override protected void onMeasure(int width, int height) {
        // Cap the sheet height to the inset-adjusted overlay.
        int available = overlay.getHeight() - overlay.getPaddingTop()
            - overlay.getPaddingBottom() - dp(24);
        super.onMeasure(width, available > 0
            ? MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST) : height);
      }
    };
    LinearLayout wrap = new LinearLayout(activity);
    wrap.setOrientation(LinearLayout.VERTICAL);
    wrap.setPadding(dp(20), dp(16), dp(20), dp(14));
    wrap.setBackground(surface(0xf520251f, 24, 0x35ffffff));
    LinearLayout header = new LinearLayout(activity);
    header.setGravity(Gravity.CENTER_VERTICAL);
    TextView title = text("登录", 20);
    title.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
    header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    Button close = button("×", false, view -> activity.finish());
    close.setTextSize(24);
    close.setContentDescription("关闭登录");
    close.setBackground(surface(0x152f382f, 22, 0x35ffffff));
    header.addView(close, new LinearLayout.LayoutParams(dp(44), dp(44)));
    wrap.addView(header, spaced(0));
    Button device = button("本机号码一键登录", true, view -> accept("phone"));
    // Disabled until the agreement box is checked; see the listener below.
    device.setEnabled(false);
    device.setAlpha(0.45f);
    wrap.addView(device, spaced(14));
    LinearLayout consent = new LinearLayout(activity);
    consent.setGravity(Gravity.TOP);
    CheckBox check = new CheckBox(activity);
    check.setContentDescription("同意条款、隐私和当前使用分析选项");
    StateListDrawable checkbox = new StateListDrawable();
    checkbox.addState(new int[] { android.R.attr.state_checked }, agreementMark(true));
    checkbox.addState(new int[0], agreementMark(false));
    check.setButtonDrawable(checkbox);
    consent.addView(check, new LinearLayout.LayoutParams(dp(36), dp(44)));
    TextView agreement = text("", 12);
    agreement.setPadding(0, dp(10), 0, 0);
    // ClickableSpan only receives taps when the TextView has LinkMovementMethod.
    agreement.setMovementMethod(LinkMovementMethod.getInstance());
    agreement.setHighlightColor(Color.TRANSPARENT);
    consent.addView(agreement, new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    LinearLayout options = new LinearLayout(activity);
    options.setOrientation(LinearLayout.VERTICAL);
    options.setVisibility(View.GONE);
    // Each label is found by its first occurrence in the sentence and made clickable. "使用分析"
    // toggles the analysis note; the other two open their bundled documents. Every label must
    // occur in the sentence, because a start of -1 would make setSpan fail.
    Runnable links = () -> {
      SpannableString value = new SpannableString("同意 条款、隐私、使用分析，新号自动注册");
      for (String type : new String[] { "terms", "privacy", "analysis" }) {
        String label = type.equals("terms") ? "条款" : type.equals("privacy") ? "隐私" : "使用分析";
        int start = value.toString().indexOf(label);
        value.setSpan(new ClickableSpan() {
          @Override public void onClick(View view) {
            if (type.equals("analysis")) options.setVisibility(
                options.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            else document(type);
          }
          @Override public void updateDrawState(TextPaint paint) {
            paint.setColor(Color.rgb(217, 243, 106));
            paint.setUnderlineText(true);
          }
        }, start, start + label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      agreement.setText(value);
    };
    links.run();
    options.addView(text("允许热力引擎统计登录和功能使用。之后可在设置中关闭。", 12));
    wrap.addView(consent, spaced(8));
    wrap.addView(options, spaced(0));
    status = text("", 13);
    status.setVisibility(View.GONE);
    // Polite live region, so accessibility services announce save and load errors.
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    wrap.addView(status, spaced(4));
    Button sms = button("使用验证码登录", false, view -> accept("sms"));
    sms.setBackgroundColor(Color.TRANSPARENT);
    sms.setTextColor(Color.rgb(188, 197, 187));
    sms.setEnabled(false);
    sms.setAlpha(0.45f);
    wrap.addView(sms, spaced(4));
    // The checkbox both gates the two login buttons and sets the analysis flag that accept()
    // saves.
    check.setOnCheckedChangeListener((button, checked) -> {
      analysis = checked;
      device.setEnabled(checked);
      device.setAlpha(checked ? 1f : 0.45f);
      sms.setEnabled(checked);
      sms.setAlpha(checked ? 1f : 0.45f);
    });
    scroll.addView(wrap);
    // The sheet is 440dp wide at most, otherwise the screen width minus the 12dp margins on each
    // side. Example: a 360dp-wide screen gives 336dp.
    int width = Math.min(dp(440), activity.getResources().getDisplayMetrics().widthPixels - dp(24));
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
        width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    params.setMargins(dp(12), dp(12), dp(12), dp(12));
    panel.addView(scroll, params);
  }

  /**
   * Reads the asset public/<type>.html fully as UTF-8, where type is "terms" or "privacy". If the
   * read fails for any reason, the sheet stays up and shows an error instead.
   */
  private void document(String type) {
    String source;
    try (InputStream input = activity.getAssets().open("public/" + type + ".html");
        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] chunk = new byte[8192];
      int read;
      while ((read = input.read(chunk)) != -1) output.write(chunk, 0, read);
      source = new String(output.toByteArray(), StandardCharsets.UTF_8);
    } catch (Exception ignored) {
      status.setText("本地协议暂不可用，请稍后重试。");
      status.setVisibility(View.VISIBLE);
      return;
    }
    // Only the privacy page gets this stylesheet, inserted before </head>. A page without that tag
    // is shown unchanged.
    String html = "privacy".equals(type) ? source.replace("</head>",
        "<style>html,body{margin:0;background:#f8f8f4;color:#262b28;}body{font:15px/1.85 -apple-system,BlinkMacSystemFont,sans-serif;overflow-wrap:anywhere;}main.legal{padding:8px 22px 28px;max-width:640px;margin:auto;}h1{font-size:20px;line-height:1.5;margin:18px 0 10px;}h2{font-size:17px;line-height:1.5;margin:26px 0 10px;}p,dl{margin:10px 0;}dt{font-weight:600;}dd{margin:0 0 12px;}a{color:#485e30;}a.back,nav.agreement-nav{display:none;}.legal-source{color:#5d655c;font-size:13px;}</style></head>") : source;
    // From here reader is non-null, which back() and choices() treat as reader mode.
    panel.removeAllViews();
    LinearLayout view = new LinearLayout(activity);
    view.setOrientation(LinearLayout.VERTICAL);
    view.setBackgroundColor(Color.rgb(248, 248, 244));
    LinearLayout top = new LinearLayout(activity);
    top.setGravity(Gravity.CENTER_VERTICAL);
    top.setPadding(dp(16), dp(12), dp(16), dp(12));
    Button back = button("‹ 返回", false, button -> choices());
    back.setTextColor(Color.rgb(38, 43, 40));
    back.setTextSize(15);
    back.setBackground(surface(0, 12, Color.rgb(203, 209, 198)));
    top.addView(back, new LinearLayout.LayoutParams(dp(80), dp(44)));
    TextView heading = text("terms".equals(type) ? "用户服务协议" : "隐私政策", 18);
    heading.setTextColor(Color.rgb(38, 43, 40));
    heading.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
    LinearLayout.LayoutParams label = new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    label.leftMargin = dp(16);
    top.addView(heading, label);
    view.addView(top);
    reader = new WebView(activity);
    reader.getSettings().setJavaScriptEnabled(false);
    reader.getSettings().setAllowFileAccess(false);
    reader.getSettings().setAllowContentAccess(false);
    reader.getSettings().setBlockNetworkLoads(true);
    // The bundled document is shown offline: every sub-request and navigation is blocked.
    reader.setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(WebView web,
          WebResourceRequest request) {
        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
      }
      @Override public boolean shouldOverrideUrlLoading(WebView web, WebResourceRequest request) {
        return true; }
      @Override public boolean shouldOverrideUrlLoading(WebView web, String address) {
        return true; }
    });
    view.addView(reader, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    panel.addView(view, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // The base URL only gives relative links a host; requests to it are still intercepted as
    // empty.
    reader.loadDataWithBaseURL("https://localhost/", html, "text/html", "UTF-8", null);
  }

  /**
   * Back leaves the reader for the sheet, otherwise ends the opening if the panel is not attached
   * yet, otherwise finishes the activity.
   */
  void back() {
    if (reader != null) choices();
    else if (panel.getParent() == null && intro != null) intro.finish();
    else activity.finish();
  }

  /**
   * destroy() releases the WebView, and clearing the field returns to sheet mode.
   */
  private void closeReader() {
    if (reader != null) {
      reader.stopLoading();
      reader.destroy();
      reader = null;
    }
  }

  /**
   * The pending login is cleared only when the activity is finishing, so it survives in the static
   * fields if the activity is recreated. The intro and overlay references are dropped, so a later
   * show() builds a new overlay.
   */
  void dispose() {
    if (activity.isFinishing()) clearPendingLogin();
    closeReader();
    if (intro != null) intro.dispose();
    intro = null;
    overlay = null;
  }
}
