package com.selnotor.common.config;

import java.time.Duration;

/**
 * Runtime configuration for a local session.
 *
 * @param host target host name or address
 * @param port target TCP port
 * @param connectionTimeout maximum time allowed for connection attempts
 */
public record AppConfig(
    String host,
    int port,
    Duration connectionTimeout
) {
  /**
   * Creates a validated runtime configuration.
   *
   * @param host target host name or address
   * @param port target TCP port
   * @param connectionTimeout positive timeout duration
   */
  public AppConfig {
    // Blank hosts are rejected as well as null, so a whitespace-only name fails here rather than
    // at connect time.
    if (host == null || host.isBlank()) {
      throw new IllegalArgumentException("host must not be blank");
    }
    // Zero is rejected too, so the port is always a concrete TCP port in 1..65535.
    if (port < 1 || port > 65535) {
      throw new IllegalArgumentException("port must be between 1 and 65535");
    }
    // A zero timeout is rejected along with negatives, so connection attempts always get a
    // positive limit.
    if (connectionTimeout == null
        || connectionTimeout.isNegative()
        || connectionTimeout.isZero()) {
      throw new IllegalArgumentException("connectionTimeout must be positive");
    }
  }

  /**
   * Returns the default configuration using a loopback host.
   *
   * @return default application configuration
   */
  public static AppConfig defaults() {
    // Loopback keeps the default session on the local machine; the timeout is ten seconds.
    return new AppConfig("127.0.0.1", 5939, Duration.ofSeconds(10));
  }
}
