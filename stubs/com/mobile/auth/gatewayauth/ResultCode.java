/* Part of the stand-in for the carrier one-tap phone login SDK (see PhoneNumberAuthHelper). */
package com.mobile.auth.gatewayauth;

public final class ResultCode {
    public static final String CODE_SUCCESS = "600000";
    /** The login page is showing; a final result follows. */
    public static final String CODE_START_AUTHPAGE_SUCCESS = "600001";
    public static final String CODE_ERROR_NO_SDK_INFO = "600002";
    public static final String CODE_ERROR_NO_CARRIER_NETWORK = "600008";
    public static final String CODE_ERROR_USER_CANCEL = "700000";
    public static final String CODE_ERROR_USER_SWITCH = "700001";

    private ResultCode() {}
}
