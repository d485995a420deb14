/*
 * Sends signaling requests to a server and turns each typed reply into a Java result or an
 * IOException. Overloads that take host, port, TLS factory, device id and token open a fresh
 * authenticated connection through open, perform exactly one exchange and close it. Overloads that
 * take a SignalingConnection reuse a link the caller already holds, so several requests can share
 * one authentication. Every request gets a new random UUID; exchange sends it and reads the next
 * message, requiring the same request id, and require then accepts only the expected reply type.
 */
package com.selnotor.common.network;

import com.selnotor.common.account.AccountDevice;
import com.selnotor.common.account.AccountDeviceCodec;
import com.selnotor.common.protocol.MessageEnvelope;
import com.selnotor.common.protocol.MessageType;
import com.selnotor.common.signaling.SignalingEndpoint;
import com.selnotor.common.signaling.SignalingMessages;
import com.selnotor.common.signaling.SignalingSession;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.net.ssl.SSLSocketFactory;

/**
 * Holds only static methods. A caller that shares a connection must not have another request
 * outstanding on it, because exchange treats the very next received message as the reply.
 */
public final class TlsTokenSignalingClient {
    private TlsTokenSignalingClient() {}

    /**
     * Opens a connection for this call alone, and try-with-resources closes it whether the
     * exchange succeeds or throws. The payload text of the register reply is returned unchanged.
     */
    public static String registerAgent(String host, int port, Duration timeout, SSLSocketFactory tlsFactory,
            String deviceId, String token, SignalingEndpoint endpoint, Duration ttl) throws IOException {
        try (MessageConnection connection = open(host, port, timeout, tlsFactory, deviceId, token)) {
            return registerAgent(connection, deviceId, endpoint, ttl);
        }
    }

    public static String registerAgent(SignalingConnection connection, String deviceId, SignalingEndpoint endpoint,
            Duration ttl) throws IOException {
        // ttl is sent in milliseconds, so a 30-second ttl travels as 30000; Duration.toMillis
        // throws ArithmeticException if the value does not fit in a long.
        MessageEnvelope request = SignalingMessages.register(UUID.randomUUID(),
                deviceId, endpoint, ttl.toMillis());
        MessageEnvelope response = exchange(connection, request);
        require(response, MessageType.SIGNAL_REGISTER_RESPONSE);
        return text(response);
    }

    /**
     * Same one-shot pattern as the host-based registerAgent: authenticate with the device token,
     * refresh once, then close.
     */
    public static Instant refreshAgentRegistration(String host, int port, Duration timeout,
            SSLSocketFactory tlsFactory, String deviceId, String token, String registrationToken,
            Duration ttl) throws IOException {
        try (MessageConnection connection = open(host, port, timeout, tlsFactory, deviceId, token)) {
            return refreshAgentRegistration(connection, deviceId, registrationToken, ttl);
        }
    }

    public static Instant refreshAgentRegistration(SignalingConnection connection, String deviceId,
            String registrationToken, Duration ttl) throws IOException {
        MessageEnvelope request = SignalingMessages.refreshRegistration(UUID.randomUUID(),
                registrationToken, deviceId, ttl.toMillis());
        MessageEnvelope response = exchange(connection, request);
        require(response, MessageType.SIGNAL_REFRESH_REGISTRATION_RESPONSE);
        try {
            // The reply payload must be a decimal count of epoch milliseconds, so "1500" yields an
            // Instant 1.5 seconds after the epoch. An empty or non-numeric payload throws
            // NumberFormatException, and an out-of-range value throws DateTimeException.
            return Instant.ofEpochMilli(Long.parseLong(text(response)));
        } catch (RuntimeException exception) {
            // Both parse errors are RuntimeExceptions, and they are rewrapped so callers handle
            // only IOException.
            throw new IOException("invalid registration refresh response", exception);
        }
    }

    /**
     * Works only on an existing connection. Any IllegalArgumentException from parsePendingSession
     * is reported as IOException, and whatever Optional the parser returns passes through
     * unchanged.
     */
    public static Optional<SignalingSession> pendingSession(SignalingConnection connection, String agentId)
            throws IOException {
        MessageEnvelope request = SignalingMessages.pendingSession(UUID.randomUUID(), agentId);
        MessageEnvelope response = exchange(connection, request);
        require(response, MessageType.SIGNAL_PENDING_SESSION_RESPONSE);
        try {
            return SignalingMessages.parsePendingSession(response);
        } catch (IllegalArgumentException malformed) {
            throw new IOException("invalid pending session response", malformed);
        }
    }

    /**
     * Success is judged by reply type alone; the accepted reply's payload is never read.
     */
    public static void acceptSession(SignalingConnection connection, String sessionCode,
            String agentId) throws IOException {
        MessageEnvelope response = exchange(connection,
                SignalingMessages.acceptSession(UUID.randomUUID(), sessionCode, agentId));
        require(response, MessageType.SIGNAL_SESSION_ACCEPTED_RESPONSE);
    }

