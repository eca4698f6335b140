// Stand-in for TDS common's net: a reply whose HTTP status is not 2xx.
package com.tds.common.net.exception;

public class ServerException extends Exception {
    public int statusCode;
    public String message;
    public String responseBody;

    public ServerException(int statusCode, String message, String responseBody) {
        super(message);
        this.statusCode = statusCode;
        this.message = message;
        this.responseBody = responseBody;
    }
}
