/*
 * Runs a JSON message protocol over a java.net.http WebSocket. Incoming text fragments are joined
 * into whole messages, parsed into Message variants and either dispatched to registered method or
 * notification handlers or matched by id to outstanding outgoing requests. Outgoing traffic goes
 * through send, which serializes each message and chains the writes so each starts after the
 * previous one finishes. The pending map links request ids to the futures that callers wait on.
 * markClosed fails those futures and runs the close handlers once.
 */
package dev.veldevik.session;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;

import dev.veldevik.session.types.Message;
import dev.veldevik.session.types.MethodHandler;
import dev.veldevik.session.types.NotificationHandler;
import dev.veldevik.session.types.SessionClosedException;
import dev.veldevik.session.types.SessionErrorException;
import dev.veldevik.session.types.SessionResult;

import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class SessionListener implements WebSocket.Listener {
    // Message handlers
    final ConcurrentHashMap<String, MethodHandler<JsonNode, JsonNode, JsonNode>> methods = new ConcurrentHashMap<>();
    /**
     * Keyed by notification method name; notifications with no entry are dropped without a reply.
     */
    final ConcurrentHashMap<String, NotificationHandler<JsonNode>> notificationHandlers = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lets markClosed iterate while runCloseHandler removes entries from the same
     * list.
     */
    final List<Runnable> closeHandlers = new CopyOnWriteArrayList<>();

    final ObjectMapper mapper = new ObjectMapper();

    /**
     * Futures for requests awaiting a reply with the same id; entries leave on reply, send
     * failure, completion of the caller's future, or close.
     */
    private final ConcurrentHashMap<Integer, CompletableFuture<JsonNode>> pending =
        new ConcurrentHashMap<>();
    /**
     * Incremented before use, so the first request id is 1.
     */
    private final AtomicInteger lastId = new AtomicInteger();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Not synchronized; this relies on frames being requested one at a time, so onText calls never
     * overlap.
     */
    private final StringBuilder partial =
        new StringBuilder();

    // Chains sends one after another to maintain send ordering.
    private final Object sendLock = new Object();
    /**
     * Tail of the send chain; read and replaced only while holding sendLock.
     */
    private CompletableFuture<?> lastSend =
        CompletableFuture.completedFuture(null);

    @Override
    public void onOpen(WebSocket ws) {
        // Pull-based flow control: ask for the first message, then request
        // one more after each completed frame in onText.
        ws.request(1);
    }

    @Override
    public CompletionStage<?> onText(
        WebSocket ws, CharSequence data, boolean last
    ) {
        // The WebSocket API delivers a message as one or more
        // fragments; accumulate until the final fragment.
        partial.append(data);
        // Fragments "ab" (last false) then "c" (last true) are handled as the single message
        // "abc".
        if (last) {
            String text = partial.toString();
            partial.setLength(0);
            handleMessage(ws, text);
        }
        // Ask for the next frame. This also replenishes credit for the
        // frame we just consumed, so it must only run after handling.
        ws.request(1);
        return null;
    }

    private void handleMessage(WebSocket ws, String text) {
        Message msg;
        try {
            // Unparseable text is logged and dropped; no error reply is possible because no
            // request id is known.
            msg = mapper.readValue(text, Message.class);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (msg instanceof Message.Request request) {
            MethodHandler<JsonNode, JsonNode, JsonNode> handler =
                methods.get(request.method());

            if (handler == null) {
                JsonNode errorVal = TextNode.valueOf(
                    "Unknown method: " + request.method()
                );
                respondError(ws, request.id(), errorVal);
                return;
            }

            try {
                // The handler runs on the listener thread before the next frame is requested, so a
                // slow handler delays all later incoming messages.
                SessionResult<JsonNode, JsonNode> res =
                    handler.handle(request.id(), request.data());
                if (res.isError()) {
                    respondError(ws, request.id(), res.getJsonNode(mapper));
                } else {
                    respond(ws, request.id(), res.getJsonNode(mapper));
                }
            } catch (Exception e) {
                // String.valueOf turns a null exception message into the text "null" instead of
                // throwing.
                JsonNode errorVal = TextNode.valueOf(String.valueOf(e.getMessage()));
                respondError(ws, request.id(), errorVal);
            }

        } else if (msg instanceof Message.Response response) {
            // Removing rather than reading means a second reply with the same id finds nothing and
            // is ignored.
            CompletableFuture<JsonNode> fut = pending.remove(response.id());
            if (fut != null) {
                fut.complete(response.result());
            }

        } else if (msg instanceof Message.ErrorResponse errorResponse) {
            CompletableFuture<JsonNode> fut =
                pending.remove(errorResponse.id());
            if (fut != null) {
                // Raw json in exception
                fut.completeExceptionally(
                    new SessionErrorException(errorResponse.error())
                );
            }

        } else if (msg instanceof Message.Notification notification) {
            NotificationHandler<JsonNode> handler =
                notificationHandlers.get(notification.method());
           
            if (handler != null) {
                try {
                    handler.handle(notification.data());
                } catch (Exception e) {
                    // Not much we can do here
                    e.printStackTrace();
                }
            }

        }
    }

    @Override
    public CompletionStage<?> onPing(WebSocket ws, ByteBuffer message) {
        // Credit is replenished for control frames too, or reading would stall after a ping.
        ws.request(1);
        return ws.sendPong(message);
    }

    @Override
    public CompletionStage<?> onPong(WebSocket ws, ByteBuffer message) {
        ws.request(1);
        return null;
    }

    @Override
    public CompletionStage<?> onClose(
        WebSocket ws, int statusCode, String reason
    ) {
        // A peer close fails every outstanding request with the status code and reason.
        markClosed(
            new SessionClosedException(
                "Closed by peer: " + statusCode + " " + reason
            )
        );
        return null;
    }

    @Override
    public void onError(WebSocket ws, Throwable error) {
        markClosed(new SessionClosedException("Connection failed", error));
    }

    boolean isClosed() {
        return closed.get();
    }

    void markClosed(SessionClosedException cause) {
        // Only the first terminal event runs cleanup (close frame and
        // onError can both fire for the same session).
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Later calls to request or send see the closed flag and fail without sending.
        pending.values().forEach(fut -> fut.completeExceptionally(cause));
        pending.clear();
        for (Runnable handler : closeHandlers) {
            runCloseHandler(handler);
        }
    }

    void runCloseHandler(Runnable handler) {
        // Remove before invoking so it runs at most once;
        // whoever removes successfully runs it.
        if (!closeHandlers.remove(handler)) {
            return;
        }
        try {
            handler.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    CompletableFuture<Void> send(WebSocket ws, Message msg) {
        if (closed.get()) {
            return CompletableFuture.failedFuture(
                new SessionClosedException("Session is closed")
            );
        }

        String text;
        try {
            text = mapper.writeValueAsString(msg);
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }

        CompletableFuture<Void> sent;
        synchronized (sendLock) {
            // handle discards the previous send's outcome, so one failed write doesn't fail every
            // later one. Holding sendLock while reading and replacing lastSend stops two threads
            // from chaining onto the same predecessor. That would start overlapping sendText
            // calls, which the JDK WebSocket rejects.
            sent = lastSend
                .handle((r, e) -> null)       // ignore previous result/failure
                .thenCompose(v -> ws.sendText(text, true))
                .thenApply(w -> null);
            lastSend = sent;
        }

        return sent;
    }

    CompletableFuture<Void> respond(WebSocket ws, int to, JsonNode val) {
        // Send a response
        return send(ws, new Message.Response(to, val));
    }

    CompletableFuture<Void> respondError(WebSocket ws, int to, JsonNode val) {
        // Send an error message
        return send(ws, new Message.ErrorResponse(to, val));
    }

    CompletableFuture<Void> notify(WebSocket ws, String method, Object data) {
        // Send a notification to remote
        return send(ws, new Message.Notification(method, mapper.valueToTree(data)));
    }

    public <Req, Res> CompletableFuture<Res> request(
        WebSocket ws, String method, Req data, Class<Res> resType
    ) {
        // Each request gets a fresh id; two concurrent calls can't share one.
        int id = lastId.incrementAndGet();
        CompletableFuture<JsonNode> response = new CompletableFuture<>();
        // The entry is added before the closed check. A concurrent markClosed either finds and
        // fails it, or the check below sees the close.
        pending.put(id, response);

        if (closed.get()) {
            pending.remove(id);
            return CompletableFuture.failedFuture(
                new SessionClosedException("Session is closed")
            );
        }

        // Data that can't be serialized fails the request and frees its pending entry.
        JsonNode tree;
        try {
            tree = mapper.valueToTree(data);
        } catch (IllegalArgumentException e) {
            pending.remove(id);
            return CompletableFuture.failedFuture(e);
        }
        // The send future isn't returned; a write failure reaches the caller through response
        // instead.
        send(ws, new Message.Request(id, method, tree))
            .whenComplete((v, e) -> {
                // A failed send otherwise leaves the future pending
                // until the session closes.
                if (e != null) {
                    pending.remove(id);
                    response.completeExceptionally(e);
                }
            });

        // A JSON reply that can't convert to resType fails result while response itself completed
        // normally.
        CompletableFuture<Res> result = response.thenApply(json -> {
            try {
                return mapper.treeToValue(json, resType);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });

        // Cancellation, timeout, or failure should not leak the pending entry.
        result.whenComplete((r, e) -> pending.remove(id));

        return result;
    }
}
