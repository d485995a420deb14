/*
 * Carries what one participant needs to join a relay: the server address, its own token, the
 * shared pairing code and the session expiry. The constructor rejects blank fields, ports outside
 * 1 to 65535 and any '|' character, since RelayConnectionHandler splits join payloads on that
 * character.
 */
package com.selnotor.common.network;

import java.time.Instant;
import java.util.Objects;

public record RelaySessionAccess(
        String host,
        int port,
        String peerToken,
        String pairingCode,
        Instant expiresAt) {
    public RelaySessionAccess {
        if (host == null || host.isBlank() || host.indexOf('|') >= 0) {
            throw new IllegalArgumentException("relay host is invalid");
        }
        if (port < 1 || port > 65_535) {
            throw new IllegalArgumentException("relay port is invalid");
        }
        if (peerToken == null || peerToken.isBlank() || peerToken.indexOf('|') >= 0) {
            throw new IllegalArgumentException("relay peer token is invalid");
        }
        if (pairingCode == null || pairingCode.isBlank() || pairingCode.indexOf('|') >= 0) {
            throw new IllegalArgumentException("relay pairing code is invalid");
        }
        Objects.requireNonNull(expiresAt, "expiresAt");
    }
}
