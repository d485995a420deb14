package com.selnotor.common.protocol;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Wire form of one envelope: frame length (int), version (int), type ordinal (short), request id
 * (two longs), then the payload. All big-endian.
 */
public final class MessageCodec {
  /** The largest payload the protocol defines is a 1 MiB clipboard text. */
  public static final int MAX_PAYLOAD_BYTES = ClipboardMessages.MAX_TEXT_BYTES;
  private static final int HEADER_BYTES = Integer.BYTES + Short.BYTES + 2 * Long.BYTES;

  private MessageCodec() {}

  public static byte[] utf8(String value) {
    return value.getBytes(StandardCharsets.UTF_8);
  }

  public static String utf8(byte[] value) {
    return new String(value, StandardCharsets.UTF_8);
  }

  public static byte[] encode(MessageEnvelope envelope) {
    ByteBuffer payload = envelope.openPayloadBuffer();
    if (payload.remaining() > MAX_PAYLOAD_BYTES) {
      throw new IllegalArgumentException("message payload exceeds maximum size");
    }
    ByteBuffer frame = ByteBuffer.allocate(Integer.BYTES + HEADER_BYTES + payload.remaining());
    frame.putInt(HEADER_BYTES + payload.remaining())
        .putInt(envelope.version())
        .putShort((short) envelope.type().ordinal())
        .putLong(envelope.requestId().getMostSignificantBits())
        .putLong(envelope.requestId().getLeastSignificantBits())
        .put(payload);
    return frame.array();
  }

  /**
   * Reads exactly one frame and no byte past it, so the stream can be handed on afterwards. The
   * length is checked before allocating, so a peer cannot make the reader allocate without limit.
   */
  public static MessageEnvelope read(InputStream input) throws IOException {
    DataInputStream data = new DataInputStream(input);
    int length;
    try {
      length = data.readInt();
    } catch (EOFException end) {
      throw new EOFException("connection closed");
    }
    if (length < HEADER_BYTES || length > HEADER_BYTES + MAX_PAYLOAD_BYTES) {
      throw new IOException("invalid message frame length");
    }
    int version = data.readInt();
    int type = data.readUnsignedShort();
    UUID requestId = new UUID(data.readLong(), data.readLong());
    byte[] payload = new byte[length - HEADER_BYTES];
    data.readFully(payload);
    MessageType[] types = MessageType.values();
    if (type >= types.length) {
      throw new IOException("unknown message type");
    }
    return new MessageEnvelope(version, types[type], requestId, payload);
  }
}
