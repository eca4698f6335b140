package com.xd.sdk.LoginEntries;

/**
 * A login button of the start screen; LoginEntriesUtils maps the config names onto these.
 */
public enum Entry {
    WECHAT, QQ, TAPTAP, ZENLELIX, APPLE, GUEST
}
