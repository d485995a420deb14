/*
 * Listens for TLS connections and runs a handler for each accepted socket on its own pooled daemon
 * thread; the accept loop shares the same cached pool. The server socket comes from the caller's
 * factory, so certificates and protocols are configured there. close stops accepting and
 * interrupts the handler threads.
 */
package com.selnotor.common.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public final class TlsMessageServer implements AutoCloseable {
    private final SSLServerSocket serverSocket;
    private final ExecutorService executor;
    private final Consumer<MessageConnection> connectionHandler;

    private TlsMessageServer(
            final SSLServerSocket serverSocket,
            final Consumer<MessageConnection> handler) {
        this.serverSocket = serverSocket;
        connectionHandler = Objects.requireNonNull(
                handler, "connectionHandler");
        // Daemon threads, so live clients do not keep the JVM running.
        executor = Executors.newCachedThreadPool(runnable -> {
            final var thread = new Thread(
                    runnable, "selnotor-tls-client");
            thread.setDaemon(true);
            return thread;
        });
    }

    public static TlsMessageServer bind(
            final String host,
            final int port,
            final SSLServerSocketFactory factory,
            final Consumer<MessageConnection> handler)
            throws IOException {
        Objects.requireNonNull(factory, "factory");
        final var socket = (SSLServerSocket)
                factory.createServerSocket();
        // Set before bind so that it takes effect.
        socket.setReuseAddress(true);
        try {
            socket.bind(new InetSocketAddress(host, port));
        } catch (IOException | RuntimeException exception) {
            socket.close();
            throw exception;
        }
        // No client certificate is requested. Peers are checked only by whatever the handler does
        // over the connection.
        socket.setNeedClientAuth(false);
        final var server =
                new TlsMessageServer(socket, handler);
        server.startAccepting();
        return server;
    }

    private void startAccepting() {
        executor.execute(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    final Socket socket = serverSocket.accept();
                    // accept returns before the TLS handshake, which runs on first I/O in the
                    // client's own thread. A slow handshake therefore does not stall the accept
                    // loop.
                    executor.execute(() -> handle(socket));
                } catch (IOException exception) {
                    if (!serverSocket.isClosed()) {
                        // Defensive boundary: malformed peers must not stop
                        // the server.
                    }
                }
            }
        });
    }

    private void handle(final Socket socket) {
        // Handshake, authentication and protocol errors are swallowed here so they end only this
        // client. The connection closes when the handler returns, so the handler must do its work
        // synchronously.
        try (final var connection =
                     MessageConnection.open(socket)) {
            connectionHandler.accept(connection);
        } catch (IOException | RuntimeException exception) {
            // A failed TLS, authentication, or protocol exchange closes only
            // the offending connection.
        }
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        // Closing first ends the accept loop; shutdownNow then interrupts the client threads.
        serverSocket.close();
        executor.shutdownNow();
    }
}
