/*
 * Issues one-shot signaling requests. Each public method builds a message through
 * SignalingMessages with a random request id, opens a new TCP connection, sends the message, reads
 * exactly one reply and closes the connection. require() turns an ERROR reply into an IOException
 * carrying the server's text and rejects any other unexpected type. Callers therefore see either
 * the expected payload or an IOException. Durations travel as milliseconds.
 */
package com.selnotor.common.network;

import com.selnotor.common.protocol.MessageEnvelope;
import com.selnotor.common.protocol.MessageType;
import com.selnotor.common.signaling.SignalingEndpoint;
import com.selnotor.common.signaling.SignalingMessages;
import com.selnotor.common.signaling.SignalingSession;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

public final class SignalingClient {
    private SignalingClient() {}

    public static String registerAgent(
            String host,
            int port,
            Duration timeout,
            String agentId,
            SignalingEndpoint endpoint,
            Duration ttl) throws IOException {
        // The ttl is sent as milliseconds, and the returned string is the reply payload decoded as
        // UTF-8.
        MessageEnvelope request = SignalingMessages.register(
                UUID.randomUUID(), agentId, endpoint, ttl.toMillis());
        MessageEnvelope response = request(host, port, timeout, request);
        require(response, MessageType.SIGNAL_REGISTER_RESPONSE);
        return new String(response.payload(), StandardCharsets.UTF_8);
    }

    public static Instant refreshAgentRegistration(
            String host,
            int port,
            Duration timeout,
            String registrationToken,
            String agentId,
            Duration ttl) throws IOException {
        MessageEnvelope response = request(host, port, timeout,
                SignalingMessages.refreshRegistration(
                        UUID.randomUUID(), registrationToken, agentId, ttl.toMillis()));
        require(response, MessageType.SIGNAL_REFRESH_REGISTRATION_RESPONSE);
        try {
            // The reply is epoch milliseconds as decimal text; for example, "5000" becomes five
            // seconds after the epoch.
            return Instant.ofEpochMilli(Long.parseLong(new String(
                    response.payload(), StandardCharsets.UTF_8)));
        } catch (RuntimeException exception) {
            throw new IOException("invalid registration refresh response", exception);
        }
    }

    public static SignalingSession createSession(
            String host,
            int port,
            Duration timeout,
            String registrationToken,
            String viewerId,
            Duration ttl) throws IOException {
        MessageEnvelope response = request(host, port, timeout,
                SignalingMessages.createSession(
                        UUID.randomUUID(), registrationToken, viewerId, ttl.toMillis()));
        require(response, MessageType.SIGNAL_SESSION_RESPONSE);
        // Session creation and consumption both answer with SIGNAL_SESSION_RESPONSE and share the
        // same parseSession step.
        return SignalingMessages.parseSession(
                new String(response.payload(), StandardCharsets.UTF_8));
    }

    public static SignalingSession consumeSession(
            String host,
            int port,
            Duration timeout,
            String sessionCode,
            String viewerId) throws IOException {
        MessageEnvelope response = request(host, port, timeout,
                SignalingMessages.consumeSession(UUID.randomUUID(), sessionCode, viewerId));
        require(response, MessageType.SIGNAL_SESSION_RESPONSE);
        return SignalingMessages.parseSession(
                new String(response.payload(), StandardCharsets.UTF_8));
    }

    public static void rejectSession(
            String host,
            int port,
            Duration timeout,
            String sessionCode,
            String viewerId) throws IOException {
        MessageEnvelope response = request(host, port, timeout,
                SignalingMessages.rejectSession(UUID.randomUUID(), sessionCode, viewerId));
        // Only the reply type is checked; the payload is ignored.
        require(response, MessageType.SIGNAL_SESSION_REJECTED_RESPONSE);
    }

    private static MessageEnvelope request(
            String host, int port, Duration timeout, MessageEnvelope request) throws IOException {
        // try-with-resources closes the connection after the single reply, so no connection is
        // reused across calls.
        try (MessageConnection connection = TcpMessageClient.connect(host, port, timeout)) {
            connection.send(request);
            return connection.receive();
        }
    }

    private static void require(MessageEnvelope response, MessageType expected)
            throws IOException {
        // ERROR is checked first, so the caller gets the server's message rather than a type
        // mismatch.
        if (response.type() == MessageType.ERROR) {
            throw new IOException(new String(response.payload(), StandardCharsets.UTF_8));
        }
        // Example: a SIGNAL_SESSION_RESPONSE arriving where SIGNAL_REGISTER_RESPONSE was expected
        // fails with "unexpected signaling response: SIGNAL_SESSION_RESPONSE".
        if (response.type() != expected) {
            throw new IOException("unexpected signaling response: " + response.type());
        }
    }
}
