package com.selnotor.common.input;

/**
 * Pointer movement expressed in target-screen coordinates.
 *
 * @param x target X coordinate in pixels
 * @param y target Y coordinate in pixels
 */
public record MouseMoveEvent(int x, int y) implements InputEvent {
  /**
   * Creates a validated move event.
   *
   * @param x target X coordinate
   * @param y target Y coordinate
   */
  public MouseMoveEvent {
    // Same rule as MouseInputEvent: coordinates are pixel indices, so they are never negative.
    if (x < 0 || y < 0) {
      throw new IllegalArgumentException("invalid mouse move event");
    }
  }
}
