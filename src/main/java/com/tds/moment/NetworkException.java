/*
 * Checked exception with an optional HTTP status in code. Constructors without a code leave it 0,
 * which Net uses for failures that aren't HTTP error responses.
 */
package com.tds.moment;

public class NetworkException extends Exception {

    public int code;

    public NetworkException(String message, Throwable cause) {
        super(message, cause);
    }

    public NetworkException(String message) {
        super(message);
    }

    public NetworkException(int code, String message) {
        super(message);
        this.code = code;
    }

    public NetworkException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
}
