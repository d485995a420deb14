/*
 * Serves relay traffic over a TcpMessageServer. Each accepted connection is rate-limited by its
 * remote address, then token-authenticated, then handed to RelayConnectionHandler with the shared
 * pairing registry and policy. A connection that fails either check is dropped before pairing.
 * close() closes the TCP listener.
 */
package com.selnotor.common.network;

import com.selnotor.common.security.AccessTokenService;
import com.selnotor.common.security.AuditLog;
import com.selnotor.common.security.LoginRateLimiter;

import java.io.IOException;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;

public final class RelayServer implements AutoCloseable {
    private final TcpMessageServer server;
    private final RelayPairingRegistry pairings;

    private RelayServer(TcpMessageServer server, RelayPairingRegistry pairings) {
        this.server = server;
        this.pairings = pairings;
    }

    public static RelayServer bind(
            String host,
            int port,
            AccessTokenService tokens,
            LoginRateLimiter rateLimiter,
            AuditLog auditLog,
            RelayPairingRegistry pairings) throws IOException {
        // Uses RelayPolicy.unlimited(), whose cap is Long.MAX_VALUE bytes per second.
        return bind(host, port, tokens, rateLimiter, auditLog, pairings, RelayPolicy.unlimited());
    }

    public static RelayServer bind(
            String host,
            int port,
            AccessTokenService tokens,
            LoginRateLimiter rateLimiter,
            AuditLog auditLog,
            RelayPairingRegistry pairings,
            RelayPolicy policy) throws IOException {
        // A null dependency fails here, before TcpMessageServer.bind is called.
        if (tokens == null || rateLimiter == null || auditLog == null || pairings == null) {
            throw new IllegalArgumentException("relay dependencies must not be null");
        }
        // The handler lambda needs the server, but the server is built after the TCP listener. The
        // future closes that cycle; a connection arriving before it is set waits for it.
        CompletableFuture<RelayServer> holder = new CompletableFuture<>();
        TcpMessageServer tcp = TcpMessageServer.bind(
                host,
                port,
                connection -> holder.join().handle(connection, tokens, rateLimiter, auditLog, policy));
        RelayServer result = new RelayServer(tcp, pairings);
        holder.complete(result);
        return result;
    }

    private void handle(
            MessageConnection connection,
            AccessTokenService tokens,
            LoginRateLimiter rateLimiter,
            AuditLog auditLog,
            RelayPolicy policy) {
        // The source is the peer's IP address text, which keys both rate limiting and audit
        // records.
        String source = connection.socket().getInetAddress().getHostAddress();
        // Rate limiting comes first, so a blocked address never reaches the token check.
        if (!rateLimiter.allow(source, Instant.now())) return;
        if (!TokenAuthenticationServer.authenticate(connection, tokens, auditLog, source)) return;
        // Reached only after both checks pass; this call blocks the handler thread until pairing
        // fails or the bridge ends.
        RelayConnectionHandler.handle(connection, pairings, policy);
    }

    public int port() {
        return server.port();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
