package com.selnotor.common.input;

/**
 * Keyboard input event expressed with platform key-code semantics.
 *
 * @param keyCode Java AWT-compatible portable key code
 * @param pressed {@code true} for key down, {@code false} for key up
 */
public record KeyboardInputEvent(int keyCode, boolean pressed) implements InputEvent {
  /**
   * Creates a validated keyboard event.
   *
   * @param keyCode portable key code
   * @param pressed key transition
   */
  public KeyboardInputEvent {
    // Negative codes are rejected; zero is allowed.
    if (keyCode < 0) {
      throw new IllegalArgumentException("keyCode must not be negative");
    }
  }
}
