/*
 * Keeps one OkHttp WebSocket to the anti-addiction endpoint. It is authenticated by a bearer token
 * and tagged with client_id and game query parameters. init closes the previous socket before
 * opening a new one, and init and close synchronize on the singleton, so the field refers only to
 * the latest socket. Events run on OkHttp's threads. Each socket's listener forwards them to the
 * IReceiveMessage passed with that socket, so a replaced socket can still report to its old
 * receiver.
 */
package com.taptap.antiaddiction.ws;

import com.taptap.antiaddiction.utils.LogUtil;
import com.taptap.skynet.okhttp3.HttpUrl;
import com.taptap.skynet.okhttp3.OkHttpClient;
import com.taptap.skynet.okhttp3.Request;
import com.taptap.skynet.okhttp3.Response;
import com.taptap.skynet.okhttp3.WebSocket;
import com.taptap.skynet.okhttp3.WebSocketListener;

/**
 * usage: 防沉迷长连接. One socket at a time to the anti-addiction host, the user named by the
 * bearer token; its events go to the IReceiveMessage of the last init.
 */
public class WebSocketManager {
    private static final String SOCKET_URL = "wss://api-sdk.vendor.example:8443/v3/fcm/ws";
    /**
     * Created eagerly; getInstance always returns this one object.
     */
    private static final WebSocketManager INSTANCE = new WebSocketManager();

    /**
     * One client shared by every socket this manager opens.
     */
    private final OkHttpClient client = new OkHttpClient();
    private WebSocket webSocket;

    public static WebSocketManager getInstance() {
        return INSTANCE;
    }

    /**
     * Closes any socket already open and opens one for this user.
     */
    public synchronized void init(String token, String clientId, String game, final IReceiveMessage receiveMessage) {
        // Closing first makes a second init replace the old connection rather than add another
        // one.
        close();
        Request request = new Request.Builder().url(SOCKET_URL).header("Authorization", "Bearer " + token).build();
        // OkHttp's Request.Builder rewrites the wss scheme to https internally, which lets
        // HttpUrl's builder append percent-encoded query parameters, e.g. a space becomes %20.
        HttpUrl url = request.url().newBuilder()
                .addQueryParameter("client_id", clientId)
                .addQueryParameter("game", game)
                .build();
        request = request.newBuilder().url(url).build();
        // newWebSocket connects asynchronously and returns at once; the callbacks below arrive
        // later on OkHttp threads.
        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                receiveMessage.onConnectSuccess();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                receiveMessage.onMessage(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answering the peer's close with its own code completes the closing handshake,
                // after which onClosed fires.
                webSocket.close(code, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                receiveMessage.onClose();
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // After onFailure OkHttp sends no further callbacks, so a socket that fails never
                // reaches onClosed or the receiver's onClose.
                LogUtil.loge("anti-addiction socket failed: " + t);
                receiveMessage.onConnectFailed();
            }
        });
    }

    public synchronized void close() {
        if (webSocket != null) {
            // 1000 is the WebSocket normal-closure code; nulling the field makes a repeated close
            // do nothing.
            webSocket.close(1000, null);
            webSocket = null;
        }
    }
}
