/*
 * Exercises the text and binary codecs of the account layer and the quick-connect password rules.
 * Each test encodes values, decodes them back and compares the result. It then feeds damaged
 * input, such as a truncated or padded frame, an altered byte or an altered word, and expects
 * IllegalArgumentException instead of partial data. The quick-connect part also checks that its
 * frames are told apart from plain account login frames, and pins the character and length limits
 * of PINs and permanent passwords.
 */
package com.selnotor.common.account;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class AccountCodecsTest {
    @Test
    void deviceListRoundTripsAndRejectsMalformedRows() {
        UUID account = UUID.randomUUID();
        // The first name holds a pipe and a newline, so the round trip only passes if the codec
        // escapes characters that could otherwise split fields or rows; the second device uses the
        // seven-argument constructor and is marked present.
        List<AccountDevice> devices = List.of(
                new AccountDevice(UUID.randomUUID(), account, "Büro|PC\n2", Instant.ofEpochMilli(1),
                        Instant.ofEpochMilli(2)),
                new AccountDevice(UUID.randomUUID(), account, "Agent", Instant.ofEpochMilli(3),
                        Instant.ofEpochMilli(4), "agent-1", false).withPresence(true));
        assertEquals(devices, AccountDeviceCodec.decode(AccountDeviceCodec.encode(devices)));
        // An empty string decodes to an empty list, not an error.
        assertEquals(List.of(), AccountDeviceCodec.decode(""));
        String row = AccountDeviceCodec.encode(devices.subList(0, 1));
        // One trailing newline adds an empty row after the real one, and that empty row must be
        // refused even though a wholly empty input is accepted.
        assertThrows(IllegalArgumentException.class, () -> AccountDeviceCodec.decode(row + "\n"));
        // The one-device row contains the literal word false; replacing it with yes must fail, so
        // that field accepts only its exact spelling.
        assertThrows(IllegalArgumentException.class, () -> AccountDeviceCodec.decode(row.replace("false", "yes")));
    }

    @Test
    void loginRequestRoundTripsAndRejectsBadFrames() {
        byte[] encoded = AccountLoginRequest.encode("a@example.com", "pässword".toCharArray());
        // The password comes back as a char array with the non-ASCII character intact, and
        // try-with-resources closes the credentials when the block exits.
        try (AccountLoginRequest.Credentials credentials = AccountLoginRequest.decode(encoded)) {
            assertEquals("a@example.com", credentials.email());
            assertArrayEquals("pässword".toCharArray(), credentials.password());
        }
        // An empty password is refused already when encoding, not only when decoding.
        assertThrows(IllegalArgumentException.class, () -> AccountLoginRequest.encode("a@example.com", new char[0]));
        // Dropping the last byte must be detected, so the lengths inside the frame are checked
        // against what actually arrived.
        assertThrows(IllegalArgumentException.class,
                () -> AccountLoginRequest.decode(Arrays.copyOf(encoded, encoded.length - 1)));
        byte[] badMagic = encoded.clone();
        // Overwriting the first byte breaks the frame's leading marker, which decode has to
        // reject.
        badMagic[0] = 'X';
        assertThrows(IllegalArgumentException.class, () -> AccountLoginRequest.decode(badMagic));
    }

    @Test
    void quickConnectRequestsRoundTripAndFollowThePolicy() {
        char[] secret = "installation-secret-0123456789abcdef".toCharArray();
        try (QuickConnectAuthRequest.Credentials register =
                QuickConnectAuthRequest.decode(QuickConnectAuthRequest.register("123456789", secret, "12345".toCharArray()))) {
            assertTrue(register.registration());
            assertEquals("123456789", register.deviceId());
            assertArrayEquals(secret, register.deviceSecret());
            assertArrayEquals("12345".toCharArray(), register.pin());
        }
        byte[] login = QuickConnectAuthRequest.login("123456789", "long-password!".toCharArray());
        assertTrue(QuickConnectAuthRequest.isRequest(login));
        // An account login frame must not pass as a quick-connect request, which lets a receiver
        // branch on isRequest before choosing a decoder.
        assertFalse(QuickConnectAuthRequest.isRequest(AccountLoginRequest.encode("a@b.c", "x".toCharArray())));
        try (QuickConnectAuthRequest.Credentials decoded = QuickConnectAuthRequest.decode(login)) {
            assertFalse(decoded.registration());
            // A login frame carries no installation secret, so decoding yields an empty array
            // rather than null.
            assertEquals(0, decoded.deviceSecret().length);
        }
        // An eight-digit device ID is refused, while the nine-digit one used above is accepted.
        assertThrows(IllegalArgumentException.class,
                () -> QuickConnectAuthRequest.login("12345678", "12345".toCharArray()));
        // An installation secret as short as this is refused, while the long secret above passes.
        assertThrows(IllegalArgumentException.class,
                () -> QuickConnectAuthRequest.register("123456789", "short".toCharArray(), "12345".toCharArray()));
        // A single extra trailing byte is rejected too, so the frame has to be consumed exactly.
        assertThrows(IllegalArgumentException.class,
                () -> QuickConnectAuthRequest.decode(Arrays.copyOf(login, login.length + 1)));

        // Five digits make a valid PIN, but not a permanent password.
        assertTrue(QuickConnectPasswordPolicy.isValid("01234".toCharArray()));
        assertFalse(QuickConnectPasswordPolicy.isPermanent("01234".toCharArray()));
        // A letter among the five characters, or a sixth digit, makes the value invalid.
        assertFalse(QuickConnectPasswordPolicy.isValid("0123a".toCharArray()));
        assertFalse(QuickConnectPasswordPolicy.isValid("123456".toCharArray()));
        // Twelve characters with a hyphen count as permanent, while the same length with a space
        // is refused, so a space is outside the allowed characters.
        assertTrue(QuickConnectPasswordPolicy.isPermanent("twelve-chars".toCharArray()));
        assertFalse(QuickConnectPasswordPolicy.isValid("twelve chars".toCharArray()));
        // Sixty-five characters exceed the upper length limit.
        assertFalse(QuickConnectPasswordPolicy.isValid("x".repeat(65).toCharArray()));
    }
}
