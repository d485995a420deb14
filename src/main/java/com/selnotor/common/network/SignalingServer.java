package com.selnotor.common.network;

import com.selnotor.common.signaling.SignalingRegistry;

import java.io.IOException;
import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Plain-TCP signaling for SignalingClient, which sends its requests without logging in: no agent
 * and no account are known. Expired entries are purged every 30 seconds.
 */
public final class SignalingServer implements AutoCloseable {
    private final TcpMessageServer server;
    private final ScheduledExecutorService cleanup = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "selnotor-signaling-cleanup");
        thread.setDaemon(true);
        return thread;
    });

    private SignalingServer(TcpMessageServer server, SignalingRegistry registry) {
        this.server = server;
        cleanup.scheduleAtFixedRate(() -> registry.purgeExpired(Instant.now()), 30, 30, TimeUnit.SECONDS);
    }

    public static SignalingServer bind(String host, int port, SignalingRegistry registry) throws IOException {
        return new SignalingServer(TcpMessageServer.bind(host, port, connection -> {
            try {
                SignalingRequestHandler.handle(connection, registry, null, null, null, null);
            } catch (IOException ended) {
                // The client closed the connection.
            }
        }), registry);
    }

    public int port() {
        return server.port();
    }

    @Override
    public void close() throws IOException {
        cleanup.shutdownNow();
        server.close();
    }
}
