/*
 * Turns a textual key name into a KeyboardInputEvent carrying a Java AWT virtual key code. map
 * canonicalizes the name and resolves named keys through a fixed table. It then falls back to
 * single letters or digits and to function keys F1 through F12, and rejects any other name with
 * IllegalArgumentException.
 */
package com.selnotor.common.input;

import java.awt.event.KeyEvent;
import java.util.Locale;

/**
 * Maps stable external key names to Java AWT key codes used for remote input injection.
 */
public final class KeyboardKeyMapper {
  private KeyboardKeyMapper() {
  }

  /**
   * Maps an external key name to a keyboard input event.
   *
   * @param keyName external key name such as "CTRL", "ALT", "F1", or "A"
   * @param pressed key transition
   * @return mapped keyboard event
   */
  public static KeyboardInputEvent map(String keyName, boolean pressed) {
    if (keyName == null || keyName.isBlank()) {
      throw new IllegalArgumentException("keyName must not be blank");
    }

    // Uppercasing with Locale.ROOT and dropping spaces, underscores and hyphens lets variant
    // spellings meet one case label, so "page_up" and "Page Up" both become PAGEUP. A name made
    // only of these characters, such as "-", becomes empty and is rejected, so punctuation keys
    // are passed by name, like MINUS.
    String normalized =
        keyName.trim().toUpperCase(Locale.ROOT).replace(" ", "").replace("_", "").replace("-", "");
    int keyCode =
        switch (normalized) {
          // Several labels share one code, so RETURN and ENTER, or WIN and COMMAND, give the same
          // key.
          case "ENTER", "RETURN" -> KeyEvent.VK_ENTER;
          case "ESC", "ESCAPE" -> KeyEvent.VK_ESCAPE;
          case "TAB" -> KeyEvent.VK_TAB;
          case "BACKSPACE" -> KeyEvent.VK_BACK_SPACE;
          case "DELETE" -> KeyEvent.VK_DELETE;
          case "INSERT" -> KeyEvent.VK_INSERT;
          case "HOME" -> KeyEvent.VK_HOME;
          case "END" -> KeyEvent.VK_END;
          case "PAGEUP" -> KeyEvent.VK_PAGE_UP;
          case "PAGEDOWN" -> KeyEvent.VK_PAGE_DOWN;
          case "SPACE" -> KeyEvent.VK_SPACE;
          case "UP" -> KeyEvent.VK_UP;
          case "DOWN" -> KeyEvent.VK_DOWN;
          case "LEFT" -> KeyEvent.VK_LEFT;
          case "RIGHT" -> KeyEvent.VK_RIGHT;
          case "CTRL", "CONTROL" -> KeyEvent.VK_CONTROL;
          case "ALT" -> KeyEvent.VK_ALT;
          case "SHIFT" -> KeyEvent.VK_SHIFT;
          case "META", "WIN", "COMMAND" -> KeyEvent.VK_META;
          case "CAPSLOCK" -> KeyEvent.VK_CAPS_LOCK;
          case "NUMLOCK" -> KeyEvent.VK_NUM_LOCK;
          case "SCROLLLOCK" -> KeyEvent.VK_SCROLL_LOCK;
          case "PRINTSCREEN" -> KeyEvent.VK_PRINTSCREEN;
          case "PAUSE" -> KeyEvent.VK_PAUSE;
          case "MINUS" -> KeyEvent.VK_MINUS;
          case "EQUALS" -> KeyEvent.VK_EQUALS;
          case "OPENBRACKET" -> KeyEvent.VK_OPEN_BRACKET;
          case "CLOSEBRACKET" -> KeyEvent.VK_CLOSE_BRACKET;
          case "BACKSLASH" -> KeyEvent.VK_BACK_SLASH;
          case "SEMICOLON" -> KeyEvent.VK_SEMICOLON;
          case "QUOTE" -> KeyEvent.VK_QUOTE;
          case "COMMA" -> KeyEvent.VK_COMMA;
          case "PERIOD" -> KeyEvent.VK_PERIOD;
          case "SLASH" -> KeyEvent.VK_SLASH;
          case "BACKQUOTE" -> KeyEvent.VK_BACK_QUOTE;
          case "ALTGRAPH" -> KeyEvent.VK_ALT_GRAPH;
          case "CONTEXTMENU" -> KeyEvent.VK_CONTEXT_MENU;
          case "NUMPAD0" -> KeyEvent.VK_NUMPAD0;
          case "NUMPAD1" -> KeyEvent.VK_NUMPAD1;
          case "NUMPAD2" -> KeyEvent.VK_NUMPAD2;
          case "NUMPAD3" -> KeyEvent.VK_NUMPAD3;
          case "NUMPAD4" -> KeyEvent.VK_NUMPAD4;
          case "NUMPAD5" -> KeyEvent.VK_NUMPAD5;
          case "NUMPAD6" -> KeyEvent.VK_NUMPAD6;
          case "NUMPAD7" -> KeyEvent.VK_NUMPAD7;
          case "NUMPAD8" -> KeyEvent.VK_NUMPAD8;
          case "NUMPAD9" -> KeyEvent.VK_NUMPAD9;
          case "ADD" -> KeyEvent.VK_ADD;
          case "SUBTRACT" -> KeyEvent.VK_SUBTRACT;
          case "MULTIPLY" -> KeyEvent.VK_MULTIPLY;
          case "DIVIDE" -> KeyEvent.VK_DIVIDE;
          case "DECIMAL" -> KeyEvent.VK_DECIMAL;
          case "SEPARATOR" -> KeyEvent.VK_SEPARATOR;
          // Only names missing from the table reach here, and this fallback takes just one
          // character or F1 to F12, so other multi-character names such as NUMPAD0 must be listed
          // above.
          default -> keyCodeForAlphaNumericOrFunction(normalized);
        };
    return new KeyboardInputEvent(keyCode, pressed);
  }

  private static int keyCodeForAlphaNumericOrFunction(String key) {
    // Input was already uppercased, so "a" arrives as "A" and yields the code for A;
    // Character.isLetterOrDigit also admits non-ASCII letters, which get extended key codes.
    if (key.length() == 1 && Character.isLetterOrDigit(key.charAt(0))) {
      return KeyEvent.getExtendedKeyCodeForChar(key.charAt(0));
    }

    // F0 and F13 fail this pattern and end in the exception below.
    if (key.matches("F([1-9]|1[0-2])")) {
      return functionKeyCode(key);
    }

    throw new IllegalArgumentException("unsupported key name: " + key);
  }

  private static int functionKeyCode(String key) {
    int number = Integer.parseInt(key.substring(1));
    // AWT numbers VK_F1 through VK_F12 consecutively, so F5 gives VK_F1 + 5 - 1, which is VK_F5.
    return KeyEvent.VK_F1 + number - 1;
  }
}
