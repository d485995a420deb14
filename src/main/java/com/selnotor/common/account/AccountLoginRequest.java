/*
 * Packs an email and password into a binary login payload and unpacks it, enforcing size limits
 * and zeroing intermediate password bytes. encode writes a four-byte magic header, two big-endian
 * unsigned 16-bit lengths, then the UTF-8 email and password. decode checks the header, the
 * lengths and the total size before it decodes strictly as UTF-8. Results come back as
 * Credentials, which owns its own password array and wipes it on close.
 */
package com.selnotor.common.account;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class AccountLoginRequest {
  /**
   * Four-byte header that decode compares byte by byte; a payload without it is rejected.
   */
  private static final byte[] MAGIC =
      new byte[] {'B', 'V', 'L', 1};
  /**
   * Both limits count bytes, not characters, and both fit the unsigned 16-bit length fields.
   */
  private static final int MAX_EMAIL_BYTES = 320;
  private static final int MAX_PASSWORD_BYTES = 4096;

  /**
   * Keeps a private password array. password() returns a fresh copy on each call, so callers must
   * wipe their own copies, and close() wipes only the held array.
   */
  public record Credentials(String email, char[] password)
      implements AutoCloseable {
    public Credentials {
      // Cloning lets the caller wipe the array it passed in without affecting this record.
      password = password.clone();
    }

    @Override
    public char[] password() {
      return password.clone();
    }

    @Override
    public void close() {
      Arrays.fill(password, '\0');
    }
  }

  private AccountLoginRequest() {}

  // Layout: MAGIC, email length (u16), password length (u16), email bytes, password bytes (UTF-8)
  public static byte[] encode(String email, char[] password) {
    if (email == null || password == null) {
      throw new IllegalArgumentException("email and password are required");
    }
    byte[] emailBytes = email.getBytes(StandardCharsets.UTF_8);
    ByteBuffer encodedPassword = StandardCharsets.UTF_8
        .encode(CharBuffer.wrap(password));
    // Length comes from the encoded bytes, because non-ASCII characters take several bytes; for
    // example, 'é' counts as 2.
    int passwordLength = encodedPassword.remaining();
    byte[] passwordBytes = new byte[passwordLength];
    encodedPassword.get(passwordBytes);
    try {
      // Limits are checked after encoding so they apply to byte counts, and an empty email or
      // password is refused.
      if (emailBytes.length == 0 || emailBytes.length > MAX_EMAIL_BYTES ||
          passwordLength == 0 || passwordLength > MAX_PASSWORD_BYTES) {
        throw new IllegalArgumentException(
            "login credentials exceed protocol limits");
      }
      // For example, a 10-byte email and a 12-byte password give 4 + 4 + 10 + 12 = 30 bytes.
      ByteBuffer payload = ByteBuffer.allocate(MAGIC.length + 4 +
          emailBytes.length + passwordLength);
      payload.put(MAGIC)
          .putShort((short) emailBytes.length)
          .putShort((short) passwordLength)
          .put(emailBytes)
          .put(passwordBytes, 0, passwordLength);
      // The buffer was sized to fit exactly, so its backing array is the complete payload.
      return payload.array();
    } finally {
      // Wipes the copied password bytes whether or not the limit check threw.
      Arrays.fill(passwordBytes, (byte) 0);
    }
  }

  public static Credentials decode(byte[] payload) {
    // The minimum is the four-byte header plus the two length fields.
    if (payload == null || payload.length < MAGIC.length + 4) {
      throw new IllegalArgumentException("invalid login payload");
    }
    ByteBuffer input = ByteBuffer.wrap(payload);
    for (byte expected : MAGIC) {
      if (input.get() != expected) {
        throw new IllegalArgumentException("invalid login payload");
      }
    }
    // Lengths are read as 0 to 65535, so a set high bit cannot make them negative.
    int emailLength = Short.toUnsignedInt(input.getShort());
    int passwordLength = Short.toUnsignedInt(input.getShort());
    // The remaining bytes must equal the two lengths exactly, so trailing or missing bytes are
    // rejected.
    if (emailLength == 0 || emailLength > MAX_EMAIL_BYTES ||
        passwordLength == 0 || passwordLength > MAX_PASSWORD_BYTES ||
        input.remaining() != emailLength + passwordLength) {
      throw new IllegalArgumentException("invalid login payload lengths");
    }
    byte[] emailBytes = new byte[emailLength];
    byte[] passwordBytes = new byte[passwordLength];
    input.get(emailBytes).get(passwordBytes);
    try {
      // newDecoder() reports malformed input instead of substituting characters, so invalid UTF-8
      // ends in CharacterCodingException.
      String email = StandardCharsets.UTF_8.newDecoder()
          .decode(ByteBuffer.wrap(emailBytes))
          .toString();
      CharBuffer decodedPassword = StandardCharsets.UTF_8.newDecoder()
          .decode(ByteBuffer.wrap(passwordBytes));
      char[] password = new char[decodedPassword.remaining()];
      decodedPassword.get(password);
      try {
        return new Credentials(email, password);
      } finally {
        // The Credentials constructor has already cloned this array, so wiping it leaves the
        // returned password intact.
        Arrays.fill(password, '\0');
      }
    } catch (CharacterCodingException invalidUtf8) {
      throw new IllegalArgumentException("login credentials must be UTF-8",
          invalidUtf8);
    } finally {
      // Clears the raw byte copies on every exit path, including the UTF-8 failure.
      Arrays.fill(emailBytes, (byte) 0);
      Arrays.fill(passwordBytes, (byte) 0);
    }
  }
}