    /**
     * Differs from the overload above only by also passing agentAccessToken to
     * SignalingMessages.acceptSession.
     */
    public static void acceptSession(SignalingConnection connection, String sessionCode,
            String agentId, String agentAccessToken) throws IOException {
        MessageEnvelope response = exchange(connection,
                SignalingMessages.acceptSession(UUID.randomUUID(), sessionCode, agentId, agentAccessToken));
        require(response, MessageType.SIGNAL_SESSION_ACCEPTED_RESPONSE);
    }

    /**
     * Expects the same reply type as rejectSession, SIGNAL_SESSION_REJECTED_RESPONSE.
     */
    public static void declineSession(SignalingConnection connection, String sessionCode,
            String agentId) throws IOException {
        MessageEnvelope response = exchange(connection,
                SignalingMessages.declineSession(UUID.randomUUID(), sessionCode, agentId));
        require(response, MessageType.SIGNAL_SESSION_REJECTED_RESPONSE);
    }

    /**
     * One-shot call: the connection is opened and closed inside request before the reply is
     * checked. Exceptions from parseSession reach the caller as thrown.
     */
    public static SignalingSession createSession(String host, int port, Duration timeout,
            SSLSocketFactory tlsFactory, String deviceId, String token, String registrationToken,
            String viewerId, Duration ttl) throws IOException {
        MessageEnvelope response = request(host, port, timeout, tlsFactory, deviceId, token,
                SignalingMessages.createSession(UUID.randomUUID(), registrationToken, viewerId, ttl.toMillis()));
        require(response, MessageType.SIGNAL_SESSION_RESPONSE);
        return SignalingMessages.parseSession(text(response));
    }

    public static SignalingSession consumeSession(String host, int port, Duration timeout,
            SSLSocketFactory tlsFactory, String deviceId, String token, String sessionCode,
            String viewerId) throws IOException {
        MessageEnvelope response = request(host, port, timeout, tlsFactory, deviceId, token,
                SignalingMessages.consumeSession(UUID.randomUUID(), sessionCode, viewerId));
        require(response, MessageType.SIGNAL_SESSION_RESPONSE);
        return SignalingMessages.parseSession(text(response));
    }

    /**
     * Sends the same consume request as consumeSession, but over a caller-held connection. The
     * reply is decoded with parseAuthenticatedSession instead of parseSession.
     */
    public static SignalingMessages.AuthenticatedSession consumeSessionWithCredential(
            SignalingConnection connection, String sessionCode, String viewerId) throws IOException {
        MessageEnvelope request = SignalingMessages.consumeSession(UUID.randomUUID(), sessionCode, viewerId);
        MessageEnvelope response = exchange(connection, request);
        require(response, MessageType.SIGNAL_SESSION_RESPONSE);
        try {
            return SignalingMessages.parseAuthenticatedSession(text(response));
        } catch (IllegalArgumentException malformed) {
            throw new IOException("invalid authenticated session response", malformed);
        }
    }

    public static SignalingSession requestAgentSession(String host, int port, Duration timeout,
            SSLSocketFactory tlsFactory, String deviceId, String token, String agentId,
            String viewerId, Duration ttl) throws IOException {
        MessageEnvelope response = request(host, port, timeout, tlsFactory, deviceId, token,
                SignalingMessages.requestAgentSession(UUID.randomUUID(), agentId, viewerId, ttl.toMillis()));
        require(response, MessageType.SIGNAL_SESSION_RESPONSE);
        return SignalingMessages.parseSession(text(response));
    }

    /**
     * Connection-based variant of the method above; here a malformed session payload is reported
     * as IOException.
     */
    public static SignalingSession requestAgentSession(SignalingConnection connection, String agentId,
            String viewerId, Duration ttl) throws IOException {
        MessageEnvelope request = SignalingMessages.requestAgentSession(UUID.randomUUID(),
                agentId, viewerId, ttl.toMillis());
        MessageEnvelope response = exchange(connection, request);
        require(response, MessageType.SIGNAL_SESSION_RESPONSE);
        try {
            return SignalingMessages.parseSession(text(response));
        } catch (IllegalArgumentException malformed) {
            throw new IOException("invalid session response", malformed);
        }
    }

    public static void rejectSession(String host, int port, Duration timeout,
            SSLSocketFactory tlsFactory, String deviceId, String token, String sessionCode,
            String viewerId) throws IOException {
        MessageEnvelope response = request(host, port, timeout, tlsFactory, deviceId, token,
                SignalingMessages.rejectSession(UUID.randomUUID(), sessionCode, viewerId));
        require(response, MessageType.SIGNAL_SESSION_REJECTED_RESPONSE);
    }

    /**
     * deviceId is used both to authenticate the connection and as an argument of the publish
     * request itself. Only the reply type is checked.
     */
    public static void publishCandidates(String host, int port, Duration timeout,
            SSLSocketFactory tlsFactory, String deviceId, String token, String sessionCode,
            List<ConnectivityCandidate> candidates) throws IOException {
        MessageEnvelope response = request(host, port, timeout, tlsFactory, deviceId, token,
                SignalingMessages.publishCandidates(UUID.randomUUID(), sessionCode, deviceId, candidates));
        require(response, MessageType.SIGNAL_CANDIDATES_RESPONSE);
    }

