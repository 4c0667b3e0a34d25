/*
 * Receives WeChat's result intent, lets the WeChat API parse it and dispatch it to onReq or
 * onResp, and closes at once. Only payment responses are passed on, to the handoff shared with
 * SenhomePaymentsPlugin. They carry extData, which the plugin set to the prepayId, along with the
 * response's prepayId and its error code.
 */
package com.pelverel.sengineaiapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/** WeChat's answer to a payment, reached through the alias <application id>.wxapi.WXPayEntryActivity. */
public final class WechatPaymentEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with an intent that arrives while the activity still
        // exists.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        WXAPIFactory.createWXAPI(this, BuildConfig.WECHAT_APP_ID, true).handleIntent(intent, this);
        // The activity only relays the answer, so it finishes right after handling it.
        finish();
    }

    @Override public void onReq(BaseReq request) {}

    @Override
    public void onResp(BaseResp response) {
        // Responses of any other type are ignored.
        if (response instanceof PayResp) {
            PayResp pay = (PayResp) response;
            SenhomePaymentsPlugin.handoff.respond(pay.extData, pay.prepayId, pay.errCode);
        }
    }
}
