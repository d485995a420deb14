package com.selnotor.common.input;

/**
 * Mouse button supported by the input pipeline.
 */
public enum MouseButton {
  /**
   * The declaration order is the wire ordinal, LEFT 0, MIDDLE 1, RIGHT 2.
   */
  LEFT,
  MIDDLE,
  RIGHT
}
