/*
 * Tests for the relay servers and the connection fallback client. A TLS relay pairs two peers that
 * join with the same code, refuses bad or duplicate joins, and bridges messages between the pair.
 * A plain TCP relay does the same, and with a RelayPolicy it slows the bridge. The fallback client
 * uses the agent's direct port when it answers and the relay when it doesn't. A peer whose join
 * waits for a partner runs on a CompletableFuture, so its blocking connect finishes once the other
 * side joins. Every server and client shares one AccessTokenService, so tokens from token() are
 * the ones the servers accept.
 */
package com.selnotor.common.network;

import static com.selnotor.common.network.ConnectionsTest.ECHO;
import static com.selnotor.common.network.ConnectionsTest.TIMEOUT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotor.common.protocol.ChatMessages;
import com.selnotor.common.protocol.ControlMessages;
import com.selnotor.common.protocol.MessageCodec;
import com.selnotor.common.protocol.MessageEnvelope;
import com.selnotor.common.protocol.MessageType;
import com.selnotor.common.security.AccessTokenService;
import com.selnotor.common.security.AuditLog;
import com.selnotor.common.security.LoginRateLimiter;
import java.io.IOException;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class RelayTest {
    /**
     * Servers and clients in each test share this service, so every token it issues passes the
     * servers' checks.
     */
    private final AccessTokenService tokens = new AccessTokenService();

    private String token() {
        // Each call issues a fresh token that lasts one minute, so each connection gets its own
        // token.
        return tokens.issue(Duration.ofMinutes(1)).value();
    }

    private static LoginRateLimiter limiter() {
        // Each server gets a new limiter, so attempts made in one test never count in another.
        return new LoginRateLimiter(100, Duration.ofMinutes(1));
    }

    private MessageConnection tlsPeer(TlsTokenRelayServer relay, String peerId, String relayToken, String code)
            throws IOException {
        // The client factory trusts only TestTls's self-signed certificate, whose subject name is
        // localhost, so the host given here must be "localhost".
        return TlsRelayClient.connect("localhost", relay.port(), TIMEOUT, TestTls.CONTEXT.getSocketFactory(),
                peerId, relayToken, code);
    }

    /** Both peers exchange one message each way; returns after the bridge carried them. */
    private static void assertBridged(MessageConnection first, MessageConnection second) throws IOException {
        // The second peer must read the first message before it replies, so a bridge that carries
        // only one direction fails at the first receive.
        first.send(ChatMessages.text(1, UUID.randomUUID(), "to second"));
        assertEquals("to second", ChatMessages.text(second.receive()));
        second.send(ChatMessages.text(1, UUID.randomUUID(), "to first"));
        assertEquals("to first", ChatMessages.text(first.receive()));
    }

    @Test
    void tlsRelayPairsTwoPeersAndRefusesBadJoins() throws Exception {
        // Port 0 lets the system choose a free port, which relay.port() reports back.
        try (TlsTokenRelayServer relay = TlsTokenRelayServer.bind("127.0.0.1", 0,
                TestTls.CONTEXT.getServerSocketFactory(), tokens, limiter(), new AuditLog(),
                new RelayPairingRegistry())) {
            // The same peer id twice: the second is refused at once, and the first, whose partner
            // never comes, is refused when the 30-second pairing wait ends.
            String alone = token();
            // This join blocks until a partner arrives or the wait ends, so it runs on a
            // background thread.
            CompletableFuture<MessageConnection> lonely =
                    CompletableFuture.supplyAsync(() -> uncheckedPeer(relay, "agent", alone, "lonely"));
            // The pause gives the first "agent" time to register, so the join on the next line is
            // the duplicate.
            Thread.sleep(300);
            assertThrows(IOException.class, () -> tlsPeer(relay, "agent", token(), "lonely"));
            // A string that the token service never issued is refused.
            assertThrows(IOException.class, () -> tlsPeer(relay, "viewer", "bad-token", "pair"));

            // The agent's join waits for the viewer, so it starts in the background before the
            // viewer connects.
            CompletableFuture<MessageConnection> agent =
                    CompletableFuture.supplyAsync(() -> uncheckedPeer(relay, "agent", token(), "pair"));
            try (MessageConnection viewer = tlsPeer(relay, "viewer", token(), "pair");
                 MessageConnection paired = agent.get(10, TimeUnit.SECONDS)) {
                assertBridged(viewer, paired);
            }
            // Forty seconds covers the 30-second pairing wait, with some margin.
            ExecutionException refused = assertThrows(ExecutionException.class, () -> lonely.get(40, TimeUnit.SECONDS));
            // get() wraps the UncheckedIOException from uncheckedPeer in an ExecutionException, so
            // the IOException sits two causes down.
            assertTrue(refused.getCause().getCause() instanceof IOException);
        }
    }

    @Test
    void plainRelayPairsPeersAndThePolicyCapSlowsTheBridge() throws Exception {
        // transfer sends this 128 KiB block 8 times, so one timed run carries 1 MiB.
        byte[] block = new byte[128 * 1024];
        long unlimited;
        try (RelayServer relay = RelayServer.bind("127.0.0.1", 0, tokens, limiter(), new AuditLog(),
                new RelayPairingRegistry())) {
            MessageConnection[] peers = plainPair(relay);
            assertBridged(peers[0], peers[1]);
            // transfer closes both peers, so this relay is closed with no open bridge.
            unlimited = transfer(peers, block);
        }
        long capped;
        try (RelayServer relay = RelayServer.bind("127.0.0.1", 0, tokens, limiter(), new AuditLog(),
                new RelayPairingRegistry(), new RelayPolicy(1024 * 1024))) {
            MessageConnection[] peers = plainPair(relay);
            // The bridge idles first: idle time must earn no credit for the burst that follows.
            Thread.sleep(1500);
            capped = transfer(peers, block);
        }
        // 1 MiB at 1 MiB/s takes about a second, many times the loopback transfer without a cap.
        assertTrue(capped > 4 * unlimited, "capped " + capped + " ns, unlimited " + unlimited + " ns");
    }

    @Test
    void fallbackConnectsDirectlyOrThroughTheRelay() throws Exception {
        // The agent answers direct connections with ConnectionsTest's ECHO handler, and the relay
        // runs next to it.
        try (TlsTokenAuthenticationServer agent = TlsTokenAuthenticationServer.bind("127.0.0.1", 0,
                TestTls.CONTEXT.getServerSocketFactory(), tokens, limiter(), new AuditLog(), ECHO);
             TlsTokenRelayServer relay = TlsTokenRelayServer.bind("127.0.0.1", 0,
                     TestTls.CONTEXT.getServerSocketFactory(), tokens, limiter(), new AuditLog(),
                     new RelayPairingRegistry())) {
            // The agent's port answers, so the fallback client ends up on a direct connection.
            try (MessageConnection direct = fallback(agent.port(), relay, "code-1")) {
                ConnectionsTest.assertEchoes(direct);
                // The remote port of the socket shows which path was taken: the agent's port or
                // the relay's.
                assertEquals(agent.port(), direct.socket().getPort());
            }
            CompletableFuture<MessageConnection> agentSide =
                    CompletableFuture.supplyAsync(() -> uncheckedPeer(relay, "agent", token(), "code-2"));
            // freePort returns a port it has just closed, so the direct attempt finds no listener
            // and the client joins the relay with code-2, where the agent side is waiting.
            try (MessageConnection relayed = fallback(TestTls.freePort(), relay, "code-2");
                 MessageConnection paired = agentSide.get(10, TimeUnit.SECONDS)) {
                assertEquals(relay.port(), relayed.socket().getPort());
                assertBridged(relayed, paired);
            }
            // Neither path can work: no listener on the direct port, and a relay token the service
            // never issued.
            IOException none = assertThrows(IOException.class,
                    () -> fallback(TestTls.freePort(), relay, "code-3", "bad-relay-token"));
            // Two suppressed exceptions, one for each path tried: direct and relay.
            assertEquals(2, none.getSuppressed().length);
        }
    }

    /**
     * This overload uses a freshly issued relay token.
     */
    private MessageConnection fallback(int directPort, TlsTokenRelayServer relay, String code) throws IOException {
        return fallback(directPort, relay, code, token());
    }

    private MessageConnection fallback(int directPort, TlsTokenRelayServer relay, String code, String relayToken)
            throws IOException {
        // The first token() authenticates the direct connection and relayToken the relay join.
        // Both attempts use peer id "viewer".
        return TlsConnectionFallbackClient.connect("localhost", directPort, "localhost", relay.port(), TIMEOUT,
                TestTls.CONTEXT.getSocketFactory(), "viewer", token(), relayToken, code);
    }

    /**
     * Rethrows IOException unchecked so that a Supplier passed to supplyAsync can call it. Callers
     * reach the original through getCause.
     */
    private MessageConnection uncheckedPeer(TlsTokenRelayServer relay, String peerId, String relayToken, String code) {
        try {
            return tlsPeer(relay, peerId, relayToken, code);
        } catch (IOException exception) {
            throw new java.io.UncheckedIOException(exception);
        }
    }

    /** Pairs two peers on the plain relay, each sending HELLO, AUTH_REQUEST and the join itself. */
    private MessageConnection[] plainPair(RelayServer relay) throws Exception {
        // The first peer's join waits for the second, so it runs in the background.
        CompletableFuture<MessageConnection> first = CompletableFuture.supplyAsync(() -> {
            try {
                return plainPeer(relay, "first");
            } catch (IOException exception) {
                throw new java.io.UncheckedIOException(exception);
            }
        });
        MessageConnection second = plainPeer(relay, "second");
        // The background peer goes at index 0, and transfer sends from index 0.
        return new MessageConnection[] {first.get(10, TimeUnit.SECONDS), second};
    }

    private MessageConnection plainPeer(RelayServer relay, String peerId) throws IOException {
        // On the plain relay no client does the handshake, so each step is sent by hand.
        MessageConnection connection = TcpMessageClient.connect("127.0.0.1", relay.port(), TIMEOUT);
        connection.send(ControlMessages.hello(1, UUID.randomUUID(), peerId));
        connection.send(ControlMessages.authRequest(1, UUID.randomUUID(), token()));
        // The join goes out only after the relay has accepted the token.
        assertTrue(ControlMessages.parseAuthResponse(connection.receive()).accepted());
        connection.send(new MessageEnvelope(1, MessageType.RELAY_JOIN_REQUEST, UUID.randomUUID(),
                MessageCodec.utf8("plain|" + peerId)));
        // Returns only when the relay has accepted the join, so callers can use the bridge at
        // once.
        assertEquals(MessageType.RELAY_JOIN_ACCEPT, connection.receive().type());
        return connection;
    }

    /** Nanoseconds to carry 8 blocks from the first peer to the second. */
    private static long transfer(MessageConnection[] peers, byte[] block) throws Exception {
        // The clock starts before the sender starts, so the time covers the whole transfer.
        long started = System.nanoTime();
        // Sending runs on its own thread while this thread reads, so the bridge is drained as it
        // fills and not after all 8 blocks are written.
        CompletableFuture<Void> sent = CompletableFuture.runAsync(() -> {
            try {
                for (int index = 0; index < 8; index++) {
                    peers[0].send(new MessageEnvelope(1, MessageType.FILE_TRANSFER_CHUNK, UUID.randomUUID(), block));
                }
            } catch (IOException exception) {
                throw new java.io.UncheckedIOException(exception);
            }
        });
        for (int index = 0; index < 8; index++) {
            assertEquals(block.length, peers[1].receive().payload().length);
        }
        // get() waits for the sender and rethrows any send failure before the time is taken.
        sent.get();
        long elapsed = System.nanoTime() - started;
        // Both peers are closed here, so a caller must not use them after transfer.
        peers[0].close();
        peers[1].close();
        return elapsed;
    }
}
