/*
 * Runs a TLS server that admits a client only after rate limiting and token authentication, then
 * passes it to the caller's handler. On each connection's thread, the code takes the client's IP,
 * asks the limiter, and runs the token check. On success it clears the limiter's record for that
 * IP before handing the connection over. A refused client simply returns, and the underlying
 * server closes it.
 */
package com.selnotor.common.network;

import com.selnotor.common.security.AccessTokenService;
import com.selnotor.common.security.AuditLog;
import com.selnotor.common.security.LoginRateLimiter;

import java.io.IOException;
import java.time.Clock;
import java.time.Instant;
import java.util.Objects;
import java.util.function.Consumer;

import javax.net.ssl.SSLServerSocketFactory;

public final class TlsTokenAuthenticationServer
        implements AutoCloseable {
    private final TlsMessageServer server;

    private TlsTokenAuthenticationServer(
            final TlsMessageServer server) {
        this.server = server;
    }

    public static TlsTokenAuthenticationServer bind(
            final String host,
            final int port,
            final SSLServerSocketFactory factory,
            final AccessTokenService tokens,
            final LoginRateLimiter rateLimiter,
            final AuditLog auditLog,
            final Consumer<MessageConnection>
                    authenticatedHandler) throws IOException {
        // All collaborators are checked before the socket is bound.
        Objects.requireNonNull(factory, "factory");
        Objects.requireNonNull(tokens, "tokens");
        Objects.requireNonNull(rateLimiter, "rateLimiter");
        Objects.requireNonNull(auditLog, "auditLog");
        Objects.requireNonNull(
                authenticatedHandler, "authenticatedHandler");
        final TlsMessageServer server =
                TlsMessageServer.bind(host, port, factory, connection -> {
                    // The textual remote IP is the key for rate limiting, authentication and
                    // reset, so the same string goes into all three calls.
                    final var source =
                            connection.socket()
                                    .getInetAddress()
                                    .getHostAddress();
                    // The limiter runs first and short-circuits, so a rate-limited client is never
                    // authenticated.
                    if (rateLimiter.allow(
                            source, Instant.now(Clock.systemUTC()))
                            && TokenAuthenticationServer
                            .authenticate(connection, tokens,
                                    auditLog, source)) {
                        // A success resets the limiter for this address, so earlier failures from
                        // it no longer count against it.
                        rateLimiter.reset(source);
                        authenticatedHandler.accept(connection);
                    }
                });
        return new TlsTokenAuthenticationServer(server);
    }

    public int port() {
        return server.port();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
