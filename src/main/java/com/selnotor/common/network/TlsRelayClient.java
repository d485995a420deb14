/*
 * Joins a relay session. It authenticates to the relay over TLS with the peer id and token, sends
 * a join request carrying the pairing code, and returns the connection only when the relay
 * accepts.
 */
package com.selnotor.common.network;

import com.selnotor.common.AppInfo;
import com.selnotor.common.protocol.MessageEnvelope;
import com.selnotor.common.protocol.MessageType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

import javax.net.ssl.SSLSocketFactory;

public final class TlsRelayClient {
    private TlsRelayClient() {}

    public static MessageConnection connect(
            final String host,
            final int port,
            final Duration timeout,
            final SSLSocketFactory tlsFactory,
            final String peerId,
            final String token,
            final String pairingCode) throws IOException {
        final var connection =
                TlsTokenAuthenticationClient.connect(
                        host, port, timeout, tlsFactory, peerId, token);
        try {
            // The payload is the pairing code and the peer id joined by a pipe, in UTF-8. For code
            // 123456 and peer alpha it is the bytes of 123456|alpha.
            connection.send(new MessageEnvelope(
                    AppInfo.PROTOCOL_VERSION,
                    MessageType.RELAY_JOIN_REQUEST,
                    UUID.randomUUID(),
                    (pairingCode + "|" + peerId).getBytes(
                            StandardCharsets.UTF_8)));
            // Any reply type other than RELAY_JOIN_ACCEPT counts as a rejection. A failure inside
            // receive propagates unchanged.
            if (connection.receive().type()
                    != MessageType.RELAY_JOIN_ACCEPT) {
                throw new IOException("relay rejected pairing");
            }
            return connection;
        } catch (IOException | RuntimeException exception) {
            try {
                connection.close();
            } catch (IOException ignored) {
                // Preserve the original pairing failure.
            }
            throw exception;
        }
    }
}
