/*
 * Runs the message transports end to end on loopback: plain TCP, TLS with host name checking, and
 * TLS with a token handshake that hands out single-use reconnect tokens. Every server runs ECHO,
 * so a successful exchange in assertEchoes proves the path in both directions. The token tests
 * follow AccessTokenService state across connections. Each token is spent on use, and a reconnect
 * token keeps the account of the token it follows. LoginRateLimiter drops a source before its
 * token is looked at.
 */
package com.selnotor.common.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotor.common.protocol.ChatMessages;
import com.selnotor.common.protocol.MessageEnvelope;
import com.selnotor.common.security.AccessTokenService;
import com.selnotor.common.security.AuditLog;
import com.selnotor.common.security.LoginRateLimiter;
import java.io.IOException;
import java.time.Duration;
import java.util.UUID;
import java.util.function.Consumer;
import javax.net.ssl.SSLHandshakeException;
import org.junit.jupiter.api.Test;

class ConnectionsTest {
    static final Duration TIMEOUT = Duration.ofSeconds(5);

    /** Answers every message with itself until the peer goes. */
    static final Consumer<MessageConnection> ECHO = connection -> {
        try {
            while (true) {
                // receive blocks until a message arrives and throws IOException once the peer
                // closes, which ends the loop.
                connection.send(connection.receive());
            }
        } catch (IOException ended) {
            // The peer closed the connection.
        }
    };

    static void assertEchoes(MessageConnection connection) throws IOException {
        // A text chat message; the echo must carry the same text back.
        MessageEnvelope message = ChatMessages.text(1, UUID.randomUUID(), "hello");
        connection.send(message);
        assertEquals("hello", ChatMessages.text(connection.receive()));
    }

    @Test
    void tcpServerAndClientExchangeFrames() throws Exception {
        // Port 0 lets the system choose a free port, and server.port() reports the one actually
        // bound.
        try (TcpMessageServer server = TcpMessageServer.bind("127.0.0.1", 0, ECHO);
             MessageConnection client = TcpMessageClient.connect("127.0.0.1", server.port(), TIMEOUT)) {
            assertEchoes(client);
            // A second exchange shows the connection stays usable for more than one frame.
            assertEchoes(client);
        }
    }

    @Test
    void tlsServerAndClientExchangeFramesAndCheckTheHostName() throws Exception {
        try (TlsMessageServer server = TlsMessageServer.bind("127.0.0.1", 0,
                TestTls.CONTEXT.getServerSocketFactory(), ECHO)) {
            // Connecting by the name localhost matches the test certificate.
            try (MessageConnection client = TlsMessageClient.connect("localhost", server.port(), TIMEOUT,
                    TestTls.CONTEXT.getSocketFactory())) {
                assertEchoes(client);
            }
            // The certificate names only localhost.
            assertThrows(SSLHandshakeException.class, () -> TlsMessageClient.connect("127.0.0.1", server.port(),
                    TIMEOUT, TestTls.CONTEXT.getSocketFactory()));
        }
    }

    @Test
    void tokenAuthenticationAcceptsEachTokenOnceAndHandsOutAReconnectToken() throws Exception {
        AccessTokenService tokens = new AccessTokenService();
        try (TlsTokenAuthenticationServer server = TlsTokenAuthenticationServer.bind("127.0.0.1", 0,
                TestTls.CONTEXT.getServerSocketFactory(), tokens, new LoginRateLimiter(100, Duration.ofMinutes(1)),
                new AuditLog(), ECHO)) {
            String token = tokens.issue(Duration.ofMinutes(1)).value();
            String reconnect;
            try (MessageConnection client = connect(server, token)) {
                assertEchoes(client);
                // The server hands out a fresh reconnect token during authentication, readable
                // from the client afterwards.
                reconnect = client.reconnectToken();
                assertNotNull(reconnect);
            }
            try (MessageConnection client = connect(server, reconnect)) {
                assertEchoes(client);
            }
            // Each token works once: the reconnect token and the original are both spent, and an
            // unknown value fails the same way.
            assertRejected(server, reconnect);
            assertRejected(server, token);
            assertRejected(server, "unknown");
            // A one-millisecond lifetime has run out after the 20 ms sleep.
            String expired = tokens.issue(Duration.ofMillis(1)).value();
            Thread.sleep(20);
            assertRejected(server, expired);
        }
    }

