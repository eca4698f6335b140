package com.xd.sdklib.helper;

/**
 * Ping++ channels; the ordinal is the message code sent to XDPayActivity's Ping++ handler.
 */
public enum ChannelEnum {
    WX
}