    /**
     * Parses the whole reply envelope with parseCandidates rather than its payload text. As in
     * publishCandidates, deviceId appears both in the authentication and in the request.
     */
    public static List<ConnectivityCandidate> getRemoteCandidates(String host, int port, Duration timeout,
            SSLSocketFactory tlsFactory, String deviceId, String token, String sessionCode) throws IOException {
        MessageEnvelope response = request(host, port, timeout, tlsFactory, deviceId, token,
                SignalingMessages.getCandidates(UUID.randomUUID(), sessionCode, deviceId));
        require(response, MessageType.SIGNAL_CANDIDATES_RESPONSE);
        return SignalingMessages.parseCandidates(response);
    }

    /**
     * Uses a caller-held connection; a malformed access reply from parseRelaySessionAccess becomes
     * IOException.
     */
    public static RelaySessionAccess getRelaySessionAccess(SignalingConnection connection, String sessionCode,
            String participantId) throws IOException {
        MessageEnvelope response = exchange(connection,
            SignalingMessages.relaySessionAccess(UUID.randomUUID(), sessionCode, participantId));
        require(response, MessageType.SIGNAL_RELAY_SESSION_ACCESS_RESPONSE);
        try {
            return SignalingMessages.parseRelaySessionAccess(response);
        } catch (IllegalArgumentException malformed) {
            throw new IOException("invalid relay session access response", malformed);
        }
    }

    /**
     * The account token, not a device token, authenticates this connection, and the reply payload
     * is decoded with AccountDeviceCodec.
     */
    public static List<AccountDevice> listAccountDevices(String host, int port, Duration timeout,
            SSLSocketFactory tlsFactory, String deviceId, String accountToken) throws IOException {
        MessageEnvelope response = request(host, port, timeout, tlsFactory, deviceId, accountToken,
                SignalingMessages.accountDevices(UUID.randomUUID()));
        require(response, MessageType.SIGNAL_ACCOUNT_DEVICES_RESPONSE);
        try {
            return AccountDeviceCodec.decode(text(response));
        } catch (IllegalArgumentException malformed) {
            throw new IOException("invalid account device response", malformed);
        }
    }

    /**
     * Shared by the host-based methods. The returned reply has been fully read before the
     * connection closes, so callers may inspect it after this returns.
     */
    private static MessageEnvelope request(String host, int port, Duration timeout,
            SSLSocketFactory tlsFactory, String deviceId, String token, MessageEnvelope request)
            throws IOException {
        try (MessageConnection connection = open(
                host, port, timeout, tlsFactory, deviceId, token)) {
            return exchange(connection, request);
        }
    }

    /**
     * Public so callers can hold one authenticated connection for the SignalingConnection
     * overloads. The same timeout bounds connection setup and then, through setReadTimeout, every
     * later receive.
     */
    public static MessageConnection open(String host, int port, Duration timeout,
            SSLSocketFactory tlsFactory, String deviceId, String token) throws IOException {
        MessageConnection connection = TlsTokenAuthenticationClient.connect(
                host, port, timeout, tlsFactory, deviceId, token);
        try {
            connection.setReadTimeout(timeout);
            return connection;
        } catch (IOException | RuntimeException exception) {
            // If setting the timeout fails, the connection is closed so its socket does not stay
            // open. The same exception is then rethrown with its original type.
            try {
                connection.close();
            } catch (IOException ignored) {
                // Preserve the original setup failure.
            }
            throw exception;
        }
    }

    /**
     * Strictly one send followed by one receive. A reply to an earlier request, or any unsolicited
     * message, fails the id check.
     */
    private static MessageEnvelope exchange(SignalingConnection connection, MessageEnvelope request)
            throws IOException {
        connection.send(request);
        MessageEnvelope response = connection.receive();
        // The ids are compared with equals on the UUIDs, so only the exact id generated for this
        // request passes.
        if (!request.requestId().equals(response.requestId())) {
            throw new IOException("signaling response request id mismatch");
        }
        return response;
    }

    /**
     * Malformed UTF-8 bytes are replaced rather than rejected, and an empty payload gives an empty
     * string.
     */
    private static String text(MessageEnvelope message) {
        return new String(message.payload(), StandardCharsets.UTF_8);
    }

    /**
     * ERROR is tested first, so the server's error text, taken verbatim from the payload, becomes
     * the exception message.
     */
    private static void require(MessageEnvelope response, MessageType expected) throws IOException {
        if (response.type() == MessageType.ERROR) {
            throw new IOException(text(response));
        }
        // Any other type that differs from expected is reported by its type name only.
        if (response.type() != expected) {
            throw new IOException("unexpected signaling response: " + response.type());
        }
    }
}
