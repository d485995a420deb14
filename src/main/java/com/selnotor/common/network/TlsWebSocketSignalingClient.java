/*
 * Offers signaling requests over a WebSocket connection, and open performs the token
 * authentication itself. It sends a hello and an auth request, and it accepts only an
 * AUTH_RESPONSE with the matching request id and the payload "accepted". Agent registration and
 * refresh work on a caller-held connection; each other call opens, authenticates, performs one
 * exchange and closes. exchange and require apply the same request-id and reply-type rules to
 * every call.
 */
package com.selnotor.common.network;

import com.selnotor.common.AppInfo;
import com.selnotor.common.account.AccountDevice;
import com.selnotor.common.account.AccountDeviceCodec;
import com.selnotor.common.protocol.ControlMessages;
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
import java.util.UUID;

import javax.net.ssl.SSLSocketFactory;

/** Client for the signaling service over a token-authenticated TLS WebSocket connection. */
public final class TlsWebSocketSignalingClient {
    private TlsWebSocketSignalingClient() {}

    /**
     * Returns an authenticated connection that the caller owns and must close. Any failure during
     * the handshake closes the connection here instead.
     */
    public static WebSocketMessageConnection open(String host, int port, Duration timeout,
            SSLSocketFactory tlsFactory, String deviceId, String token) throws IOException {
        // Blank or null credentials throw IllegalArgumentException before any network I/O, so this
        // case never surfaces as IOException.
        if (deviceId == null || deviceId.isBlank() || token == null || token.isBlank()) {
            throw new IllegalArgumentException("deviceId and token must not be blank");
        }
        WebSocketMessageConnection connection = WebSocketMessageConnection.connect(tlsFactory, host, port, timeout);
        try {
            // The hello must precede the auth request. Both carry separate random request ids.
            connection.send(ControlMessages.hello(AppInfo.PROTOCOL_VERSION, UUID.randomUUID(), deviceId));
            MessageEnvelope request = ControlMessages.authRequest(AppInfo.PROTOCOL_VERSION,
                    UUID.randomUUID(), token);
            connection.send(request);
            // Only one message is read after both sends, so the reply checked here must be the
            // answer to the auth request. Any message sent in answer to the hello would fail the
            // type or id check.
            MessageEnvelope response = connection.receive();
            // A wrong type, a mismatched id, or any payload other than exactly "accepted" all give
            // the same IOException, so an ERROR reply's text is not passed on.
            if (response.type() != MessageType.AUTH_RESPONSE
                    || !request.requestId().equals(response.requestId())
                    || !"accepted".equals(ControlMessages.textPayload(response))) {
                throw new IOException("signaling server rejected WebSocket token authentication");
            }
            // The read timeout is applied only after authentication succeeds, bounding each later
            // receive by the same timeout passed to connect.
            connection.setReadTimeout(timeout);
            return connection;
        } catch (IOException | RuntimeException exception) {
            // Closing on failure keeps a rejected socket from staying open; the exception is then
            // rethrown with its original type.
            try {
                connection.close();
            } catch (IOException ignored) {
                // Preserve the original setup failure.
            }
            throw exception;
        }
    }

    /**
     * Works on a caller-held connection only; the register reply's payload text is returned
     * unchanged.
     */
    public static String registerAgent(SignalingConnection connection, String deviceId, SignalingEndpoint endpoint,
            Duration ttl) throws IOException {
        MessageEnvelope response = exchange(connection,
                SignalingMessages.register(UUID.randomUUID(), deviceId, endpoint, ttl.toMillis()));
        require(response, MessageType.SIGNAL_REGISTER_RESPONSE);
        return text(response);
    }

    public static Instant refreshAgentRegistration(SignalingConnection connection, String deviceId,
            String registrationToken, Duration ttl) throws IOException {
        MessageEnvelope response = exchange(connection,
                SignalingMessages.refreshRegistration(UUID.randomUUID(), registrationToken, deviceId, ttl.toMillis()));
        require(response, MessageType.SIGNAL_REFRESH_REGISTRATION_RESPONSE);
        try {
            // The payload must be decimal epoch milliseconds, so "1500" gives an Instant 1.5
            // seconds after the epoch. A non-numeric or out-of-range value is rewrapped as
            // IOException.
            return Instant.ofEpochMilli(Long.parseLong(text(response)));
        } catch (RuntimeException exception) {
            throw new IOException("invalid registration refresh response", exception);
        }
    }

