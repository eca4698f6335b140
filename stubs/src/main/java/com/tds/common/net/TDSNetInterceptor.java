// Stand-in for TDS common's net: the error handlers that TdsApiClient tells of each failed reply.
package com.tds.common.net;

import com.tds.common.net.error.ErrorHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TDSNetInterceptor {

    private static final Map<String, ErrorHandler> HANDLERS = new ConcurrentHashMap<>();

    public static void registerNetInterceptor(String name, ErrorHandler handler) {
        HANDLERS.put(name, handler);
    }

    static void dispatchError(int code, String msg, String data) {
        for (ErrorHandler handler : HANDLERS.values()) {
            handler.invoke(code, msg, data);
        }
    }
}
