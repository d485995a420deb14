package com.selnotor.common.security;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Issues random one-time tokens in memory. A token is found once: consuming it removes it, and an
 * expired token is never returned.
 */
public final class AccessTokenService {
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Consumption> tokens = new ConcurrentHashMap<>();

    /** What a consumed token stood for; accountId is null for a token bound to no account. */
    public record Consumption(AccessToken token, UUID accountId) {}

    public AccessToken issue(Duration lifetime) {
        return issueForAccount(lifetime, null);
    }

    public AccessToken issueForAccount(Duration lifetime, UUID accountId) {
        if (lifetime == null || lifetime.isNegative() || lifetime.isZero()) {
            throw new IllegalArgumentException("token lifetime must be positive");
        }
        // 32 random bytes in URL-safe Base64 never contain the ':' or '|' used in replies.
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        AccessToken token = new AccessToken(
                Base64.getUrlEncoder().withoutPadding().encodeToString(bytes),
                Instant.now().plus(lifetime));
        tokens.put(token.value(), new Consumption(token, accountId));
        return token;
    }

    public Optional<Consumption> consumeWithPrincipal(String value) {
        if (value == null) {
            return Optional.empty();
        }
        Instant now = Instant.now();
        // Expired tokens go whenever one is consumed, so the map does not keep them.
        tokens.values().removeIf(entry -> !entry.token().expiresAt().isAfter(now));
        return Optional.ofNullable(tokens.remove(value));
    }
}
