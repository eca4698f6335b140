// Stand-in for TDS common's net: told of each failed reply (HTTP status, message, body).
package com.tds.common.net.error;

public interface ErrorHandler {
    void invoke(int code, String msg, String data);
}
