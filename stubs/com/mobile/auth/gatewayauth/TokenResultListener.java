/* Part of the stand-in for the carrier one-tap phone login SDK (see PhoneNumberAuthHelper). */
package com.mobile.auth.gatewayauth;

/** Each result is a JSON object with "code", "msg" and, on success, "token". */
public interface TokenResultListener {
    void onTokenSuccess(String result);

    void onTokenFailed(String result);
}
