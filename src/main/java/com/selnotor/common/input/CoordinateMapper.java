package com.selnotor.common.input;

/**
 * Maps viewer target coordinates back into agent screen coordinates.
 *
 * @param viewerWidth viewer framebuffer width in pixels
 * @param viewerHeight viewer framebuffer height in pixels
 * @param agentWidth target screen width in pixels
 * @param agentHeight target screen height in pixels
 * @param agentScaleX current agent X-axis scale factor
 * @param agentScaleY current agent Y-axis scale factor
 */
public record CoordinateMapper(
    int viewerWidth,
    int viewerHeight,
    int agentWidth,
    int agentHeight,
    double agentScaleX,
    double agentScaleY
) {
  /**
   * Creates a validated mapper.
   *
   * @param viewerWidth viewer framebuffer width
   * @param viewerHeight viewer framebuffer height
   * @param agentWidth target screen width
   * @param agentHeight target screen height
   * @param agentScaleX agent X-axis scale
   * @param agentScaleY agent Y-axis scale
   */
  public CoordinateMapper {
    // All six values must be positive, so the divisions in map never divide by zero.
    if (viewerWidth <= 0
        || viewerHeight <= 0
        || agentWidth <= 0
        || agentHeight <= 0
        || agentScaleX <= 0
        || agentScaleY <= 0) {
      throw new IllegalArgumentException("screen dimensions and scale must be positive");
    }
  }

  /**
   * Maps one mouse event into agent coordinates.
   *
   * @param event viewer event coordinates in viewer pixels
   * @return agent event coordinates clamped to the target screen
   */
  public MouseInputEvent map(MouseInputEvent event) {
    // The product is computed in double and clamped before it is narrowed to int, so a coordinate
    // far past the viewer's edge still clamps to the last column. Example: x 960 on a 1920 viewer
    // and a 2560 agent gives 1280. The result is clamped to 0..agentWidth-1. The scale factors are
    // not used.
    int x = clamp(Math.round(((double) event.x() * agentWidth) / viewerWidth), agentWidth - 1);
    int y =
        clamp(Math.round(((double) event.y() * agentHeight) / viewerHeight), agentHeight - 1);
    return new MouseInputEvent(x, y, event.button(), event.pressed());
  }

  /**
   * Maps one mouse move event into agent coordinates.
   *
   * @param event viewer event coordinates in viewer pixels
   * @return agent event coordinates clamped to the target screen
   */
  public MouseMoveEvent map(MouseMoveEvent event) {
    // Same mapping as for button events; a move at the viewer's right edge lands on the agent's
    // last column.
    int x = clamp(Math.round(((double) event.x() * agentWidth) / viewerWidth), agentWidth - 1);
    int y =
        clamp(Math.round(((double) event.y() * agentHeight) / viewerHeight), agentHeight - 1);
    return new MouseMoveEvent(x, y);
  }

  /**
   * Clamps to 0..max inclusive; callers pass size minus one, so the result is always a valid pixel
   * index.
   */
  private static int clamp(long value, int max) {
    return (int) Math.max(0, Math.min(max, value));
  }
}
