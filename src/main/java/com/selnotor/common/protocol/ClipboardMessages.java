/*
 * Encodes and decodes CLIPBOARD_TEXT_UPDATE envelopes carrying UTF-8 text up to MAX_TEXT_BYTES,
 * and reuses PING and PONG envelopes tagged with the fixed SYNC_PERMISSION_ID as a permission
 * handshake. A request is an empty PING with that id. The answer is a PONG with the same id whose
 * US-ASCII payload names the decision, which syncPermission maps to TRUE, FALSE or null.
 */
package com.selnotor.common.protocol;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Utility for UTF-8 text clipboard update messages. */
public final class ClipboardMessages {
  public static final int MAX_TEXT_BYTES = 1024 * 1024;
  /**
   * A fixed request id separates permission PING/PONG envelopes from ordinary keepalives, so both
   * sides must use this same value.
   */
  private static final UUID SYNC_PERMISSION_ID =
      new UUID(4780100711311758169L, 5639455956763036977L);

  private ClipboardMessages() {
    // Utility class.
  }

  public static MessageEnvelope textUpdate(
      int version, UUID requestId, String text) {
    if (text == null) {
      throw new IllegalArgumentException("clipboard text must not be null");
    }
    byte[] payload = text.getBytes(StandardCharsets.UTF_8);
    // The limit applies to the UTF-8 length: 524288 two-byte characters make exactly 1048576 bytes
    // and still pass, and one more character fails.
    if (payload.length > MAX_TEXT_BYTES) {
      throw new IllegalArgumentException("clipboard text exceeds maximum size");
    }
    return new MessageEnvelope(
        version, MessageType.CLIPBOARD_TEXT_UPDATE, requestId, payload);
  }

  public static String text(MessageEnvelope envelope) {
    if (envelope == null || envelope.type() != MessageType.CLIPBOARD_TEXT_UPDATE) {
      throw new IllegalArgumentException("message is not a clipboard text update");
    }
    byte[] payload = envelope.payload();
    // Repeated on read because an incoming envelope may not have been built by textUpdate.
    if (payload.length > MAX_TEXT_BYTES) {
      throw new IllegalArgumentException("clipboard text exceeds maximum size");
    }
    try {
      CharBuffer decoded =
          StandardCharsets.UTF_8
              .newDecoder()
              .onMalformedInput(CodingErrorAction.REPORT)
              .onUnmappableCharacter(CodingErrorAction.REPORT)
              .decode(ByteBuffer.wrap(payload));
      return decoded.toString();
    } catch (CharacterCodingException exception) {
      throw new IllegalArgumentException("clipboard payload is not valid UTF-8", exception);
    }
  }

  public static MessageEnvelope syncPermissionRequest(int version) {
    return new MessageEnvelope(
        version, MessageType.PING, SYNC_PERMISSION_ID, new byte[0]);
  }

  public static boolean isSyncPermissionRequest(MessageEnvelope envelope) {
    // All four conditions must hold, so a PING with another id, or one with any payload, is not
    // taken as a permission request.
    return envelope != null
        && envelope.type() == MessageType.PING
        && SYNC_PERMISSION_ID.equals(envelope.requestId())
        && envelope.payload().length == 0;
  }

  public static MessageEnvelope syncPermissionResponse(
      int version, boolean allowed) {
    byte[] value =
        (allowed ? "clipboard-sync:allowed" : "clipboard-sync:denied")
            .getBytes(StandardCharsets.US_ASCII);
    // The response reuses SYNC_PERMISSION_ID as its request id, which is what syncPermission
    // matches on.
    return new MessageEnvelope(version, MessageType.PONG, SYNC_PERMISSION_ID, value);
  }

  /**
   * Returns a boxed Boolean so that null can mean no decision: the type is wrong, the id differs,
   * or the payload is empty.
   */
  public static Boolean syncPermission(MessageEnvelope envelope) {
    if (envelope == null
        || envelope.type() != MessageType.PONG
        || !SYNC_PERMISSION_ID.equals(envelope.requestId())) {
      return null;
    }
    String value =
        new String(envelope.payload(), StandardCharsets.US_ASCII);
    if ("clipboard-sync:allowed".equals(value)) {
      return Boolean.TRUE;
    }
    if ("clipboard-sync:denied".equals(value)) {
      return Boolean.FALSE;
    }
    // An empty response carries no permission decision.
    if (envelope.payload().length == 0) {
      return null;
    }
    // Any other non-empty payload is a malformed permission response and fails loudly instead of
    // being read as denied.
    throw new IllegalArgumentException("invalid clipboard permission response");
  }
}
