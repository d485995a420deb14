package com.selnotor.common.input;

import java.util.Locale;

/**
 * Normalizes platform-specific key names before converting them to portable key codes.
 */
public final class KeyboardLayoutNormalizer {
  private KeyboardLayoutNormalizer() {
  }

  /**
   * Maps one key name under a known layout family.
   *
   * @param keyName source key name
   * @param pressed key transition
   * @param layout keyboard layout family
   * @return normalized keyboard event
   */
  public static KeyboardInputEvent map(
      String keyName,
      boolean pressed,
      KeyboardLayout layout) {
    // A null layout is rejected even though the mapping below does not use it.
    if (layout == null) {
      throw new IllegalArgumentException("keyboard layout must not be null");
    }

    // A null name becomes empty, so KeyboardKeyMapper rejects it as blank.
    String normalized =
        keyName == null ? "" : keyName.trim().toUpperCase(Locale.ROOT);
    normalized = switch (normalized) {
      // Platform aliases are mapped to names KeyboardKeyMapper accepts; WINDOWS and SUPER
      // otherwise fail there.
      case "CMD", "COMMAND", "WINDOWS", "SUPER" -> "META";
      case "ESC" -> "ESCAPE";
      case "RETURN" -> "ENTER";
      default -> normalized;
    };

    return KeyboardKeyMapper.map(normalized, pressed);
  }
}
