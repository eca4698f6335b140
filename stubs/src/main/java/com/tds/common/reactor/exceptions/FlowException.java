// Stand-in for TDS common's reactor: a failure carried along a flow.
package com.tds.common.reactor.exceptions;

public class FlowException extends RuntimeException {
    public FlowException(String message) {
        super(message);
    }

    public FlowException(String message, Throwable cause) {
        super(message, cause);
    }
}
