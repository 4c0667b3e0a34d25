/*
 * Starts a WeChat payment for a server-signed order and resolves the page's call with an outcome.
 * wechatPay checks the six order fields and the build's payment mode. Then, on the UI thread, it
 * checks the installed WeChat app, reserves the shared handoff under the order's prepayId and
 * sends the PayReq. WeChat's answer reaches WechatPaymentEntryActivity, which reports it to the
 * same static handoff, and the callback given to begin resolves the call. Activity pause, resume
 * and destroy are forwarded to the handoff.
 */
package com.pelverel.sengineaiapp;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Locale;

/**
 * Hands a server-signed order to WeChat and answers once the handoff ends. WeChat's answer comes
 * back through WechatPaymentEntryActivity, so the handoff is shared by the whole process.
 */
@CapacitorPlugin(name = "SenhomePayments")
public final class SenhomePaymentsPlugin extends Plugin {
    /**
     * Every field must be present and non-empty. They are checked before the payment mode, so an
     * incomplete order rejects as INVALID_PAYMENT even in a build without native payment.
     */
    private static final String[] ORDER = {
        "partnerId", "prepayId", "nonceStr", "timeStamp", "packageValue", "sign"
    };
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Static so that WechatPaymentEntryActivity, which holds no reference to the plugin, reaches
     * the same handoff. The scheduler posts delayed tasks on the main looper and returns a
     * cancellation that removes the task again.
     */
    static final WechatPaymentHandoff handoff = new WechatPaymentHandoff(
        new WechatPaymentHandoff.Scheduler() {
            @Override public WechatPaymentHandoff.Cancellation after(long delayMs, Runnable task) {
                main.postDelayed(task, delayMs);
                return () -> main.removeCallbacks(task);
            }

            // elapsedRealtime counts from boot and is not moved by wall-clock changes, so delays
            // measured with it stay consistent.
            @Override public long now() { return SystemClock.elapsedRealtime(); }
        });

    @PluginMethod
    public void wechatPay(PluginCall call) {
        for (String field : ORDER) {
            String value = call.getString(field);
            if (value == null || value.isEmpty()) {
                call.reject("Incomplete payment order", "INVALID_PAYMENT");
                return;
            }
        }
        if (!"native".equals(BuildConfig.CN_PAYMENT_MODE)) {
            call.reject("WeChat payment unavailable", "PAYMENT_UNAVAILABLE");
            return;
        }
        // The WeChat API calls and handoff.begin run on the UI thread, the same thread the
        // scheduler's tasks run on.
        getActivity().runOnUiThread(() -> {
            IWXAPI api = WXAPIFactory.createWXAPI(getContext(), BuildConfig.WECHAT_APP_ID, true);
            api.registerApp(BuildConfig.WECHAT_APP_ID);
            // A missing WeChat app, or one below the payment SDK level, resolves with outcome
            // "unavailable" instead of rejecting, and no handoff is reserved.
            if (!api.isWXAppInstalled() || api.getWXAppSupportAPI() < Build.PAY_SUPPORTED_SDK_INT) {
                resolve(call, WechatPaymentHandoff.Outcome.UNAVAILABLE);
                return;
            }
            String prepayId = call.getString("prepayId");
            // A false from begin means another payment holds the handoff. Otherwise the callback
            // resolves this call with whatever outcome the handoff later reports.
            if (!handoff.begin(getActivity(), prepayId, outcome -> resolve(call, outcome))) {
                call.reject("A WeChat payment is already running", "PAYMENT_BUSY");
                return;
            }
            PayReq request = new PayReq();
            request.appId = BuildConfig.WECHAT_APP_ID;
            request.partnerId = call.getString("partnerId");
            request.prepayId = prepayId;
            request.nonceStr = call.getString("nonceStr");
            request.timeStamp = call.getString("timeStamp");
            request.packageValue = call.getString("packageValue");
            request.sign = call.getString("sign");
            // WeChat hands extData back with its answer, so the answer can be matched to this
            // attempt.
            request.extData = prepayId;
            // When WeChat could not be opened, the handoff reserved above gets LAUNCH_FAILED under
            // the same prepayId.
            if (!api.sendReq(request)) handoff.finish(prepayId, WechatPaymentHandoff.Outcome.LAUNCH_FAILED);
        });
    }

    private static void resolve(PluginCall call, WechatPaymentHandoff.Outcome outcome) {
        JSObject result = new JSObject();
        // Outcome names are lowercased under Locale.ROOT, so LAUNCH_FAILED is sent as
        // "launch_failed" whatever the device language.
        result.put("outcome", outcome.name().toLowerCase(Locale.ROOT));
        call.resolve(result);
    }

    /**
     * The handoff receives each pause, resume and destroy together with the activity they belong
     * to.
     */
    @Override protected void handleOnPause() { handoff.pause(getActivity()); }

    @Override protected void handleOnResume() { handoff.resume(getActivity()); }

    @Override protected void handleOnDestroy() { handoff.destroy(getActivity()); }
}
