/*
 * Receives WebSocketManager's socket events: open, each text message, close and failure.
 */
package com.taptap.antiaddiction.ws;

public interface IReceiveMessage {
    void onClose();

    void onMessage(String message);

    void onConnectSuccess();

    void onConnectFailed();
}
