/*
 * Runs a two-message authentication handshake on a signaling connection: a HELLO carrying the
 * device id, then an AUTH_REQUEST whose payload is either a plain token or an encoded credential.
 * A token may be consumed through AccessTokenService or may match an agent registration in
 * SignalingRegistry. A credential goes to AccountService as an email login or a Quick Connect PIN,
 * and a successful login returns two fresh account tokens. Every decision is audited and answered
 * with one AUTH_RESPONSE, unless an I/O or runtime failure ends the exchange first.
 */
package com.selnotor.common.network;

import com.selnotor.common.account.Account;
import com.selnotor.common.account.AccountLoginRequest;
import com.selnotor.common.account.AccountService;
import com.selnotor.common.account.QuickConnectAuthRequest;
import com.selnotor.common.protocol.ControlMessages;
import com.selnotor.common.protocol.MessageEnvelope;
import com.selnotor.common.protocol.MessageType;
import com.selnotor.common.security.AccessToken;
import com.selnotor.common.security.AccessTokenService;
import com.selnotor.common.security.AuditEventType;
import com.selnotor.common.security.AuditLog;
import com.selnotor.common.security.LoginRateLimiter;
import com.selnotor.common.signaling.SignalingRegistry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;

final class SignalingAuthenticator {
    /**
     * registeredAgentId is set only for a registry-authenticated agent; accountId comes from a
     * consumed token's principal or from a successful login.
     */
    record Result(boolean accepted, String registeredAgentId, UUID accountId) {}
    /**
     * Being static, this limiter shares attempt counts per device id across every connection;
     * registration requests skip it.
     */
    private static final LoginRateLimiter QUICK_CONNECT_ATTEMPTS =
            new LoginRateLimiter(5, Duration.ofMinutes(10));
    private SignalingAuthenticator() {}

    static Result authenticate(
            SignalingConnection connection,
            AccessTokenService tokens,
            SignalingRegistry registry,
            AuditLog auditLog,
            String source) {
        // Without an AccountService, credential payloads cannot log in.
        return authenticate(connection, tokens, registry, auditLog, source, null);
    }

