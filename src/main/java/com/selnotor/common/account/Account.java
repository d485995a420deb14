/*
 * Immutable account value holding a UUID identity, an email address and a creation instant.
 */
package com.selnotor.common.account;

import java.time.Instant;
import java.util.UUID;

public record Account(UUID id, String email, Instant createdAt) {}
