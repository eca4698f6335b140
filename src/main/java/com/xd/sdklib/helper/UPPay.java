/*
 * Payment channel that adds paymentType and a subPayment of upacp to the caller's JSONObject, then
 * starts payment through XDPayActivity.payForAlipay. A failed put still goes on to pay.
 */
package com.xd.sdklib.helper;

import org.json.JSONException;
import org.json.JSONObject;

class UPPay implements IPayChannel {

    @Override
    public String getChannelName(){
        return "银联支付";
    }

    @Override
    public void pay(Object params) {
        try {
            ((JSONObject)params).put("paymentType", "pingpp");
            ((JSONObject)params).put("subPayment", "upacp");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        XDPayActivity.payForAlipay((JSONObject)params);
    }

}