    @Test
    void rateLimitDropsASourceUntilASuccessResetsIt() throws Exception {
        AccessTokenService tokens = new AccessTokenService();
        try (TlsTokenAuthenticationServer server = TlsTokenAuthenticationServer.bind("127.0.0.1", 0,
                TestTls.CONTEXT.getServerSocketFactory(), tokens, new LoginRateLimiter(2, Duration.ofMinutes(1)),
                new AuditLog(), ECHO)) {
            // With a limit of 2: this bad attempt makes the count 1, the good token is attempt 2
            // and resets it to 0, then bad gives 1, good resets, and two bads bring it to 2, so
            // the attempt after them is over the limit.
            assertRejected(server, "bad");
            // Second attempt in the window: allowed, and the success clears the count.
            assertAccepted(server, tokens.issue(Duration.ofMinutes(1)).value());
            assertRejected(server, "bad");
            assertAccepted(server, tokens.issue(Duration.ofMinutes(1)).value());
            assertRejected(server, "bad");
            assertRejected(server, "bad");
            String token = tokens.issue(Duration.ofMinutes(1)).value();
            // The drop fails with a message other than a token rejection, which tells the two
            // cases apart.
            IOException dropped = assertThrows(IOException.class, () -> connect(server, token));
            assertNotEquals("Agent rejected TLS access token", dropped.getMessage());
            // The dropped connection never reached the token check.
            assertTrue(tokens.consumeWithPrincipal(token).isPresent());
        }
    }

    @Test
    void accountBoundTokensKeepTheirAccountThroughReconnect() throws Exception {
        AccessTokenService tokens = new AccessTokenService();
        UUID account = UUID.randomUUID();
        try (TlsTokenAuthenticationServer server = TlsTokenAuthenticationServer.bind("127.0.0.1", 0,
                TestTls.CONTEXT.getServerSocketFactory(), tokens, new LoginRateLimiter(100, Duration.ofMinutes(1)),
                new AuditLog(), ECHO);
             MessageConnection client = connect(server, tokens.issueForAccount(Duration.ofMinutes(1), account).value())) {
            // The reconnect token carries the account of the token used to log in, and consuming
            // it spends it, so the next lookup is empty.
            assertEquals(account, tokens.consumeWithPrincipal(client.reconnectToken()).orElseThrow().accountId());
            assertTrue(tokens.consumeWithPrincipal(client.reconnectToken()).isEmpty());
        }
        // A token issued without an account has a null account ID.
        assertEquals(null, tokens.consumeWithPrincipal(tokens.issue(Duration.ofMinutes(1)).value())
                .orElseThrow().accountId());
    }

    /**
     * Every client here identifies as device-1 and connects by localhost with the test TLS
     * context's socket factory.
     */
    private static MessageConnection connect(TlsTokenAuthenticationServer server, String token) throws IOException {
        return TlsTokenAuthenticationClient.connect("localhost", server.port(), TIMEOUT,
                TestTls.CONTEXT.getSocketFactory(), "device-1", token);
    }

    /** The echo answers only once the server has reset the source's count. */
    private static void assertAccepted(TlsTokenAuthenticationServer server, String token) throws IOException {
        try (MessageConnection client = connect(server, token)) {
            assertEchoes(client);
        }
    }

    /**
     * The exact rejection message is required, so a dropped connection or other I/O failure does
     * not count as a rejection.
     */
    private static void assertRejected(TlsTokenAuthenticationServer server, String token) {
        IOException rejected = assertThrows(IOException.class, () -> connect(server, token));
        assertEquals("Agent rejected TLS access token", rejected.getMessage());
    }
}
