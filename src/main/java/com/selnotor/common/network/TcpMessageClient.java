/*
 * Opens a plain TCP connection to the host and port within the timeout and wraps it as a
 * MessageConnection. If anything fails before the wrapper is returned, the socket is closed.
 */
package com.selnotor.common.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;

public final class TcpMessageClient {
    private TcpMessageClient() {
    }

    public static MessageConnection connect(
            final String host,
            final int port,
            final Duration timeout) throws IOException {
        if (host == null || host.isBlank()) {
            throw new IllegalArgumentException("host must not be blank");
        }
        // The millisecond value must fit in an int, because that is what Socket.connect takes.
        if (timeout == null || timeout.isNegative()
                || timeout.isZero() || timeout.toMillis() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(
                    "timeout must be positive and fit in milliseconds");
        }
        final var socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port),
                    (int) timeout.toMillis());
            socket.setTcpNoDelay(true);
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
