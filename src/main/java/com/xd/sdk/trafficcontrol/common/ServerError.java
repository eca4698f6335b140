package com.xd.sdk.trafficcontrol.common;

/**
 * A reply outside 2xx/3xx: the message is the reply body (callers pass getMessage() on).
 */
public class ServerError extends Exception {
    public ServerError(String body, int httpStatus) {
        super(body);
    }
}
