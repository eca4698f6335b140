/*
 * Payment channel that adds paymentType and a subPayment of wx to the caller's JSONObject, then
 * starts payment through XDPayActivity.payForAlipay. A failed put still goes on to pay.
 */
package com.xd.sdklib.helper;

import org.json.JSONException;
import org.json.JSONObject;

class WeChat implements IPayChannel {

    @Override
    public String getChannelName(){
        return "微信支付";
    }

    @Override
    public void pay(Object params) {
        try {
            ((JSONObject)params).put("paymentType", "pingpp");
            ((JSONObject)params).put("subPayment", "wx");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        XDPayActivity.payForAlipay((JSONObject)params);
    }

}
