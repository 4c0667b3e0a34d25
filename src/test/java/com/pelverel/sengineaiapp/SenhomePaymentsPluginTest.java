/*
 * Tests the payment plugin's answers and the handoff that connects a payment attempt with the
 * entry activity that receives the SDK's response. The first test goes through a launched page and
 * the plugin. The second test drives the plugin's static handoff directly with PayResp objects,
 * completing one attempt at a time.
 */
package com.pelverel.sengineaiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SenhomePaymentsPluginTest {
    /**
     * A complete order in the shape wechatPay reads; tests clear single fields to make it invalid.
     */
    private static JSONObject order() throws Exception {
        return new JSONObject().put("partnerId", "1900000109").put("prepayId", "wx201410272009395522657a690389285100")
            .put("nonceStr", "5K8264ILTKCH16CQ2502SI8ZNMTM67VS").put("timeStamp", "1412000000")
            .put("packageValue", "Sign=WXPay").put("sign", "C380BEC2BFD727A4B6845133519F3AD6");
    }

    @Test
    public void wechatPayAnswersUnavailableWithoutWechatAndRefusesAnIncompleteOrder() throws Exception {
        AppHost.prepare();
        AppHost.consent(true);
        MainActivity page = AppHost.launch().get();
        // With the payment app absent on the Robolectric device, a valid order resolves with
        // outcome "unavailable" rather than being rejected.
        assertEquals("unavailable", AppHost.resolved(AppHost.call(page, "SenhomePayments", "wechatPay", order()))
            .getString("outcome"));
        JSONObject incomplete = order();
        incomplete.put("sign", "");
        // An empty sign counts as incomplete and is rejected as INVALID_PAYMENT.
        assertEquals("INVALID_PAYMENT", AppHost.rejected(AppHost.call(page, "SenhomePayments", "wechatPay", incomplete)));
    }

    @Test
    public void wechatsAnswerToTheEntryActivityCompletesTheActiveAttempt() {
        List<WechatPaymentHandoff.Outcome> outcomes = new ArrayList<>();
        Object owner = new Object();
        int[] codes = {0, -2};
        for (int code : codes) {
            // begin succeeds again on the second pass only because the first response completed
            // the earlier attempt; the handoff is static and shared.
            assertTrue(SenhomePaymentsPlugin.handoff.begin(owner, "wx-prepay-" + code, outcomes::add));
            PayResp response = new PayResp();
            response.prepayId = "wx-prepay-" + code;
            // The prepay id and extData both name the active token, so the response matches the
            // attempt it answers.
            response.extData = "wx-prepay-" + code;
            response.errCode = code;
            WechatPaymentEntryActivity entry = Robolectric.buildActivity(WechatPaymentEntryActivity.class).setup().get();
            entry.onResp(response);
            assertTrue(entry.isFinishing());
        }
        // Code 0 gives RETURNED and code -2 gives CANCELED, in the order the responses arrived.
        assertEquals(List.of(WechatPaymentHandoff.Outcome.RETURNED, WechatPaymentHandoff.Outcome.CANCELED), outcomes);
    }
}
