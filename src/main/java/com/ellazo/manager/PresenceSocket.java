/*
 * Adapts the Java-WebSocket client to a listener: the constructor hands the URI and extra
 * handshake headers to WebSocketClient, and each of the four socket callbacks forwards its
 * arguments unchanged.
 */
package com.ellazo.manager;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.Map;

/**
 * The presence websocket client. Every event of the socket goes to its listener, on the socket's
 * own thread.
 */
public class PresenceSocket extends WebSocketClient {

    /**
     * Set once. Every callback dereferences it, so it must not be null.
     */
    final PresenceSocketListener listener;

    public PresenceSocket(URI serverUri, Map<String, String> headers, PresenceSocketListener listener) {
        // The headers are sent with the opening handshake.
        super(serverUri, headers);
        this.listener = listener;
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        listener.onOpen(handshakedata);
    }

    @Override
    public void onMessage(String message) {
        listener.onMessage(message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // remote is true when the server closed the connection.
        listener.onClose(code, reason, remote);
    }

    @Override
    public void onError(Exception ex) {
        listener.onError(ex);
    }

    public interface PresenceSocketListener {

        void onOpen(ServerHandshake handshakedata);

        void onMessage(String message);

        void onClose(int code, String reason, boolean remote);

        void onError(Exception ex);
    }
}
