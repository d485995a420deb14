/*
 * Carries a positive bytes-per-second limit for relay bridges and rejects zero or negative values;
 * unlimited() supplies Long.MAX_VALUE.
 */
package com.selnotor.common.network;

public record RelayPolicy(long maxBytesPerSecond) {
    public RelayPolicy {
        if (maxBytesPerSecond <= 0) {
            throw new IllegalArgumentException("maxBytesPerSecond must be positive");
        }
    }

    public static RelayPolicy unlimited() {
        return new RelayPolicy(Long.MAX_VALUE);
    }
}
