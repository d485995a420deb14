/*
 * Packs quick-connect register and login requests into a byte array and parses them back with
 * strict checks. The layout is four magic bytes, then an operation byte, an id length byte, a
 * two-byte big-endian secret length and a pin length byte, followed by the ASCII id, secret and
 * PIN. encode and decode apply the same content rules, and decode returns Credentials, which holds
 * its own copies of the secret and PIN and zeroes them on close. Intermediate byte arrays are
 * zeroed in finally blocks even when validation throws.
 */
package com.selnotor.common.account;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Binary encoding for quick-connect registration and login requests. */
public final class QuickConnectAuthRequest {

    /** ASCII credential material kept in mutable buffers so callers can wipe it. */
    public record Credentials(boolean registration, String deviceId, char[] deviceSecret, char[] pin)
            implements AutoCloseable {
        public Credentials {
            // Copies both arrays so later changes by the caller do not reach the record. A null
            // secret becomes empty, and a null pin fails at clone.
            deviceSecret = deviceSecret == null ? new char[0] : deviceSecret.clone();
            pin = pin.clone();
        }

        /**
         * Accessors hand out copies, so close wipes only the internal arrays, and callers must
         * wipe what they received.
         */
        public char[] deviceSecret() { return deviceSecret.clone(); }

        public char[] pin() { return pin.clone(); }

        @Override
        public void close() {
            Arrays.fill(deviceSecret, '\0');
            Arrays.fill(pin, '\0');
        }
    }

    private static final byte[] MAGIC = {'B', 'V', 'Q', 1};
    private static final int REGISTER = 1;
    private static final int LOGIN = 2;

    private QuickConnectAuthRequest() {
    }

    public static byte[] register(String deviceId, char[] deviceSecret, char[] pin) {
        if (deviceSecret == null) {
            throw new IllegalArgumentException("device secret is required");
        }
        return encode(REGISTER, deviceId, deviceSecret, pin);
    }

    public static byte[] login(String deviceId, char[] pin) {
        // Login always carries an empty secret, so its encoded secret length is 0, which decode
        // requires.
        return encode(LOGIN, deviceId, new char[0], pin);
    }

    public static boolean isRequest(byte[] payload) {
        return payload != null && payload.length >= MAGIC.length
                && payload[0] == MAGIC[0] && payload[1] == MAGIC[1]
                && payload[2] == MAGIC[2] && payload[3] == MAGIC[3];
    }

    public static Credentials decode(byte[] payload) {
        // Requires the magic, the five header bytes and at least one body byte. The exact body
        // length is checked below.
        if (!isRequest(payload) || payload.length < MAGIC.length + 6) {
            throw new IllegalArgumentException("invalid quick-connect credentials");
        }
        ByteBuffer input = ByteBuffer.wrap(payload);
        input.position(MAGIC.length);
        int operation = Byte.toUnsignedInt(input.get());
        int idLength = Byte.toUnsignedInt(input.get());
        int secretLength = Short.toUnsignedInt(input.getShort());
        int pinLength = Byte.toUnsignedInt(input.get());
        int expectedSecretLength = operation == REGISTER ? secretLength : 0;
        // Example: a login with a five-digit PIN needs 9+0+5 = 14 remaining bytes, 23 in all. A
        // register with a 32-character secret and a 12-character password needs 4+5+9+32+12 = 62.
        if ((operation != REGISTER && operation != LOGIN) || idLength != 9
                || (pinLength != 5 && (pinLength < 12 || pinLength > 64))
                || (operation == LOGIN && secretLength != 0)
                || (operation == REGISTER && (secretLength < 32 || secretLength > 128))
                || input.remaining() != idLength + expectedSecretLength + pinLength) {
            throw new IllegalArgumentException("invalid quick-connect credential lengths");
        }
        byte[] idBytes = new byte[idLength];
        byte[] secretBytes = new byte[expectedSecretLength];
        byte[] pinBytes = new byte[pinLength];
        // Reads id, secret and PIN in layout order. The length check above guarantees the buffer
        // ends exactly after the PIN.
        input.get(idBytes).get(secretBytes).get(pinBytes);
        try {
            String deviceId = decodeAscii(idBytes);
            String secret = decodeAscii(secretBytes);
            String pin = decodeAscii(pinBytes);
            // Content checks run after decoding: a nine-digit id, a PIN accepted by
            // QuickConnectPasswordPolicy, and for register a secret of URL-safe characters.
            if (!deviceId.matches("[0-9]{9}") || !QuickConnectPasswordPolicy.isValid(pin.toCharArray())
                    || (operation == REGISTER && !secret.matches("[A-Za-z0-9_-]{32,128}"))) {
                throw new IllegalArgumentException("invalid quick-connect credentials");
            }
            return new Credentials(operation == REGISTER, deviceId, secret.toCharArray(), pin.toCharArray());
        } finally {
            Arrays.fill(idBytes, (byte) 0);
            Arrays.fill(secretBytes, (byte) 0);
            Arrays.fill(pinBytes, (byte) 0);
        }
    }

    private static byte[] encode(int operation, String deviceId, char[] secret, char[] pin) {
        // The same rules as decode, so anything encoded here decodes successfully.
        if (deviceId == null || !deviceId.matches("[0-9]{9}")
                || !QuickConnectPasswordPolicy.isValid(pin)
                || (operation == REGISTER && (secret == null || secret.length < 32 || secret.length > 128
                || !new String(secret).matches("[A-Za-z0-9_-]{32,128}")))) {
            throw new IllegalArgumentException("invalid quick-connect credentials");
        }
        byte[] idBytes = deviceId.getBytes(StandardCharsets.US_ASCII);
        byte[] secretBytes = new String(secret == null ? new char[0] : secret)
                .getBytes(StandardCharsets.US_ASCII);
        byte[] pinBytes = new String(pin).getBytes(StandardCharsets.US_ASCII);
        try {
            // Sizes the buffer exactly. Five covers the operation, id length, two-byte secret
            // length and pin length, so a login with a five-digit PIN is 23 bytes.
            ByteBuffer output = ByteBuffer.allocate(
                    MAGIC.length + 5 + idBytes.length + secretBytes.length + pinBytes.length);
            output.put(MAGIC)
                    .put((byte) operation)
                    .put((byte) idBytes.length)
                    .putShort((short) secretBytes.length)
                    .put((byte) pinBytes.length)
                    .put(idBytes)
                    .put(secretBytes)
                    .put(pinBytes);
            // The returned array holds the credentials in plain bytes and belongs to the caller.
            return output.array();
        } finally {
            Arrays.fill(idBytes, (byte) 0);
            Arrays.fill(secretBytes, (byte) 0);
            Arrays.fill(pinBytes, (byte) 0);
        }
    }

    private static String decodeAscii(byte[] value) {
        for (byte item : value) {
            // Java bytes are signed, so any byte of 0x80 or above is negative and caught here
            // before decoding.
            if (item < 0 || item > 127) {
                throw new IllegalArgumentException("credentials must be ASCII");
            }
        }
        try {
            return StandardCharsets.US_ASCII.newDecoder().decode(ByteBuffer.wrap(value)).toString();
        } catch (CharacterCodingException impossible) {
            throw new IllegalArgumentException("credentials must be ASCII", impossible);
        }
    }
}
