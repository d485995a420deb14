/*
 * Tests for the signaling servers. A plain SignalingServer runs the code flow: agent registration,
 * refresh, and creating, consuming and rejecting sessions. The TLS server adds account logins by
 * password or quick-connect PIN, device presence, pending sessions that the agent accepts or
 * declines, relay credentials, and candidate exchange. The same TLS server is also reached over
 * WebSocket through websockify. Before each test, start() migrates a fresh in-memory H2 database,
 * creates one account and binds a TLS server on a free port, and stop() closes that server.
 * Clients prove who they are with tokens from the shared AccessTokenService, with account tokens
 * returned by login, or with an agent's registration string.
 */
package com.selnotor.common.network;

import static com.selnotor.common.network.ConnectionsTest.TIMEOUT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotor.common.account.AccountDevice;
import com.selnotor.common.account.AccountLoginRequest;
import com.selnotor.common.account.AccountService;
import com.selnotor.common.account.DatabaseMigrator;
import com.selnotor.common.account.QuickConnectAuthRequest;
import com.selnotor.common.protocol.ControlMessages;
import com.selnotor.common.protocol.MessageEnvelope;
import com.selnotor.common.protocol.MessageType;
import com.selnotor.common.security.AccessTokenService;
import com.selnotor.common.security.AuditLog;
import com.selnotor.common.security.LoginRateLimiter;
import com.selnotor.common.signaling.SignalingEndpoint;
import com.selnotor.common.signaling.SignalingMessages;
import com.selnotor.common.signaling.SignalingRegistry;
import com.selnotor.common.signaling.SignalingSession;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SignalingTest {
    /**
     * Used both as token lifetime and as lifetime of registrations and sessions.
     */
    static final Duration TTL = Duration.ofMinutes(1);
    /**
     * The endpoint every test agent registers. Sessions hand it back to viewers.
     */
    static final SignalingEndpoint ENDPOINT = new SignalingEndpoint("agent.local", 7000);
    static final SSLSocketFactory FACTORY = TestTls.CONTEXT.getSocketFactory();
    /**
     * Password of the account that start() creates.
     */
    static final char[] PASSWORD = "correct horse battery".toCharArray();

    /**
     * The server receives this same service, so values from token() authenticate.
     */
    final AccessTokenService tokens = new AccessTokenService();
    AccountService accounts;
    UUID accountId;
    TlsTokenSignalingServer server;

    @BeforeEach
    void start() throws Exception {
        // A random database name gives each test its own database. DB_CLOSE_DELAY=-1 keeps the
        // in-memory database alive after its last connection closes, so the migrator and the
        // account service see the same tables.
        String url = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";
        // Migration must run before AccountService touches the tables.
        new DatabaseMigrator(url).migrate();
        accounts = new AccountService(url);
        // The id is kept so tests can compare it with the id a login returns.
        accountId = accounts.create("owner@example.com", PASSWORD).id();
        // Binding lives in its own method so the WebSocket test can rebind with a TLS 1.2 factory.
        server = bind(TestTls.CONTEXT.getServerSocketFactory());
    }

    TlsTokenSignalingServer bind(SSLServerSocketFactory factory) throws IOException {
        // The relay credential service gets its own AccessTokenService, separate from tokens. Its
        // host and port 7443 are what getRelaySessionAccess later reports.
        return TlsTokenSignalingServer.bind("127.0.0.1", 0, factory, tokens, new LoginRateLimiter(1000, TTL),
                new AuditLog(), new SignalingRegistry(), accounts,
                new RelaySessionCredentialService("relay.local", 7443, new AccessTokenService()));
    }

    @AfterEach
    void stop() throws IOException {
        // Closes whichever server the field holds, including the replacement bound in the
        // WebSocket test.
        server.close();
    }

    String token() {
        return tokens.issue(TTL).value();
    }

    MessageConnection open(String deviceId, String token) throws IOException {
        // Opens a TLS signaling connection authenticated as deviceId with the given token or
        // registration string.
        return TlsTokenSignalingClient.open("localhost", server.port(), TIMEOUT, FACTORY, deviceId, token);
    }

    /** Logs in with a credential payload; an accepted login returns [login, account id, token, token]. */
    String[] login(byte[] payload) throws IOException {
        // Plain TLS client with no token handshake; the credentials travel in the AUTH_REQUEST
        // payload.
        try (MessageConnection connection = TlsMessageClient.connect("localhost", server.port(), TIMEOUT, FACTORY)) {
            connection.send(ControlMessages.hello(1, UUID.randomUUID(), "viewer-device"));
            connection.send(new MessageEnvelope(1, MessageType.AUTH_REQUEST, UUID.randomUUID(), payload));
            // For example, "login:<account id>:<token>:<token>" splits into four fields. A refusal
            // puts "rejected" in field 0.
            return ControlMessages.textPayload(connection.receive()).split(":");
        }
    }

    String[] passwordLogin() throws IOException {
        // Credentials of the account created in start().
        return login(AccountLoginRequest.encode("owner@example.com", PASSWORD));
    }

    @Test
    void plainSignalingRunsTheCodeFlow() throws Exception {
        // The plain server takes only a registry: no tokens, accounts or TLS.
        try (SignalingServer plain = SignalingServer.bind("127.0.0.1", 0, new SignalingRegistry())) {
            int port = plain.port();
            // The returned registration string is the credential for later refreshes and session
            // creation.
            String registration = SignalingClient.registerAgent("127.0.0.1", port, TIMEOUT, "agent-1", ENDPOINT, TTL);
            // Refreshing for five minutes puts the new expiry past now plus the one-minute TTL.
            assertTrue(SignalingClient.refreshAgentRegistration("127.0.0.1", port, TIMEOUT, registration, "agent-1",
                    Duration.ofMinutes(5)).isAfter(Instant.now().plus(TTL)));
            // A registration refreshed under another agent id is refused.
            assertThrows(IOException.class, () -> SignalingClient.refreshAgentRegistration("127.0.0.1", port,
                    TIMEOUT, registration, "agent-2", TTL));
            SignalingSession created = SignalingClient.createSession("127.0.0.1", port, TIMEOUT, registration,
                    "viewer-1", TTL);
            assertEquals(ENDPOINT, created.endpoint());
            // The session belongs to viewer-1, so viewer-2 cannot consume it.
            assertThrows(IOException.class,
                    () -> SignalingClient.consumeSession("127.0.0.1", port, TIMEOUT, created.sessionCode(), "viewer-2"));
            // The first consumption returns the session exactly as it was created.
            assertEquals(created,
                    SignalingClient.consumeSession("127.0.0.1", port, TIMEOUT, created.sessionCode(), "viewer-1"));
            // A second consumption by the same viewer fails: a session can be consumed once only.
            IOException used = assertThrows(IOException.class,
                    () -> SignalingClient.consumeSession("127.0.0.1", port, TIMEOUT, created.sessionCode(), "viewer-1"));
            assertEquals("session is used or belongs to another viewer", used.getMessage());

            String rejected = SignalingClient.createSession("127.0.0.1", port, TIMEOUT, registration, "viewer-1", TTL)
                    .sessionCode();
            // A rejected session can no longer be consumed.
            SignalingClient.rejectSession("127.0.0.1", port, TIMEOUT, rejected, "viewer-1");
            assertThrows(IOException.class,
                    () -> SignalingClient.consumeSession("127.0.0.1", port, TIMEOUT, rejected, "viewer-1"));
            // A registration string the server never issued cannot create sessions.
            assertThrows(IOException.class,
                    () -> SignalingClient.createSession("127.0.0.1", port, TIMEOUT, "unknown", "viewer-1", TTL));
        }
    }

    @Test
    void passwordAndQuickConnectLoginsGiveAccountTokens() throws Exception {
        String[] login = passwordLogin();
        assertEquals(List.of("login", accountId.toString()), List.of(login[0], login[1]));
        // login[2] works as an account token. The list is empty because the account has no devices
        // yet.
        assertEquals(List.of(), TlsTokenSignalingClient.listAccountDevices("localhost", server.port(), TIMEOUT,
                FACTORY, "viewer-device", login[2]));
        // A wrong password gives "rejected" in field 0.
        assertEquals("rejected", login(AccountLoginRequest.encode("owner@example.com",
                "wrong password!".toCharArray()))[0]);

        // nextInt(100_000_000, 999_999_999) gives a nine-digit device id.
        String deviceId = Integer.toString(ThreadLocalRandom.current().nextInt(100_000_000, 999_999_999));
        char[] secret = "installation-secret-0123456789abcdef".toCharArray();
        // Registers the device with its installation secret and PIN 12345, and logs in at the same
        // time.
        String[] registered = login(QuickConnectAuthRequest.register(deviceId, secret, "12345".toCharArray()));
        assertEquals("login", registered[0]);
        // A PIN login reaches the same account id that registration returned.
        assertEquals(registered[1], login(QuickConnectAuthRequest.login(deviceId, "12345".toCharArray()))[1]);
        // With the correct PIN login above, these four wrong PINs make five attempts, so the next
        // login is the sixth.
        for (int attempt = 0; attempt < 4; attempt++) {
            assertEquals("rejected", login(QuickConnectAuthRequest.login(deviceId, "54321".toCharArray()))[0]);
        }
        // Five PIN attempts in ten minutes: the sixth is refused even with the right PIN.
        assertEquals("rejected", login(QuickConnectAuthRequest.login(deviceId, "12345".toCharArray()))[0]);
    }

    @Test
    void accountViewerReachesItsAgentThroughAPendingSession() throws Exception {
        // The account login yields two tokens, login[2] and login[3], and both are used below.
        String[] login = passwordLogin();
        String registration;
        // The agent connects with the account token, which ties agent-1 to the account.
        try (MessageConnection owner = open("agent-1", login[2])) {
            registration = TlsTokenSignalingClient.registerAgent(owner, "agent-1", ENDPOINT, TTL);
            assertTrue(TlsTokenSignalingClient.refreshAgentRegistration(owner, "agent-1", registration, TTL)
                    .isAfter(Instant.now()));
        }
        // Adds a second device, "Laptop", that no agent ever registers.
        accounts.registerDevice(accountId, "Laptop");
        // Maps each device name to its online flag.
        Map<String, Boolean> presence = TlsTokenSignalingClient.listAccountDevices("localhost", server.port(),
                TIMEOUT, FACTORY, "viewer-1", login[3]).stream()
                .collect(Collectors.toMap(AccountDevice::name, AccountDevice::online));
        // agent-1 shows online even though its connection is closed, while Laptop, never
        // registered, shows offline.
        assertEquals(Map.of("agent-1", true, "Laptop", false), presence);

        // The agent authenticates with its registration string, the viewer with a fresh account
        // token, and the stranger with a plain service token.
        try (MessageConnection agent = open("agent-1", registration);
             MessageConnection viewer = open("viewer-1", passwordLogin()[2]);
             MessageConnection stranger = open("stranger", token())) {
            // The viewer asks for a session with its account's agent. The session stays pending
            // until the agent accepts it.
            SignalingSession session = TlsTokenSignalingClient.requestAgentSession(viewer, "agent-1", "viewer-1", TTL);
            String code = session.sessionCode();
            assertEquals(ENDPOINT, session.endpoint());
            // The stranger's plain token gives no access to the account's agent.
            assertThrows(IOException.class,
                    () -> TlsTokenSignalingClient.requestAgentSession(stranger, "agent-1", "viewer-1", TTL));
            // The session cannot be consumed before the agent accepts it.
            assertThrows(IOException.class,
                    () -> TlsTokenSignalingClient.consumeSessionWithCredential(viewer, code, "viewer-1"));
            // Only the agent's own connection may read its pending session.
            assertThrows(IOException.class, () -> TlsTokenSignalingClient.pendingSession(viewer, "agent-1"));
            assertEquals(session, TlsTokenSignalingClient.pendingSession(agent, "agent-1").orElseThrow());

            // Accepting attaches the agent's access token, which the viewer receives when it
            // consumes the session.
            TlsTokenSignalingClient.acceptSession(agent, code, "agent-1", "agent-access-token");
            // Once accepted, the session is no longer pending.
            assertTrue(TlsTokenSignalingClient.pendingSession(agent, "agent-1").isEmpty());
            // The session belongs to viewer-1, so consuming it as viewer-2 fails.
            assertThrows(IOException.class,
                    () -> TlsTokenSignalingClient.consumeSessionWithCredential(viewer, code, "viewer-2"));
            SignalingMessages.AuthenticatedSession consumed =
                    TlsTokenSignalingClient.consumeSessionWithCredential(viewer, code, "viewer-1");
            assertEquals(session, consumed.session());
            assertEquals("agent-access-token", consumed.agentAccessToken());

            // Both sides of one session get the same pairing code but different peer tokens. The
            // port is the 7443 given to the credential service in bind.
            RelaySessionAccess agentRelay = TlsTokenSignalingClient.getRelaySessionAccess(agent, code, "agent-1");
            RelaySessionAccess viewerRelay = TlsTokenSignalingClient.getRelaySessionAccess(viewer, code, "viewer-1");
            assertEquals(agentRelay.pairingCode(), viewerRelay.pairingCode());
            assertNotEquals(agentRelay.peerToken(), viewerRelay.peerToken());
            assertEquals(7443, viewerRelay.port());
            // A connection cannot ask as a peer other than itself, and the stranger cannot ask at
            // all.
            assertThrows(IOException.class, () -> TlsTokenSignalingClient.getRelaySessionAccess(viewer, code, "agent-1"));
            assertThrows(IOException.class,
                    () -> TlsTokenSignalingClient.getRelaySessionAccess(stranger, code, "viewer-1"));

            // One direct candidate, as published by the agent side.
            List<ConnectivityCandidate> direct =
                    List.of(new ConnectivityCandidate(ConnectivityCandidate.Type.DIRECT, "10.0.0.2", 7000, true, 100));
            TlsTokenSignalingClient.publishCandidates("localhost", server.port(), TIMEOUT, FACTORY, "agent-1", token(),
                    code, direct);
            // The viewer gets the agent's candidates. The agent's own query returns an empty list
            // because the viewer has published none, and a device outside the session is refused.
            assertEquals(direct, TlsTokenSignalingClient.getRemoteCandidates("localhost", server.port(), TIMEOUT,
                    FACTORY, "viewer-1", token(), code));
            assertEquals(List.of(), TlsTokenSignalingClient.getRemoteCandidates("localhost", server.port(), TIMEOUT,
                    FACTORY, "agent-1", token(), code));
            assertThrows(IOException.class, () -> TlsTokenSignalingClient.getRemoteCandidates("localhost",
                    server.port(), TIMEOUT, FACTORY, "stranger", token(), code));

            // A second session, declined by the agent, cannot be consumed.
            String declined = TlsTokenSignalingClient.requestAgentSession(viewer, "agent-1", "viewer-1", TTL)
                    .sessionCode();
            TlsTokenSignalingClient.declineSession(agent, declined, "agent-1");
            assertThrows(IOException.class,
                    () -> TlsTokenSignalingClient.consumeSessionWithCredential(viewer, declined, "viewer-1"));
        }
    }

    @Test
    void tlsCodeFlowWithOneTimeTokens() throws Exception {
        String registration;
        // Here the agent registers with a plain service token rather than an account login.
        try (MessageConnection agent = open("agent-2", token())) {
            registration = TlsTokenSignalingClient.registerAgent(agent, "agent-2", ENDPOINT, TTL);
        }
        // Creates the session over one-shot connections that each carry a fresh token.
        SignalingSession created = TlsTokenSignalingClient.createSession("localhost", server.port(), TIMEOUT, FACTORY,
                "agent-2", token(), registration, "viewer-2", TTL);
        SignalingSession consumed = TlsTokenSignalingClient.consumeSession("localhost", server.port(), TIMEOUT,
                FACTORY, "viewer-2", token(), created.sessionCode(), "viewer-2");
        assertEquals(created, consumed);
        // The session was already consumed through consumeSession, so consuming it again with a
        // credential fails.
        try (MessageConnection viewer = open("viewer-2", token())) {
            assertThrows(IOException.class, () -> TlsTokenSignalingClient.consumeSessionWithCredential(viewer,
                    created.sessionCode(), "viewer-2"));
        }
        String other = TlsTokenSignalingClient.createSession("localhost", server.port(), TIMEOUT, FACTORY,
                "agent-2", token(), registration, "viewer-2", TTL).sessionCode();
        // The viewer rejects the second session itself.
        TlsTokenSignalingClient.rejectSession("localhost", server.port(), TIMEOUT, FACTORY, "viewer-2", token(),
                other, "viewer-2");
        // With a plain token in place of an account login, requesting a session with agent-2 is
        // refused.
        assertThrows(IOException.class, () -> TlsTokenSignalingClient.requestAgentSession("localhost", server.port(),
                TIMEOUT, FACTORY, "viewer-2", token(), "agent-2", "viewer-2", TTL));
        // One reply serves both parsers; only the authenticated one needs the agent's token.
        String text = new String(SignalingMessages.session(UUID.randomUUID(), created, null).payload());
        assertEquals(created, SignalingMessages.parseSession(text));
        assertThrows(IllegalArgumentException.class, () -> SignalingMessages.parseAuthenticatedSession(text));
        // Extra '|' fields after the token are refused.
        assertThrows(IllegalArgumentException.class, () -> SignalingMessages.parseSession(text + "|token|extra"));
        // An agent id that contains the '|' separator is refused when the message is built.
        assertThrows(IllegalArgumentException.class,
                () -> SignalingMessages.register(UUID.randomUUID(), "agent|2", ENDPOINT, 1000));
    }

    @Test
    void webSocketSignalingThroughWebsockify() throws Exception {
        // websockify's proxy loop stalls on the session ticket a TLS 1.3 server sends after the
        // handshake, so the server it fronts speaks TLS 1.2.
        server.close();
        // The replacement server accepts only TLS 1.2, and stop() closes it.
        server = bind(TestTls.tls12ServerFactory());
        // Port for websockify. Nothing holds it once freePort returns.
        int port = TestTls.freePort();
        // Debian's websockify stands in for the signaling service's WebSocket front.
        Process front = new ProcessBuilder("websockify", "--cert", TestTls.PEM.toString(), "--ssl-only",
                "--ssl-target", "127.0.0.1:" + port, "127.0.0.1:" + server.port())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            String[] login = passwordLogin();
            WebSocketMessageConnection agent = null;
            // Retries on ConnectException while websockify starts: up to 50 tries 200 ms apart,
            // about ten seconds.
            for (int attempt = 0; agent == null; attempt++) {
                try {
                    agent = TlsWebSocketSignalingClient.open("localhost", port, TIMEOUT, FACTORY, "agent-3", login[2]);
                } catch (java.net.ConnectException notYet) {
                    assertTrue(attempt < 50, "websockify did not start");
                    Thread.sleep(200);
                }
            }
            String registration;
            // agent is reassigned in the loop, so it isn't effectively final. The copy lets
            // try-with-resources close it.
            try (WebSocketMessageConnection opened = agent) {
                registration = TlsWebSocketSignalingClient.registerAgent(opened, "agent-3", ENDPOINT, TTL);
                assertTrue(TlsWebSocketSignalingClient.refreshAgentRegistration(opened, "agent-3", registration, TTL)
                        .isAfter(Instant.now()));
            }
            // A bad token is refused when the connection opens, before any request.
            assertThrows(IOException.class,
                    () -> TlsWebSocketSignalingClient.open("localhost", port, TIMEOUT, FACTORY, "agent-3", "bad"));

            SignalingSession created = TlsWebSocketSignalingClient.createSession("localhost", port, TIMEOUT, FACTORY,
                    "agent-3", token(), registration, "viewer-3", TTL);
            assertEquals(created, TlsWebSocketSignalingClient.consumeSession("localhost", port, TIMEOUT, FACTORY,
                    "viewer-3", token(), created.sessionCode(), "viewer-3"));
            String other = TlsWebSocketSignalingClient.createSession("localhost", port, TIMEOUT, FACTORY,
                    "agent-3", token(), registration, "viewer-3", TTL).sessionCode();
            TlsWebSocketSignalingClient.rejectSession("localhost", port, TIMEOUT, FACTORY, "viewer-3", token(),
                    other, "viewer-3");
            assertThrows(IOException.class, () -> TlsWebSocketSignalingClient.consumeSession("localhost", port,
                    TIMEOUT, FACTORY, "viewer-3", token(), other, "viewer-3"));

            // login[3] is the second account token from the same login.
            SignalingSession requested = TlsWebSocketSignalingClient.requestAgentSession("localhost", port, TIMEOUT,
                    FACTORY, "viewer-3", login[3], "agent-3", "viewer-3", TTL);
            assertEquals(ENDPOINT, requested.endpoint());
            // Here the viewer publishes a relay candidate, and the agent reads it back.
            List<ConnectivityCandidate> relay =
                    List.of(new ConnectivityCandidate(ConnectivityCandidate.Type.RELAY, "relay.local", 7443, true, 10));
            TlsWebSocketSignalingClient.publishCandidates("localhost", port, TIMEOUT, FACTORY, "viewer-3", token(),
                    requested.sessionCode(), relay);
            assertEquals(relay, TlsWebSocketSignalingClient.getRemoteCandidates("localhost", port, TIMEOUT, FACTORY,
                    "agent-3", token(), requested.sessionCode()));
            List<AccountDevice> devices = TlsWebSocketSignalingClient.listAccountDevices("localhost", port, TIMEOUT,
                    FACTORY, "viewer-3", passwordLogin()[2]);
            // agent-3 registered under the account, so it is listed first and online.
            assertEquals("agent-3", devices.get(0).agentId());
            assertTrue(devices.get(0).online());
        } finally {
            // The process is destroyed and waited for in finally, so websockify never outlives the
            // test.
            front.destroy();
            front.waitFor();
        }
    }
}
