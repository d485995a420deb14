/*
 * Serializes each viewer input event into a compact big-endian byte payload and parses it back.
 * Every payload is the MAGIC header, one type tag byte, then the event's fields in a fixed order.
 * decode reads them in that same order and rejects leftovers, so encode and decode must change
 * together.
 */
package com.selnotor.common.input;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Binary wire codec for viewer input events.
 */
public final class InputEventCodec {
  /**
   * Written first by encode and checked first by decode, before the tag is read.
   */
  private static final int MAGIC = 0x42564931;

  private InputEventCodec() {
  }

  /**
   * Encodes one input event as an opaque payload.
   *
   * @param event input event to encode
   * @return encoded payload bytes
   */
  public static byte[] encode(InputEvent event) {
    try {
      // A capacity of 32 covers the largest payload, a mouse event at 15 bytes: 4 magic, 1 tag, 4
      // x, 4 y, 1 button, 1 pressed.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(32);
      DataOutputStream output = new DataOutputStream(bytes);
      output.writeInt(MAGIC);
      if (event instanceof MouseInputEvent mouse) {
        output.writeByte(1);
        output.writeInt(mouse.x());
        output.writeInt(mouse.y());
        // The button travels as its enum ordinal, so reordering MouseButton constants changes what
        // payloads mean.
        output.writeByte(mouse.button().ordinal());
        output.writeBoolean(mouse.pressed());
      } else if (event instanceof MouseMoveEvent move) {
        // Tag values must match the switch in decode, not the order of these branches.
        output.writeByte(4);
        output.writeInt(move.x());
        output.writeInt(move.y());
      } else if (event instanceof KeyboardInputEvent keyboard) {
        output.writeByte(2);
        output.writeInt(keyboard.keyCode());
        output.writeBoolean(keyboard.pressed());
      } else if (event instanceof ScrollInputEvent scroll) {
        output.writeByte(3);
        output.writeInt(scroll.amount());
      } else {
        throw new IllegalArgumentException("unsupported input event");
      }
      output.flush();
      return bytes.toByteArray();
    } catch (IOException exception) {
      throw new IllegalStateException("unable to encode input event", exception);
    }
  }

  /**
   * Decodes one opaque input payload.
   *
   * @param encoded encoded payload bytes
   * @return decoded input event
   */
  public static InputEvent decode(byte[] encoded) {
    if (encoded == null || encoded.length == 0) {
      throw new IllegalArgumentException("encoded input event must not be empty");
    }
    try {
      DataInputStream input =
          new DataInputStream(new ByteArrayInputStream(encoded));
      if (input.readInt() != MAGIC) {
        throw new IllegalArgumentException("invalid input event magic");
      }
      // Truncated input raises EOFException, a button byte past the enum raises
      // ArrayIndexOutOfBoundsException, and bad field values throw from the record constructors.
      InputEvent event =
          switch (input.readByte()) {
            case 1 -> new MouseInputEvent(
                input.readInt(), input.readInt(), MouseButton.values()[input.readUnsignedByte()],
                input.readBoolean());
            case 2 -> new KeyboardInputEvent(input.readInt(), input.readBoolean());
            case 3 -> new ScrollInputEvent(input.readInt());
            case 4 -> new MouseMoveEvent(input.readInt(), input.readInt());
            default -> throw new IllegalArgumentException("unknown input event type");
          };
      // For a byte array stream this is the count of unread bytes, so a 10-byte scroll payload
      // fails here.
      if (input.available() != 0) {
        throw new IllegalArgumentException("trailing bytes after input event");
      }
      return event;
    } catch (IOException | RuntimeException exception) {
      throw new IllegalArgumentException("invalid encoded input event", exception);
    }
  }
}
