/*
 * Stand-in for the carrier one-tap phone login SDK, a sign-in service that no registry here
 * serves. It shows no login page, and since no carrier network can be reached here it answers
 * every token request through the listener, on the main thread, with a failure result.
 */
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public final class PhoneNumberAuthHelper {
    private static PhoneNumberAuthHelper instance;
    private TokenResultListener listener;
    private String sdkInfo;
    private AuthUIConfig config;

    private PhoneNumberAuthHelper() {}

    /** One helper per process; each call hands it the listener for the next answer. */
    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) instance = new PhoneNumberAuthHelper();
        instance.listener = listener;
        return instance;
    }

    public void setAuthSDKInfo(String sdkInfo) { this.sdkInfo = sdkInfo; }

    public void setAuthUIConfig(AuthUIConfig config) { this.config = config; }

    public void getLoginToken(Context context, int timeoutMs) {
        TokenResultListener target = listener;
        String failure;
        try {
            failure = new JSONObject()
                .put("code", sdkInfo == null ? ResultCode.CODE_ERROR_NO_SDK_INFO : ResultCode.CODE_ERROR_NO_CARRIER_NETWORK)
                .put("msg", sdkInfo == null ? "SDK info missing" : "Carrier network unreachable")
                .toString();
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        new Handler(Looper.getMainLooper()).post(() -> target.onTokenFailed(failure));
    }

    /** No page is ever shown, so there is nothing to close. */
    public void quitLoginPage() {}
}
