/*
 * Wraps one JDK WebSocket together with the SessionListener that receives its traffic and holds
 * the session's registries, close handlers and closed state. Every public call forwards to that
 * listener and passes the socket along, because the listener is built before the socket exists.
 */
package dev.veldevik.session;

import com.fasterxml.jackson.databind.JsonNode;

import dev.veldevik.session.types.MethodHandler;
import dev.veldevik.session.types.NotificationHandler;
import dev.veldevik.session.types.SessionClosedException;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.CompletableFuture;

/** One WebSocket and the listener that runs the session over it. */
public class Session {
    private final WebSocket ws;
    private final SessionListener listener;

    private Session(WebSocket ws, SessionListener listener) {
        this.ws = ws;
        this.listener = listener;
    }

    /**
     * Each call builds its own HttpClient. The future fails if the handshake fails; otherwise it
     * yields a Session that shares the listener given to buildAsync.
     */
    public static CompletableFuture<Session> connect(URI uri) {
        SessionListener listener = new SessionListener();
        return HttpClient.newHttpClient().newWebSocketBuilder()
            .buildAsync(uri, listener)
            .thenApply(ws -> new Session(ws, listener));
    }

    public void registerMethod(
        String method, MethodHandler<JsonNode, JsonNode, JsonNode> handler
    ) {
        listener.methods.put(method, handler);
    }

    public void registerNotification(String method, NotificationHandler<JsonNode> handler) {
        listener.notificationHandlers.put(method, handler);
    }

    public void onClose(Runnable handler) {
        listener.closeHandlers.add(handler);
        // A close that came before the add has already run its handlers, so this one runs here.
        if (listener.isClosed()) {
            listener.runCloseHandler(handler);
        }
    }

    public <Req, Res> CompletableFuture<Res> request(String method, Req data, Class<Res> resType) {
        return listener.request(ws, method, data, resType);
    }

    public CompletableFuture<Void> notify(String method, Object data) {
        return listener.notify(ws, method, data);
    }

    /**
     * The listener is marked closed before the close frame goes out. The returned future completes
     * when the frame has been sent, not when the peer answers.
     */
    public CompletableFuture<Void> close() {
        listener.markClosed(new SessionClosedException("Session is closed"));
        return ws.sendClose(WebSocket.NORMAL_CLOSURE, "").thenApply(w -> null);
    }
}
