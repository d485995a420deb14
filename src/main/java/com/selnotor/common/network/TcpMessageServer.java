/*
 * Listens on a TCP port and gives each accepted socket, wrapped as a MessageConnection, to one
 * handler on its own pooled daemon thread. bind opens and binds the server socket, then starts a
 * single accept loop on the same cached pool. close ends both by closing the server socket and
 * interrupting the pool threads.
 */
package com.selnotor.common.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Accepts framed SelnoTor connections on a dedicated thread per client.
 */
public final class TcpMessageServer implements AutoCloseable {
    private final ServerSocket serverSocket;
    private final ExecutorService executor;
    private final Consumer<MessageConnection> connectionHandler;

    private TcpMessageServer(final ServerSocket serverSocket,
                             final Consumer<MessageConnection> handler) {
        this.serverSocket = serverSocket;
        this.connectionHandler =
                Objects.requireNonNull(handler, "connectionHandler");
        // Daemon threads stop open connections from keeping the JVM alive. The cached pool grows
        // to one thread per live client plus one for the accept loop.
        this.executor = Executors.newCachedThreadPool(runnable -> {
            final Thread thread =
                    new Thread(runnable, "selnotor-tcp-client");
            thread.setDaemon(true);
            return thread;
        });
    }

    public static TcpMessageServer bind(final String host,
                                        final int port,
                                        final Consumer<MessageConnection> handler)
            throws IOException {
        final ServerSocket socket = new ServerSocket();
        // Address reuse is set before bind, where it takes effect, so a quick restart can rebind a
        // port still in TIME_WAIT.
        socket.setReuseAddress(true);
        try {
            socket.bind(new InetSocketAddress(host, port));
        } catch (IOException | RuntimeException exception) {
            // A failed bind still holds the socket's descriptor.
            socket.close();
            throw exception;
        }
        final TcpMessageServer server =
                new TcpMessageServer(socket, handler);
        server.startAccepting();
        return server;
    }

    private void startAccepting() {
        executor.execute(() -> {
            // Closing serverSocket makes accept throw; the loop then sees isClosed and ends.
            while (!serverSocket.isClosed()) {
                try {
                    final Socket socket = serverSocket.accept();
                    executor.execute(() -> handle(socket));
                } catch (IOException exception) {
                    if (!serverSocket.isClosed()) {
                        // Accept failures while open are ignored and the
                        // loop keeps accepting.
                    }
                }
            }
        });
    }

    private void handle(final Socket socket) {
        // The connection closes as soon as the handler returns, so the handler must do all its
        // work on this thread. Any failure is swallowed so that it ends only this client.
        try (final MessageConnection connection =
                     MessageConnection.open(socket)) {
            connectionHandler.accept(connection);
        } catch (IOException | RuntimeException exception) {
            // Authentication/protocol failures close only the offending peer.
        }
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        // Closing the socket first stops new accepts; shutdownNow then interrupts the handler
        // threads still running.
        serverSocket.close();
        executor.shutdownNow();
    }
}
