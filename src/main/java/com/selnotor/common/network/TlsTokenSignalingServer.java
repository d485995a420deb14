/*
 * Accepts TLS connections and, for each connection, checks a rate limit keyed by the client's IP
 * address, authenticates the client and then hands it to SignalingRequestHandler. The steps run
 * strictly in that order, and a refused or unauthenticated connection never reaches the handler. A
 * single daemon thread purges expired registry entries every 30 seconds for the life of the
 * server. close stops that thread before closing the listener.
 */
package com.selnotor.common.network;

import com.selnotor.common.account.AccountService;
import com.selnotor.common.security.AccessTokenService;
import com.selnotor.common.security.AuditEventType;
import com.selnotor.common.security.AuditLog;
import com.selnotor.common.security.LoginRateLimiter;
import com.selnotor.common.signaling.SignalingRegistry;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLServerSocketFactory;

public final class TlsTokenSignalingServer implements AutoCloseable {
    private final TlsMessageServer server;
    /**
     * Owned by this instance; its one thread is a daemon, so an unclosed server does not keep the
     * JVM running.
     */
    private final ScheduledExecutorService cleanup;

    private TlsTokenSignalingServer(TlsMessageServer server) {
        this.server = server;
        cleanup = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "selnotor-tls-signaling-cleanup");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Binds without account support or relay credentials by passing null for both to the full
     * overload.
     */
    public static TlsTokenSignalingServer bind(String host, int port, SSLServerSocketFactory tlsFactory, AccessTokenService tokens,
            LoginRateLimiter rateLimiter, AuditLog auditLog, SignalingRegistry registry) throws IOException {
        return bind(host, port, tlsFactory, tokens, rateLimiter, auditLog, registry, null);
    }

    public static TlsTokenSignalingServer bind(String host, int port, SSLServerSocketFactory tlsFactory,
            AccessTokenService tokens, LoginRateLimiter rateLimiter, AuditLog auditLog,
            SignalingRegistry registry, AccountService accounts) throws IOException {
        return bind(host, port, tlsFactory, tokens, rateLimiter, auditLog, registry, accounts, null);
    }

    public static TlsTokenSignalingServer bind(String host, int port, SSLServerSocketFactory tlsFactory, AccessTokenService tokens,
            LoginRateLimiter rateLimiter, AuditLog auditLog, SignalingRegistry registry,
            AccountService accounts, RelaySessionCredentialService relayCredentials) throws IOException {
        // Checked before binding because both the connection handler and the purge task
        // dereference registry.
        Objects.requireNonNull(registry, "registry");
        TlsTokenSignalingServer result = new TlsTokenSignalingServer(TlsMessageServer.bind(host, port, tlsFactory, connection -> {
            // The remote host address string keys both the rate limiter and the audit entries.
            String source = connection.socket().getInetAddress().getHostAddress();
            try {
                if (!rateLimiter.allow(source, Instant.now())) {
                    auditLog.record(AuditEventType.RATE_LIMITED, source, "authentication rate limit reached");
                    // Refused addresses are audited, and the handler returns before any
                    // authentication is attempted.
                    return;
                }
                SignalingAuthenticator.Result authentication = SignalingAuthenticator.authenticate(
                    connection, tokens, registry, auditLog, source, accounts);
                if (authentication.accepted()) {
                    // The limiter is reset for this address only after an accepted authentication;
                    // rejected attempts leave it untouched.
                    rateLimiter.reset(source);
                    // Authenticated connections get a fixed 90-second read timeout before request
                    // handling begins.
                    connection.setReadTimeout(Duration.ofSeconds(90));
                    SignalingRequestHandler.handle(connection, registry,
                            authentication.registeredAgentId(), authentication.accountId(),
                            accounts, relayCredentials);
                }
            } catch (IOException ignored) {
                // A client network failure ends only this connection.
            }
        }));
        // The first purge runs 30 seconds after binding and then every 30 seconds. The executor is
        // only created once TlsMessageServer.bind has returned, so a failed bind starts no thread.
        result.cleanup.scheduleAtFixedRate(() -> registry.purgeExpired(Instant.now()), 30, 30, TimeUnit.SECONDS);
        return result;
    }

    public int port() { return server.port(); }

    @Override
    public void close() throws IOException {
        // Cleanup is shut down first, so it stops even if server.close throws.
        cleanup.shutdownNow();
        server.close();
    }
}
