/*
 * Payment channel that adds a paymentType field to the order JSON and hands it to XDPayActivity's
 * static payment entry.
 */
package com.xd.sdklib.helper;

import org.json.JSONException;
import org.json.JSONObject;

class Alipay implements IPayChannel {

    @Override
    public String getChannelName() {
        return "支付宝";
    }

    @Override
    public void pay(Object data) {
        // The caller must pass a JSONObject; any other type throws ClassCastException.
        JSONObject jsonData = (JSONObject)data;

        try {
            jsonData.put("paymentType", "alipay");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        XDPayActivity.payForAlipay(jsonData);
    }
}
