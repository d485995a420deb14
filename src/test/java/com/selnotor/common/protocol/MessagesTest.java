/*
 * Checks the protocol's message builders and parsers, and the MessageCodec frame format. Each
 * message goes through an encode-and-read round trip first. Control, chat and clipboard helpers
 * are tested for payload content and size limits. The codec is tested for the frames it refuses
 * and for the envelope keeping its own payload copy.
 */
package com.selnotor.common.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class MessagesTest {
  private static final UUID ID = UUID.randomUUID();

  /** Every message here goes through the wire form, as the connections send it. */
  private static MessageEnvelope wire(MessageEnvelope envelope) throws IOException {
    return MessageCodec.read(new ByteArrayInputStream(MessageCodec.encode(envelope)));
  }

  @Test
  void controlMessagesRoundTrip() throws IOException {
    // The hello payload carries the device name as text, and the request id survives the round
    // trip.
    MessageEnvelope hello = wire(ControlMessages.hello(1, ID, "device-1"));
    assertEquals(MessageType.HELLO, hello.type());
    assertEquals(ID, hello.requestId());
    assertEquals("device-1", ControlMessages.textPayload(hello));
    assertEquals("code", ControlMessages.textPayload(wire(ControlMessages.authRequest(1, ID, "code"))));

    // An accepted response drops its message text, so "ignored" never reaches the parsed result.
    assertEquals(new ControlMessages.AuthenticationResponse(true, null, null),
        ControlMessages.parseAuthResponse(wire(ControlMessages.authResponse(1, ID, true, "ignored"))));
    // In the five-argument form, the last argument lands in the second field of the parsed
    // response.
    assertEquals(new ControlMessages.AuthenticationResponse(true, "next", null),
        ControlMessages.parseAuthResponse(wire(ControlMessages.authResponse(1, ID, true, null, "next"))));
    // A rejection without a reason parses with "unknown" as its reason.
    assertEquals(new ControlMessages.AuthenticationResponse(false, null, "unknown"),
        ControlMessages.parseAuthResponse(wire(ControlMessages.authResponse(1, ID, false, null))));
    // A rejection is refused when it is also given the fifth argument, the one an accepted
    // response stores in its second field.
    assertThrows(IllegalArgumentException.class, () -> ControlMessages.authResponse(1, ID, false, "no", "t"));
    // A payload split into three fields at the pipes is not a valid response, and parsing throws.
    assertThrows(IllegalArgumentException.class, () -> ControlMessages.parseAuthResponse(
        new MessageEnvelope(1, MessageType.AUTH_RESPONSE, ID, MessageCodec.utf8("accepted|a|b"))));

    assertEquals(MessageType.PONG, wire(ControlMessages.pong(1, ID)).type());
    // A ping carries an empty payload.
    assertEquals(0, wire(ControlMessages.ping(1, ID)).payload().length);
    // A disconnect with a null reason still parses, as empty text.
    assertEquals("", ControlMessages.textPayload(wire(ControlMessages.disconnect(1, ID, null))));
    assertEquals("bad", ControlMessages.textPayload(wire(ControlMessages.error(1, ID, "bad"))));
  }

  @Test
  void chatAndClipboardMessagesRoundTripWithinTheirLimits() throws IOException {
    assertEquals("héllo", ChatMessages.text(wire(ChatMessages.text(1, ID, "héllo"))));
    // 16 * 1024 + 1 ASCII characters, one past 16 KiB, are refused by the builder.
    assertThrows(IllegalArgumentException.class, () -> ChatMessages.text(1, ID, "x".repeat(16 * 1024 + 1)));
    // A lone 0xC3 byte opens a two-byte UTF-8 sequence that never ends, so decoding rejects it.
    assertThrows(IllegalArgumentException.class, () -> ChatMessages.text(
        new MessageEnvelope(1, MessageType.CHAT_TEXT, ID, new byte[] {(byte) 0xC3})));

    // "é" takes two bytes in UTF-8, so this string is at most MAX_TEXT_BYTES long in bytes, and
    // one more ASCII byte pushes it over.
    String clip = "é".repeat(ClipboardMessages.MAX_TEXT_BYTES / 2);
    assertEquals(clip, ClipboardMessages.text(wire(ClipboardMessages.textUpdate(1, ID, clip))));
    assertThrows(IllegalArgumentException.class, () -> ClipboardMessages.textUpdate(1, ID, clip + "x"));

    // The sync permission request needs no request id, and a ping is not taken for one.
    MessageEnvelope request = wire(ClipboardMessages.syncPermissionRequest(1));
    assertTrue(ClipboardMessages.isSyncPermissionRequest(request));
    assertFalse(ClipboardMessages.isSyncPermissionRequest(ControlMessages.ping(1, ID)));
    // syncPermission gives TRUE or FALSE for a response and null for any other message, here a
    // pong.
    assertEquals(Boolean.TRUE, ClipboardMessages.syncPermission(wire(ClipboardMessages.syncPermissionResponse(1, true))));
    assertEquals(Boolean.FALSE, ClipboardMessages.syncPermission(ClipboardMessages.syncPermissionResponse(1, false)));
    assertNull(ClipboardMessages.syncPermission(ControlMessages.pong(1, ID)));
  }

  @Test
  void codecRefusesOversizedAndUnknownFrames() {
    byte[] frame = MessageCodec.encode(ControlMessages.ping(1, ID));
    // The int at offset 0 is rewritten so the declared frame size exceeds the payload limit by
    // one, and reading refuses the frame.
    ByteBuffer.wrap(frame).putInt(0, 22 + MessageCodec.MAX_PAYLOAD_BYTES + 1);
    assertThrows(IOException.class, () -> MessageCodec.read(new ByteArrayInputStream(frame)));
    byte[] unknown = MessageCodec.encode(ControlMessages.ping(1, ID));
    // The short at offset 8 becomes one past the last MessageType ordinal, a type code with no
    // constant.
    ByteBuffer.wrap(unknown).putShort(8, (short) MessageType.values().length);
    assertThrows(IOException.class, () -> MessageCodec.read(new ByteArrayInputStream(unknown)));
    byte[] truncated = MessageCodec.encode(ControlMessages.error(1, ID, "cut"));
    // Dropping the last byte makes the stream end inside the frame.
    assertThrows(IOException.class, () -> MessageCodec.read(new ByteArrayInputStream(truncated, 0, truncated.length - 1)));
    // An oversized payload fails at encoding with IllegalArgumentException, while damaged input at
    // reading gives IOException.
    assertThrows(IllegalArgumentException.class, () -> MessageCodec.encode(
        new MessageEnvelope(1, MessageType.ERROR, ID, new byte[MessageCodec.MAX_PAYLOAD_BYTES + 1])));
    byte[] payload = {1, 2};
    MessageEnvelope envelope = new MessageEnvelope(1, MessageType.ERROR, ID, payload);
    // Changing the caller's array after construction leaves the envelope's payload unchanged, so
    // the envelope holds its own copy.
    payload[0] = 9;
    assertArrayEquals(new byte[] {1, 2}, envelope.payload());
    // The payload buffer is read-only, so callers cannot alter the envelope through it.
    assertTrue(envelope.openPayloadBuffer().isReadOnly());
  }
}