    static Result authenticate(
            SignalingConnection connection,
            AccessTokenService tokens,
            SignalingRegistry registry,
            AuditLog auditLog,
            String source,
            AccountService accounts) {
        try {
            MessageEnvelope hello = connection.receive();
            // Any message other than HELLO leaves the device id empty, which fails the blank check
            // below.
            String deviceId = hello.type() == MessageType.HELLO
                    ? ControlMessages.textPayload(hello)
                    : "";
            if (deviceId.isBlank()) return new Result(false, null, null);
            MessageEnvelope request = connection.receive();
            if (request.type() != MessageType.AUTH_REQUEST) return new Result(false, null, null);
            byte[] authPayload = request.payload();
            boolean loginPayload = isAccountLogin(authPayload);
            boolean quickConnectPayload = QuickConnectAuthRequest.isRequest(authPayload);
            boolean credentialPayload = loginPayload || quickConnectPayload;
            // Credential payloads are never treated as tokens, so their bytes never reach token
            // consumption.
            String token = credentialPayload
                    ? ""
                    : new String(authPayload, StandardCharsets.UTF_8);
            AccessTokenService.Consumption tokenConsumption = credentialPayload
                    ? null
                    : tokens.consumeWithPrincipal(token).orElse(null);
            boolean bootstrap = tokenConsumption != null;
            UUID accountId = tokenConsumption == null ? null : tokenConsumption.accountId();
            // The registry lookup runs only when the token was not consumed as a bootstrap token.
            boolean registeredAgent = !bootstrap
                    && registry.authenticateAgentRegistration(token, deviceId);
            String loginResponse = null;
            boolean accountLogin = false;
            boolean attemptedAccountLogin = credentialPayload && accounts != null;
            if (attemptedAccountLogin) {
                // An IllegalArgumentException from decoding or login is swallowed and leaves
                // loginResponse null, so the Quick Connect branch below can still try the payload.
                try (AccountLoginRequest.Credentials credentials = AccountLoginRequest.decode(authPayload)) {
                    char[] password = credentials.password();
                    try {
                        Optional<Account> account = accounts.authenticate(credentials.email(), password);
                        if (account.isPresent()) {
                            accountId = account.get().id();
                            AccessToken issued = tokens.issueForAccount(Duration.ofMinutes(5), accountId);
                            AccessToken sessionIssued = tokens.issueForAccount(Duration.ofMinutes(5), accountId);
                            // The reply text is login:<account id>:<token>:<session token>, built
                            // from two separately issued five-minute tokens.
                            loginResponse = "login:" + account.get().id() + ":"
                                    + issued.value() + ":" + sessionIssued.value();
                            accountLogin = true;
                        }
                    } finally {
                        // Clears the password characters whether or not authentication succeeded.
                        Arrays.fill(password, '\0');
                    }
                } catch (IllegalArgumentException ignored) {
                } catch (SQLException failure) {
                    // A storage failure is audited here, and the login counts as failed.
                    auditLog.record(
                            AuditEventType.AUTHENTICATION_FAILED,
                            source,
                            "account authentication storage failure");
                }
                // Runs only for Quick Connect payloads that did not already log in through the
                // email path.
                if (quickConnectPayload && loginResponse == null) {
                    try (QuickConnectAuthRequest.Credentials credentials =
                            QuickConnectAuthRequest.decode(authPayload)) {
                        char[] pin = credentials.pin();
                        char[] secret = credentials.deviceSecret();
                        try {
                            // Only PIN authentications are rate limited. A denied attempt is
                            // audited and then thrown as IllegalArgumentException, which the catch
                            // below swallows, so it ends as an ordinary failure.
                            if (!credentials.registration()
                                    && !QUICK_CONNECT_ATTEMPTS.allow(
                                    credentials.deviceId(), Instant.now())) {
                                auditLog.record(
                                        AuditEventType.RATE_LIMITED,
                                        source,
                                        "Quick Connect PIN attempt limit reached");
                                throw new IllegalArgumentException("invalid quick-connect credentials");
                            }
                            // Registration payloads go to registerQuickConnectDevice with the
                            // device secret; other payloads authenticate by PIN, and an empty
                            // result becomes null.
                            Account account = credentials.registration()
                                    ? accounts.registerQuickConnectDevice(
                                            credentials.deviceId(), secret, pin)
                                    : accounts.authenticateQuickConnect(
                                                    credentials.deviceId(), pin)
                                            .orElse(null);
                            if (account != null) {
                                accountId = account.id();
                                AccessToken issued =
                                        tokens.issueForAccount(Duration.ofMinutes(5), accountId);
                                AccessToken sessionIssued =
                                        tokens.issueForAccount(Duration.ofMinutes(5), accountId);
                                loginResponse = "login:" + account.id() + ":"
                                        + issued.value() + ":" + sessionIssued.value();
                                accountLogin = true;
                            }
                        } finally {
                            // Both char arrays are zeroed even when rate limiting throws.
                            Arrays.fill(pin, '\0');
                            Arrays.fill(secret, '\0');
                        }
                    } catch (IllegalArgumentException ignored) {
                    } catch (SQLException failure) {
                        auditLog.record(
                                AuditEventType.AUTHENTICATION_FAILED,
                                source,
                                "quick-connect authentication storage failure");
                    }
                }
            }
            // Example: a consumed token gives accepted true with accountLogin false, so the audit
            // detail reads "signaling authentication succeeded" and the reply is a plain
            // authResponse.
            boolean accepted = bootstrap || registeredAgent || accountLogin;
            // A rejection after an account or Quick Connect attempt is audited as
            // AUTHENTICATION_FAILED; any other rejection is audited as TOKEN_REPLAY_REJECTED.
            AuditEventType event = accepted
                    ? AuditEventType.AUTHENTICATION_SUCCEEDED
                    : attemptedAccountLogin
                            ? AuditEventType.AUTHENTICATION_FAILED
                            : AuditEventType.TOKEN_REPLAY_REJECTED;
            auditLog.record(
                    event,
                    source,
                    accountLogin
                            ? "account login succeeded"
                            : accepted
                                    ? "signaling authentication succeeded"
                                    : "invalid, expired, or replayed credential");
            // A successful login sends the login text as a raw AUTH_RESPONSE payload. Every other
            // case uses the standard authResponse, and both echo the HELLO's version and the
            // request id.
            MessageEnvelope response = loginResponse == null
                    ? ControlMessages.authResponse(
                            hello.version(),
                            request.requestId(),
                            accepted,
                            accepted ? null : "invalid credentials")
                    : new MessageEnvelope(
                            hello.version(),
                            MessageType.AUTH_RESPONSE,
                            request.requestId(),
                            loginResponse.getBytes(StandardCharsets.UTF_8));
            connection.send(response);
            return new Result(accepted, registeredAgent ? deviceId : null, accountId);
        } catch (IOException | RuntimeException exception) {
            // Any I/O or runtime failure, including a failed send, yields a rejected Result with
            // no ids.
            return new Result(false, null, null);
        }
    }

    /**
     * Detects the email-login encoding by a fixed four-byte prefix; a null or shorter payload is
     * not a login.
     */
    private static boolean isAccountLogin(byte[] payload) {
        return payload != null
                && payload.length >= 4
                && payload[0] == 'B'
                && payload[1] == 'V'
                && payload[2] == 'L'
                && payload[3] == 1;
    }

}