    /**
     * Authenticates with token through open for this single request. Exceptions from parseSession
     * reach the caller as thrown.
     */
    public static SignalingSession createSession(String host, int port, Duration timeout,
            SSLSocketFactory tlsFactory, String deviceId, String token, String registrationToken,
            String viewerId, Duration ttl) throws IOException {
        MessageEnvelope response = request(host, port, timeout, tlsFactory, deviceId, token,
                SignalingMessages.createSession(UUID.randomUUID(), registrationToken, viewerId, ttl.toMillis()));
        require(response, MessageType.SIGNAL_SESSION_RESPONSE);
        return SignalingMessages.parseSession(text(response));
    }

    public static SignalingSession requestAgentSession(String host, int port, Duration timeout,
            SSLSocketFactory tlsFactory, String deviceId, String token, String agentId,
            String viewerId, Duration ttl) throws IOException {
        MessageEnvelope response = request(host, port, timeout, tlsFactory, deviceId, token,
                SignalingMessages.requestAgentSession(UUID.randomUUID(), agentId, viewerId, ttl.toMillis()));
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

    public static void rejectSession(String host, int port, Duration timeout,
            SSLSocketFactory tlsFactory, String deviceId, String token, String sessionCode,
            String viewerId) throws IOException {
        MessageEnvelope response = request(host, port, timeout, tlsFactory, deviceId, token,
                SignalingMessages.rejectSession(UUID.randomUUID(), sessionCode, viewerId));
        require(response, MessageType.SIGNAL_SESSION_REJECTED_RESPONSE);
    }

    /**
     * deviceId authenticates the connection and is also passed into the publish request.
     */
    public static void publishCandidates(String host, int port, Duration timeout,
            SSLSocketFactory tlsFactory, String deviceId, String token, String sessionCode,
            List<ConnectivityCandidate> candidates) throws IOException {
        MessageEnvelope response = request(host, port, timeout, tlsFactory, deviceId, token,
                SignalingMessages.publishCandidates(UUID.randomUUID(), sessionCode, deviceId, candidates));
        require(response, MessageType.SIGNAL_CANDIDATES_RESPONSE);
    }

    /**
     * Decodes the reply envelope with parseCandidates, not its payload text.
     */
    public static List<ConnectivityCandidate> getRemoteCandidates(String host, int port, Duration timeout,
            SSLSocketFactory tlsFactory, String deviceId, String token, String sessionCode) throws IOException {
        MessageEnvelope response = request(host, port, timeout, tlsFactory, deviceId, token,
                SignalingMessages.getCandidates(UUID.randomUUID(), sessionCode, deviceId));
        require(response, MessageType.SIGNAL_CANDIDATES_RESPONSE);
        return SignalingMessages.parseCandidates(response);
    }

    /**
     * accountToken is sent as the auth request's token in place of a device token.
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
     * Each call opens its own WebSocket, so every host-based method pays for the hello and auth
     * round trip. The reply is fully read before the connection closes.
     */
    private static MessageEnvelope request(String host, int port, Duration timeout,
            SSLSocketFactory tlsFactory, String deviceId, String token, MessageEnvelope request)
            throws IOException {
        try (SignalingConnection connection = open(host, port, timeout, tlsFactory, deviceId, token)) {
            return exchange(connection, request);
        }
    }

    /**
     * Exactly one reply is read per request, and its request id must equal the one just sent.
     */
    private static MessageEnvelope exchange(SignalingConnection connection, MessageEnvelope request)
            throws IOException {
        connection.send(request);
        MessageEnvelope response = connection.receive();
        if (!request.requestId().equals(response.requestId())) {
            throw new IOException("signaling response request id mismatch");
        }
        return response;
    }

    /**
     * UTF-8 decoding replaces malformed bytes instead of failing.
     */
    private static String text(MessageEnvelope message) {
        return new String(message.payload(), StandardCharsets.UTF_8);
    }

    /**
     * An ERROR reply's payload becomes the exception message; any other unexpected type is named
     * in the message.
     */
    private static void require(MessageEnvelope response, MessageType expected) throws IOException {
        if (response.type() == MessageType.ERROR) {
            throw new IOException(text(response));
        }
        if (response.type() != expected) {
            throw new IOException("unexpected signaling response: " + response.type());
        }
    }
}
