/*
 * Tests the input layer: the binary codec for the four kinds of input event, the scaling of viewer
 * coordinates to the agent screen, and the mapping of key names and keyboard layouts to AWT key
 * codes. Codec cases feed frames one byte too long, one byte too short or with a changed first
 * byte. Mapping cases include a point on the far edge and one large enough to overflow an int
 * product.
 */
package com.selnotor.common.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.junit.jupiter.api.Test;

class InputTest {
  @Test
  void codecRoundTripsEveryEventAndRejectsBadPayloads() {
    // One instance of each event type goes through encode and decode and must come back equal.
    for (InputEvent event : List.of(new MouseInputEvent(1, 2, MouseButton.RIGHT, true),
        new MouseMoveEvent(3, 4), new KeyboardInputEvent(KeyEvent.VK_A, false),
        new ScrollInputEvent(-3))) {
      assertEquals(event, InputEventCodec.decode(InputEventCodec.encode(event)));
    }
    byte[] move = InputEventCodec.encode(new MouseMoveEvent(3, 4));
    // Pins the byte at index 4 of a move frame to 4, so a change to the frame layout shows up
    // here.
    assertEquals(4, move[4]);
    assertThrows(IllegalArgumentException.class,
        () -> InputEventCodec.decode(Arrays.copyOf(move, move.length + 1)));
    assertThrows(IllegalArgumentException.class,
        () -> InputEventCodec.decode(Arrays.copyOf(move, move.length - 1)));
    // Zeroing the first byte makes the frame undecodable.
    move[0] = 0;
    assertThrows(IllegalArgumentException.class, () -> InputEventCodec.decode(move));
    assertThrows(IllegalArgumentException.class, () -> new MouseMoveEvent(-1, 0));
  }

  @Test
  void mapperScalesAndClampsButtonAndMoveEvents() {
    // Viewer 1920x1080 maps to agent 2560x1440, with both scale factors 1.0.
    CoordinateMapper mapper = new CoordinateMapper(1920, 1080, 2560, 1440, 1.0, 1.0);
    // 960 times 2560 over 1920 gives 1280, and 540 times 1440 over 1080 gives 720.
    assertEquals(new MouseInputEvent(1280, 720, MouseButton.LEFT, true),
        mapper.map(new MouseInputEvent(960, 540, MouseButton.LEFT, true)));
    // The far edge 1920 scales to 2560, one past the last agent pixel, so it clamps to 2559;
    // likewise 1080 gives 1440 and clamps to 1439.
    assertEquals(new MouseMoveEvent(2559, 1439), mapper.map(new MouseMoveEvent(1920, 1080)));
    // x times the agent width is past the int range; the result must still clamp to the edge.
    assertEquals(new MouseMoveEvent(2559, 0), mapper.map(new MouseMoveEvent(Integer.MAX_VALUE, 0)));
    // A zero dimension is refused.
    assertThrows(IllegalArgumentException.class, () -> new CoordinateMapper(0, 1, 1, 1, 1, 1));
  }

  @Test
  void keyNamesMapToKeyCodes() {
    // Key names are lower-case words joined by hyphens, and the pressed flag carries through.
    assertEquals(new KeyboardInputEvent(KeyEvent.VK_PAGE_DOWN, true), KeyboardKeyMapper.map("page-down", true));
    assertEquals(KeyEvent.VK_F12, KeyboardKeyMapper.map("f12", false).keyCode());
    assertEquals(KeyEvent.VK_Q, KeyboardKeyMapper.map("q", false).keyCode());
    // F13 has no mapping, and a blank name is refused.
    assertThrows(IllegalArgumentException.class, () -> KeyboardKeyMapper.map("F13", true));
    assertThrows(IllegalArgumentException.class, () -> KeyboardKeyMapper.map(" ", true));
    // Super maps to the meta key under the ISO layout.
    assertEquals(KeyEvent.VK_META, KeyboardLayoutNormalizer.map("Super", true, KeyboardLayout.ISO).keyCode());
    assertThrows(IllegalArgumentException.class, () -> KeyboardLayoutNormalizer.map("A", true, null));
    // The default locale is JVM-wide, so it is restored in finally for the other tests.
    Locale original = Locale.getDefault();
    try {
      Locale.setDefault(Locale.GERMANY);
      // A German locale is detected as ISO, while zh-CN yields UNKNOWN.
      assertEquals(KeyboardLayout.ISO, KeyboardLayoutDetector.detect());
      Locale.setDefault(Locale.forLanguageTag("zh-CN"));
      assertEquals(KeyboardLayout.UNKNOWN, KeyboardLayoutDetector.detect());
    } finally {
      Locale.setDefault(original);
    }
  }
}
