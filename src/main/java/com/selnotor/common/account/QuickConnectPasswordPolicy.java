package com.selnotor.common.account;

/** Accepts a five-digit PIN or a 12 to 64 character printable ASCII password. */
public final class QuickConnectPasswordPolicy {
    private QuickConnectPasswordPolicy() {
    }

    public static boolean isValid(char[] value) {
        if (value == null) {
            return false;
        }
        // Exactly five characters must all be digits; other lengths from 6 to 11 are always
        // rejected.
        if (value.length == 5) {
            for (char character : value) {
                if (character < '0' || character > '9') {
                    return false;
                }
            }
            return true;
        }
        if (value.length < 12 || value.length > 64) {
            return false;
        }
        for (char character : value) {
            // Only visible ASCII characters, no spaces or control characters.
            if (character < '!' || character > '~') {
                return false;
            }
        }
        return true;
    }

    /** Valid passwords of twelve or more characters count as permanent. */
    public static boolean isPermanent(char[] value) {
        return isValid(value) && value.length >= 12;
    }
}
