/*
 * Stand-in peer, not part of the library: a WebSocket server on 127.0.0.1 that forwards each text
 * message from one connection to every other open one, so that two Sessions can talk through it.
 * Run: its main takes the port.
 */
package dev.veldevik.session.stubs;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

public class Relay extends WebSocketServer {
    // Counted down once the port is bound and connections are taken.
    public final CountDownLatch started = new CountDownLatch(1);

    public Relay(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
    }

    public static void main(String[] args) {
        new Relay(Integer.parseInt(args[0])).start();
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        for (WebSocket other : getConnections()) {
            if (other != conn && other.isOpen()) {
                other.send(message);
            }
        }
    }

    @Override
    public void onStart() {
        System.out.println("Relay listening on ws://127.0.0.1:" + getPort());
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {}

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {}

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }
}
