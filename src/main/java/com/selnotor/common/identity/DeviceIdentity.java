package com.selnotor.common.identity;

import java.util.UUID;

/**
 * Public identity for a SelnoTor device.
 *
 * @param id immutable device identifier
 */
public record DeviceIdentity(UUID id) {
  /**
   * Creates a validated device identity.
   *
   * @param id device identifier
   */
  public DeviceIdentity {
    if (id == null) {
      throw new IllegalArgumentException("device id must not be null");
    }
  }

  /**
   * Creates a random device identity.
   *
   * @return generated identity
   */
  public static DeviceIdentity create() {
    return new DeviceIdentity(UUID.randomUUID());
  }

  /**
   * Parses an external device identifier.
   *
   * @param value UUID text
   * @return parsed identity
   */
  public static DeviceIdentity parse(String value) {
    // Blank text is reported separately from malformed text so callers get a clearer message.
    if (value == null || value.isBlank()) {
      throw new IllegalArgumentException("device id must not be blank");
    }
    try {
      // Surrounding whitespace is trimmed before parsing, so padded identifiers are still
      // accepted.
      return new DeviceIdentity(UUID.fromString(value.trim()));
    } catch (IllegalArgumentException exception) {
      // The parse failure is rethrown with a fixed message and the original kept as the cause.
      throw new IllegalArgumentException("invalid device id", exception);
    }
  }

  /**
   * Prints only the UUID text, so the output can be passed back to parse.
   */
  @Override
  public String toString() {
    return id.toString();
  }
}
