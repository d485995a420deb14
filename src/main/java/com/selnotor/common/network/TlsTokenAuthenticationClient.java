/*
 * Opens a TLS connection and logs in with a device id and access token, returning the connection
 * only after the agent accepts. The hello and the auth request are sent back to back, and the next
 * envelope received must be the matching auth response. The reconnect token from that response is
 * stored on the connection before it is returned, and any failure closes the connection.
 */
package com.selnotor.common.network;

import com.selnotor.common.AppInfo;
import com.selnotor.common.protocol.ControlMessages;
import com.selnotor.common.protocol.MessageEnvelope;
import com.selnotor.common.protocol.MessageType;

import java.io.IOException;
import java.time.Duration;
import java.util.UUID;

import javax.net.ssl.SSLSocketFactory;

public final class TlsTokenAuthenticationClient {
    private TlsTokenAuthenticationClient() {}

    public static MessageConnection connect(
            final String host,
            final int port,
            final Duration timeout,
            final SSLSocketFactory factory,
            final String deviceId,
            final String token) throws IOException {
        // Checked before any socket is opened, so blank credentials fail without network traffic.
        if (deviceId == null || deviceId.isBlank()
                || token == null || token.isBlank()) {
            throw new IllegalArgumentException(
                    "deviceId and token must not be blank");
        }
        final MessageConnection connection =
                TlsMessageClient.connect(
                        host, port, timeout, factory);
        try {
            // No reply to the hello is read. The first envelope received is taken as the answer to
            // the auth request.
            connection.send(ControlMessages.hello(
                    AppInfo.PROTOCOL_VERSION,
                    UUID.randomUUID(),
                    deviceId));
            final MessageEnvelope request =
                    ControlMessages.authRequest(
                            AppInfo.PROTOCOL_VERSION,
                            UUID.randomUUID(),
                            token);
            connection.send(request);
            final MessageEnvelope response =
                    connection.receive();
            // The response must be AUTH_RESPONSE and must echo the request's id. Anything else,
            // such as a stray message, is treated as a rejection.
            if (response.type()
                    != MessageType.AUTH_RESPONSE
                    || !request.requestId().equals(
                            response.requestId())) {
                throw new IOException(
                        "Agent rejected TLS access token");
            }
            final ControlMessages.AuthenticationResponse
                    authentication;
            try {
                authentication =
                        ControlMessages.parseAuthResponse(response);
            } catch (final IllegalArgumentException malformed) {
                throw new IOException(
                        "Agent returned an invalid TLS "
                                + "authentication response",
                        malformed);
            }
            if (!authentication.accepted()) {
                throw new IOException(
                        "Agent rejected TLS access token");
            }
            // Saved on the connection before it is returned, so a returned connection carries the
            // token from an accepted response.
            connection.setReconnectToken(
                    authentication.reconnectToken());
            return connection;
        } catch (IOException | RuntimeException exception) {
            try {
                connection.close();
            } catch (IOException ignored) {
                // Preserve the original authentication failure.
            }
            throw exception;
        }
    }
}
