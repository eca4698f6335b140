// Stand-in for TDS common's ISC: a service call that is not registered or that failed.
package com.tds.common.isc;

public class IscException extends Exception {
    public IscException(String message) {
        super(message);
    }

    public IscException(String message, Throwable cause) {
        super(message, cause);
    }
}
