package com.xd.sdklib.helper;

/**
 * A payment way of XDPayActivity; pay() gets the order JSON.
 */
public interface IPayChannel {
    String getChannelName();

    void pay(Object params);
}
