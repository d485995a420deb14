/*
 * Immutable device record tied to an account by accountId, with an optional agent id and an online
 * flag.
 */
package com.selnotor.common.account;

import java.time.Instant;
import java.util.UUID;

public record AccountDevice(UUID id, UUID accountId, String name,
                            Instant createdAt, Instant lastSeenAt, String agentId,
                            boolean online) {
  /**
   * Builds a device with no agent id and marked offline, for callers that have no presence data.
   */
  public AccountDevice(UUID id, UUID accountId, String name,
                       Instant createdAt, Instant lastSeenAt) {
    this(id, accountId, name, createdAt, lastSeenAt, null, false);
  }

  /**
   * Returns a copy with only the online flag replaced and leaves this record unchanged.
   */
  public AccountDevice withPresence(boolean value) {
    return new AccountDevice(id, accountId, name, createdAt, lastSeenAt,
        agentId, value);
  }
}
