/*
 * Builds and reads CHAT_TEXT envelopes whose payload is the UTF-8 encoding of the text, with the
 * MAX_MESSAGE_BYTES cap applied on both the encode and the decode side. Decoding is strict, so
 * malformed bytes raise IllegalArgumentException rather than turning into replacement characters.
 */
package com.selnotor.common.protocol;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Framed UTF-8 chat text messages. */
public final class ChatMessages {
  /**
   * The cap counts encoded bytes, not characters: 16384 ASCII characters fit exactly, but only
   * 5461 three-byte characters do.
   */
  public static final int MAX_MESSAGE_BYTES = 16 * 1024;

  private ChatMessages() {}

  public static MessageEnvelope text(int version, UUID requestId, String text) {
    if (text == null) {
      throw new IllegalArgumentException("chat text is required");
    }
    byte[] payload = text.getBytes(StandardCharsets.UTF_8);
    validateLength(payload.length);
    return new MessageEnvelope(version, MessageType.CHAT_TEXT, requestId, payload);
  }

  public static String text(MessageEnvelope message) {
    if (message == null || message.type() != MessageType.CHAT_TEXT) {
      throw new IllegalArgumentException("message is not chat text");
    }
    byte[] payload = message.payload();
    // Checked again on read because the envelope need not have been built by the encoding method
    // above.
    validateLength(payload.length);
    try {
      return StandardCharsets.UTF_8
          .newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(payload))
          .toString();
    } catch (java.nio.charset.CharacterCodingException exception) {
      throw new IllegalArgumentException("chat payload is not valid UTF-8", exception);
    }
  }

  private static void validateLength(int length) {
    if (length > MAX_MESSAGE_BYTES) {
      throw new IllegalArgumentException("chat message exceeds 16 KiB");
    }
  }
}
