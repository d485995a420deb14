/*
 * Runs an authenticated TLS server that hands each admitted connection to RelayConnectionHandler
 * with the shared pairing registry and a relay policy. It adds nothing beyond this wiring; port
 * and close delegate to the authentication server.
 */
package com.selnotor.common.network;

import com.selnotor.common.security.AccessTokenService;
import com.selnotor.common.security.AuditLog;
import com.selnotor.common.security.LoginRateLimiter;

import java.io.IOException;
import java.util.Objects;

import javax.net.ssl.SSLServerSocketFactory;

public final class TlsTokenRelayServer
        implements AutoCloseable {
    private final TlsTokenAuthenticationServer server;

    private TlsTokenRelayServer(
            final TlsTokenAuthenticationServer server) {
        this.server = server;
    }

    public static TlsTokenRelayServer bind(
            final String host,
            final int port,
            final SSLServerSocketFactory tlsFactory,
            final AccessTokenService tokens,
            final LoginRateLimiter rateLimiter,
            final AuditLog auditLog,
            final RelayPairingRegistry pairings)
            throws IOException {
        // When no policy is given, RelayPolicy.unlimited() is used.
        return bind(host, port, tlsFactory, tokens,
                rateLimiter, auditLog, pairings,
                RelayPolicy.unlimited());
    }

    public static TlsTokenRelayServer bind(
            final String host,
            final int port,
            final SSLServerSocketFactory tlsFactory,
            final AccessTokenService tokens,
            final LoginRateLimiter rateLimiter,
            final AuditLog auditLog,
            final RelayPairingRegistry pairings,
            final RelayPolicy policy) throws IOException {
        // Checked before binding, so a missing registry fails without opening a socket. The policy
        // is passed on as given.
        Objects.requireNonNull(pairings, "pairings");
        return new TlsTokenRelayServer(TlsTokenAuthenticationServer.bind(
                host, port, tlsFactory, tokens, rateLimiter, auditLog,
                connection -> RelayConnectionHandler.handle(
                        connection, pairings, policy)));
    }

    public int port() {
        return server.port();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
