/*
 * Issues and hands out relay credentials for signaling sessions. issue() stores, under the session
 * code, one fresh pairing code plus separate agent and viewer tokens. get() returns the agent's or
 * the viewer's view of that entry only when the caller's authenticated identity matches the stored
 * one. Both views share the pairing code, so the two peers meet in RelayPairingRegistry, and
 * expired entries are purged at the start of every issue and get.
 */
package com.selnotor.common.network;

import com.selnotor.common.security.AccessTokenService;
import com.selnotor.common.signaling.SignalingSession;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class RelaySessionCredentialService {
    /**
     * Applies only to the relay tokens; the entry itself lives until the session's own expiry.
     */
    private static final Duration TOKEN_LIFETIME = Duration.ofMinutes(2);

    private final String publicHost;
    private final int publicPort;
    private final AccessTokenService relayTokens;
    private final SecureRandom random = new SecureRandom();
    /**
     * Keyed by session code; issuing again for the same code replaces the earlier entry and its
     * tokens.
     */
    private final Map<String, Entry> sessions = new ConcurrentHashMap<>();

    private record Entry(
            UUID accountId,
            String agentId,
            String viewerId,
            String pairingCode,
            String agentToken,
            String viewerToken,
            Instant expiresAt) {}

    public RelaySessionCredentialService(
            String publicHost,
            int publicPort,
            AccessTokenService relayTokens) {
        if (publicHost == null || publicHost.isBlank() || publicHost.indexOf('|') >= 0) {
            throw new IllegalArgumentException("public relay host is required");
        }
        if (publicPort < 1 || publicPort > 65_535) {
            throw new IllegalArgumentException("public relay port is invalid");
        }
        this.publicHost = publicHost;
        this.publicPort = publicPort;
        this.relayTokens = Objects.requireNonNull(relayTokens, "relayTokens");
    }

    public void issue(SignalingSession session, UUID accountId) {
        if (session == null || accountId == null) {
            throw new IllegalArgumentException("session and account are required");
        }
        purgeExpired();
        sessions.put(session.sessionCode(), new Entry(
                accountId,
                session.agentId(),
                session.viewerId(),
                newPairingCode(),
                relayTokens.issue(TOKEN_LIFETIME).value(),
                relayTokens.issue(TOKEN_LIFETIME).value(),
                session.expiresAt()));
    }

    public Optional<RelaySessionAccess> get(
            String sessionCode,
            String participantId,
            String authenticatedAgentId,
            UUID authenticatedAccountId) {
        if (sessionCode == null || participantId == null) return Optional.empty();
        purgeExpired();
        Entry entry = sessions.get(sessionCode);
        if (entry == null) return Optional.empty();
        // The agent path needs the authenticated agent id to equal both the stored agent id and
        // the requested participant, so an agent cannot fetch the viewer's token.
        if (authenticatedAgentId != null
                && authenticatedAgentId.equals(entry.agentId())
                && participantId.equals(entry.agentId())) {
            return Optional.of(new RelaySessionAccess(
                    publicHost,
                    publicPort,
                    entry.agentToken(),
                    entry.pairingCode(),
                    entry.expiresAt()));
        }
        // Checked only after the agent path fails; it ties the viewer token to the account that
        // was passed to issue().
        if (authenticatedAccountId != null
                && authenticatedAccountId.equals(entry.accountId())
                && participantId.equals(entry.viewerId())) {
            return Optional.of(new RelaySessionAccess(
                    publicHost,
                    publicPort,
                    entry.viewerToken(),
                    entry.pairingCode(),
                    entry.expiresAt()));
        }
        return Optional.empty();
    }

    private String newPairingCode() {
        // 24 random bytes encode to exactly 32 URL-safe Base64 characters with no padding, and
        // that alphabet has no '|', so the code passes RelaySessionAccess's checks.
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private void purgeExpired() {
        Instant now = Instant.now();
        // An entry that expires exactly now counts as expired, because isAfter is strict.
        sessions.entrySet().removeIf(entry -> !entry.getValue().expiresAt().isAfter(now));
    }
}
