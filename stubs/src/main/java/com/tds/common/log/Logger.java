// Stand-in for TDS common's logger: writes to android.util.Log.
package com.tds.common.log;

import android.util.Log;

public class Logger {

    private static final Logger COMMON = new Logger();

    public static Logger getCommonLogger() {
        return COMMON;
    }

    public void i(String tag, String message) {
        Log.i(tag, message);
    }
}
