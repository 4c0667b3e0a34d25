package com.pelverel.sengineaiapp;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.ResultCode;
import com.mobile.auth.gatewayauth.TokenResultListener;

import org.json.JSONObject;

/** One-tap login with the SIM's phone number, shown as the bottom sheet of SenclubPhoneAuthAppearance. */
@CapacitorPlugin(name = "SenhomePhoneAuth")
public final class SenhomePhoneAuthPlugin extends Plugin {
    @PluginMethod
    public void login(PluginCall call) {
        if (!BuildConfig.SENHOME_PHONE_AUTH_ENABLED) {
            call.reject("Phone login is disabled", "PHONE_AUTH_DISABLED");
            return;
        }
        getActivity().runOnUiThread(() -> {
            PhoneNumberAuthHelper[] helper = new PhoneNumberAuthHelper[1];
            TokenResultListener listener = new TokenResultListener() {
                @Override public void onTokenSuccess(String result) { answer(call, helper[0], result); }

                @Override public void onTokenFailed(String result) { answer(call, helper[0], result); }
            };
            helper[0] = PhoneNumberAuthHelper.getInstance(getContext(), listener);
            // The SDK info is handed over exactly as the build holds it.
            helper[0].setAuthSDKInfo(BuildConfig.SENHOME_PHONE_AUTH_SDK_INFO);
            helper[0].setAuthUIConfig(SenclubPhoneAuthAppearance.create(getActivity(),
                BuildConfig.SENHOME_PHONE_AUTH_TERMS, BuildConfig.SENHOME_PHONE_AUTH_PRIVACY));
            helper[0].getLoginToken(getContext(), 5000);
        });
    }

    /**
     * A result that only reports the page as shown is not final. Every final result closes the
     * page: a token resolves, the switch to the code login and a cancel reject with their own
     * codes, and anything else rejects with the SDK's code.
     */
    private static void answer(PluginCall call, PhoneNumberAuthHelper helper, String result) {
        JSONObject value;
        try {
            value = new JSONObject(result);
        } catch (Exception malformed) {
            value = new JSONObject();
        }
        String code = value.optString("code");
        if (ResultCode.CODE_START_AUTHPAGE_SUCCESS.equals(code)) return;
        helper.quitLoginPage();
        String token = value.optString("token");
        if (ResultCode.CODE_SUCCESS.equals(code) && !token.isEmpty()) {
            call.resolve(new JSObject().put("token", token));
        } else if (ResultCode.CODE_ERROR_USER_SWITCH.equals(code)) {
            call.reject("Switched to the code login", "PHONE_AUTH_SWITCHED");
        } else if (ResultCode.CODE_ERROR_USER_CANCEL.equals(code)) {
            call.reject("Phone login canceled", "PHONE_AUTH_CANCELED");
        } else {
            call.reject("Phone login unavailable", "PHONE_AUTH_UNAVAILABLE",
                new JSObject().put("resultCode", code));
        }
    }
}
