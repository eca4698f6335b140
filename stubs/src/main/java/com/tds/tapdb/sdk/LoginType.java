// Stand-in for TapDB (analytics): how a user signed in.
package com.tds.tapdb.sdk;

public enum LoginType {
    QQ, WeiXin, Apple, TapTap, Tourist, Custom
}
