package com.selnotor.common.input;

import java.util.Locale;

/**
 * Detects a conservative keyboard layout family from the current JVM locale.
 */
public final class KeyboardLayoutDetector {
  private KeyboardLayoutDetector() {
  }

  /**
   * Detects the current keyboard layout.
   *
   * @return detected layout family
   */
  public static KeyboardLayout detect() {
    // The language comes from the JVM default locale, not from the keyboard hardware.
    String language = Locale.getDefault().getLanguage();
    return switch (language.toLowerCase(Locale.ROOT)) {
      // Any language that is not listed becomes UNKNOWN rather than a guessed layout.
      case "en", "ko", "ja" -> KeyboardLayout.US;
      case "de", "fr", "es", "it", "nl", "pt", "pl", "sv", "da", "no", "fi" ->
          KeyboardLayout.ISO;
      default -> KeyboardLayout.UNKNOWN;
    };
  }
}
