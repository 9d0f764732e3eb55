/*
 * Runs two sessions through one relay. The server session answers a divide method and a greet
 * notification. The client calls divide twice, then calls a method nobody registered, then greets,
 * waits until the server has heard it, and closes both sessions. Successful requests are printed
 * from get, and failed ones from the cause of the ExecutionException.
 */
package dev.veldevik.session.example;

import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.TextNode;

import dev.veldevik.session.Session;
import dev.veldevik.session.types.SessionResult;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/** Two Sessions talking through the relay whose URI is the argument. */
public class Example {
    public static void main(String[] args) throws Exception {
        URI relay = URI.create(args[0]);
        Session server = Session.connect(relay).get();
        Session client = Session.connect(relay).get();

        // The data is a JSON array, so [84, 2] yields 42, while a zero divisor is answered with an
        // error value instead of being divided.
        server.registerMethod("divide", (id, data) -> data.get(1).asInt() == 0
            ? SessionResult.error(TextNode.valueOf("division by zero"))
            : SessionResult.ok(IntNode.valueOf(data.get(0).asInt() / data.get(1).asInt())));
        CountDownLatch heard = new CountDownLatch(1);
        server.registerNotification("greet", data -> {
            System.out.println("server heard: " + data.asText());
            heard.countDown();
        });
        client.onClose(() -> System.out.println("client closed"));

        System.out.println("divide [84, 2] = "
            + client.request("divide", List.of(84, 2), Integer.class).get());
        printError("divide [1, 0]", client.request("divide", List.of(1, 0), Integer.class));
        // No handler is registered for this name, so the request fails with the message Unknown
        // method: missing, as the tests also expect.
        printError("missing", client.request("missing", null, Integer.class));

        client.notify("greet", "hello");
        // notify completes once the message is sent, not once it is handled, so without this wait
        // the sessions could close before the server prints.
        heard.await();
        client.close().get();
        server.close().get();
    }

    /**
     * Prints nothing when the future succeeds. Only an ExecutionException is caught, and its cause
     * carries the error text.
     */
    private static void printError(String call, Future<?> result) throws InterruptedException {
        try {
            result.get();
        } catch (ExecutionException e) {
            System.out.println(call + " failed: " + e.getCause().getMessage());
        }
    }
}
