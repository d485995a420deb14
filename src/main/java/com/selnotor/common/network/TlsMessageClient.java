/*
 * Opens a TLS connection that checks the server certificate against the host name. It completes
 * the handshake within this call and returns the socket wrapped as a MessageConnection, closing
 * the socket on any failure.
 */
package com.selnotor.common.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Objects;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class TlsMessageClient {
    private TlsMessageClient() {}

    public static MessageConnection connect(
            final String host,
            final int port,
            final Duration timeout,
            final SSLSocketFactory factory) throws IOException {
        Objects.requireNonNull(factory, "factory");
        if (host == null || host.isBlank()) {
            throw new IllegalArgumentException(
                    "host must not be blank");
        }
        if (timeout == null || timeout.isNegative()
                || timeout.isZero()
                || timeout.toMillis() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(
                    "timeout must be positive and fit in milliseconds");
        }
        // The socket is created unconnected so that the connect timeout below applies.
        final var socket =
                (SSLSocket) factory.createSocket();
        try {
            socket.connect(
                    new InetSocketAddress(host, port),
                    (int) timeout.toMillis());
            socket.setTcpNoDelay(true);
            final SSLParameters parameters = socket.getSSLParameters();
            // HTTPS endpoint identification makes the handshake fail unless the certificate
            // matches the host. It must be set before startHandshake to take effect.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(parameters);
            // An explicit handshake surfaces certificate and TLS errors here, inside the cleanup
            // block, rather than on the first send.
            socket.startHandshake();
            return MessageConnection.open(socket);
        } catch (IOException | RuntimeException exception) {
            try {
                socket.close();
            } catch (IOException suppressed) {
                // Preserve the original connection failure.
            }
            throw exception;
        }
    }
}
