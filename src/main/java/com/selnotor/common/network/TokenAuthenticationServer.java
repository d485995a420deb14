package com.selnotor.common.network;

import com.selnotor.common.protocol.ControlMessages;
import com.selnotor.common.protocol.MessageEnvelope;
import com.selnotor.common.protocol.MessageType;
import com.selnotor.common.security.AccessTokenService;
import com.selnotor.common.security.AuditEventType;
import com.selnotor.common.security.AuditLog;

import java.io.IOException;
import java.time.Duration;
import java.util.Optional;

/**
 * Server side of the token login that TlsTokenAuthenticationClient speaks: HELLO with the device
 * id, then AUTH_REQUEST with a one-time token, answered by one AUTH_RESPONSE.
 */
final class TokenAuthenticationServer {
    /** Lifetime of the reconnect token handed out with an accepted login. */
    private static final Duration RECONNECT_TOKEN_LIFETIME = Duration.ofMinutes(5);

    private TokenAuthenticationServer() {}

    static boolean authenticate(
            final MessageConnection connection,
            final AccessTokenService tokens,
            final AuditLog auditLog,
            final String source) {
        try {
            final MessageEnvelope hello = connection.receive();
            if (hello.type() != MessageType.HELLO || ControlMessages.textPayload(hello).isBlank()) {
                auditLog.record(AuditEventType.AUTHENTICATION_FAILED, source, "missing device hello");
                return false;
            }
            final MessageEnvelope request = connection.receive();
            if (request.type() != MessageType.AUTH_REQUEST) {
                auditLog.record(AuditEventType.AUTHENTICATION_FAILED, source, "missing auth request");
                return false;
            }
            final Optional<AccessTokenService.Consumption> consumed =
                    tokens.consumeWithPrincipal(ControlMessages.textPayload(request));
            if (consumed.isEmpty()) {
                auditLog.record(AuditEventType.TOKEN_REPLAY_REJECTED, source,
                        "invalid, expired, or replayed token");
                connection.send(ControlMessages.authResponse(
                        hello.version(), request.requestId(), false, "invalid token"));
                return false;
            }
            // The reconnect token keeps the account binding of the token it replaces.
            final String reconnectToken = tokens.issueForAccount(
                    RECONNECT_TOKEN_LIFETIME, consumed.get().accountId()).value();
            connection.send(ControlMessages.authResponse(
                    hello.version(), request.requestId(), true, null, reconnectToken));
            auditLog.record(AuditEventType.AUTHENTICATION_SUCCEEDED, source, "token accepted");
            return true;
        } catch (IOException | RuntimeException exception) {
            auditLog.record(AuditEventType.AUTHENTICATION_FAILED, source, "authentication exchange failed");
            return false;
        }
    }
}
