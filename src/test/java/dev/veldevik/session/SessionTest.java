/*
 * Runs two real sessions through a fresh Relay for each test: a is the caller and b the answerer,
 * with b always registering echo, which returns its data unchanged. The tests check what the
 * caller sees for results, error values, unknown methods, throwing handlers, notifications,
 * closing, a lost peer, pings, large and bad input, and unmappable results. Every wait is capped
 * at five seconds, so a missing reply fails the test instead of hanging it.
 */
package dev.veldevik.session;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.TextNode;

import dev.veldevik.session.stubs.Relay;
import dev.veldevik.session.types.SessionClosedException;
import dev.veldevik.session.types.SessionErrorException;
import dev.veldevik.session.types.SessionResult;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SessionTest {
    Relay relay;
    URI uri;
    Session a;
    Session b;

    @BeforeEach
    void connect() throws Exception {
        // Port 0 lets the operating system choose a free port.
        relay = new Relay(0);
        relay.start();
        // start runs the server on its own thread, so this wait makes sure the socket is bound
        // before getPort is read and the sessions connect.
        relay.started.await();
        uri = URI.create("ws://127.0.0.1:" + relay.getPort());
        a = Session.connect(uri).get(5, SECONDS);
        b = Session.connect(uri).get(5, SECONDS);
        b.registerMethod("echo", (id, data) -> SessionResult.ok(data));
    }

    @AfterEach
    void stop() throws Exception {
        relay.stop();
    }

    /**
     * Returns the exception the future was completed with. If the future succeeds or times out,
     * assertThrows fails the test.
     */
    static Throwable failure(CompletableFuture<?> future) {
        return assertThrows(ExecutionException.class, () -> future.get(5, SECONDS)).getCause();
    }

    @Test
    void requestGetsTheResultThePeerComputed() throws Exception {
        b.registerMethod("add", (id, data) ->
            SessionResult.ok(IntNode.valueOf(data.get(0).asInt() + data.get(1).asInt())));
        // List.of(2, 3) travels as the array [2,3], so the handler adds 2 and 3 and the result 5
        // is mapped back to Integer.
        assertEquals(5, a.request("add", List.of(2, 3), Integer.class).get(5, SECONDS));
    }

    @Test
    void errorResultsReachTheCallerAsSessionErrorException() throws Exception {
        b.registerMethod("fail", (id, data) -> SessionResult.error(data));

        // The handler returns the request data as the error value. The map arrives as {"code":7},
        // the exception keeps that node, and its message is the node's JSON text.
        Throwable json = failure(a.request("fail", Map.of("code", 7), Integer.class));
        assertEquals(7, ((SessionErrorException) json).getError().get("code").asInt());
        assertEquals("{\"code\":7}", json.getMessage());
        // A text error value becomes the message without JSON quotes: boom, not "boom".
        assertEquals("boom", failure(a.request("fail", "boom", Integer.class)).getMessage());
    }

    @Test
    void unknownMethodsAndThrowingHandlersAnswerWithAnError() {
        b.registerMethod("throws", (id, data) -> {
            throw new IllegalStateException("bad state");
        });
        // An unregistered name is answered with an error whose message names the method.
        assertEquals("Unknown method: nope",
            failure(a.request("nope", 1, String.class)).getMessage());
        // The thrown exception's message is what reaches the caller.
        assertEquals("bad state", failure(a.request("throws", 1, String.class)).getMessage());
    }

    @Test
    void notificationsReachTheirHandlerAndOthersAreDropped() throws Exception {
        BlockingQueue<JsonNode> heard = new LinkedBlockingQueue<>();
        b.registerNotification("greet", heard::add);
        // No handler exists for unheard, so it is dropped. The later echo shows that b still
        // answers afterwards.
        a.notify("unheard", "lost").get(5, SECONDS);
        a.notify("greet", "hi").get(5, SECONDS);
        assertEquals(TextNode.valueOf("hi"), heard.poll(5, SECONDS));
        assertEquals("ok", a.request("echo", "ok", String.class).get(5, SECONDS));
    }

    @Test
    void closeFailsPendingRequestsAndRunsEachCloseHandlerOnce() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        // Registered before the close, so the close itself must run it, making the count 1.
        a.onClose(runs::incrementAndGet);
        // With b closed nothing answers, so the request stays pending.
        b.close().get(5, SECONDS);
        CompletableFuture<String> pending = a.request("echo", "x", String.class);
        a.close().get(5, SECONDS);
        assertInstanceOf(SessionClosedException.class, failure(pending));
        assertEquals(1, runs.get());
        // Registering after the close runs the handler at once, which raises the count to 2.
        a.onClose(runs::incrementAndGet);
        assertEquals(2, runs.get());
        // A request made after the close fails right away instead of waiting for a reply.
        assertInstanceOf(SessionClosedException.class,
            failure(a.request("echo", "x", String.class)));
    }

    @Test
    void losingThePeerFailsPendingRequests() throws Exception {
        b.close().get(5, SECONDS);
        // With b closed nothing answers. Stopping the relay drops a's connection, and that alone
        // must fail the pending request, without a.close.
        CompletableFuture<String> pending = a.request("echo", "x", String.class);
        relay.stop();
        assertInstanceOf(SessionClosedException.class, failure(pending));
    }

    @Test
    void pingsAreAnsweredSoTheSessionStaysOpen() throws Exception {
        // The relay now checks every second and drops connections that do not answer its pings.
        // After four seconds several checks have passed, so a successful echo shows that a
        // answered them.
        relay.setConnectionLostTimeout(1);
        Thread.sleep(4000);
        assertEquals("still", a.request("echo", "still", String.class).get(5, SECONDS));
    }

    @Test
    void messagesLargerThanAFrameAreReassembled() throws Exception {
        // At 200,000 characters the reply can arrive in several onText parts, so the echo only
        // matches if the listener joins them.
        String big = "x".repeat(200_000);
        assertEquals(big, a.request("echo", big, String.class).get(5, SECONDS));
    }

    @Test
    void unparseableTextGetsNoReplyAndLaterRequestsWork() throws Exception {
        // With a closed, b is the only other connection. Otherwise a would also receive the raw
        // request and could send its own unknown-method error for id 1 to the raw socket.
        a.close().get(5, SECONDS);
        BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        WebSocket raw = HttpClient.newHttpClient().newWebSocketBuilder()
            .buildAsync(uri, new WebSocket.Listener() {
                @Override
                public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                    replies.add(data.toString());
                    // The JDK delivers only messages that have been requested, so each onText must
                    // ask for the next one.
                    ws.request(1);
                    return null;
                }
            }).get(5, SECONDS);
        // Waiting here keeps the bad text ahead of the request. The first reply being the echo
        // response shows that the bad text got no reply at all.
        raw.sendText("not json", true).get(5, SECONDS);
        raw.sendText("{\"type\":\"request\",\"id\":1,\"method\":\"echo\",\"data\":2}", true);
        assertEquals("{\"type\":\"response\",\"id\":1,\"result\":2}", replies.poll(5, SECONDS));
    }

    @Test
    void unmappableResultsFailTheRequest() {
        // The echoed text "abc" cannot become an Integer, so the request fails with Jackson's
        // mapping exception as its cause.
        assertInstanceOf(JsonProcessingException.class,
            failure(a.request("echo", "abc", Integer.class)));
    }
}
