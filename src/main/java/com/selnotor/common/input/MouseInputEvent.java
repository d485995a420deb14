package com.selnotor.common.input;

/**
 * Mouse input event expressed in target-screen coordinates.
 *
 * @param x target X coordinate in pixels
 * @param y target Y coordinate in pixels
 * @param button changed mouse button
 * @param pressed {@code true} for press, {@code false} for release
 */
public record MouseInputEvent(
    int x,
    int y,
    MouseButton button,
    boolean pressed) implements InputEvent {
  /**
   * Creates a validated mouse event.
   *
   * @param x target X coordinate
   * @param y target Y coordinate
   * @param button changed mouse button
   * @param pressed mouse button state after the event
   */
  public MouseInputEvent {
    // Coordinates must be zero or more and a button is required. CoordinateMapper's clamp always
    // produces valid coordinates.
    if (x < 0 || y < 0 || button == null) {
      throw new IllegalArgumentException("invalid mouse input event");
    }
  }
}
