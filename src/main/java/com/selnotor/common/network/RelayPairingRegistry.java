/*
 * Matches two relay connections that present the same pairing code. The first caller parks a
 * PendingPair in the map and blocks on its peer future. The second caller removes that entry,
 * completes the future with its own connection and returns at once. Both get a Pairing that shares
 * one bridge future, which the coordinator (the caller that waited) completes once the bridge is
 * running.
 */
package com.selnotor.common.network;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class RelayPairingRegistry {
    private final ConcurrentMap<String, PendingPair> pending = new ConcurrentHashMap<>();

    public Pairing join(
            String pairingCode,
            String peerId,
            MessageConnection connection,
            Duration timeout) throws InterruptedException {
        if (pairingCode == null || pairingCode.isBlank()
                || peerId == null || peerId.isBlank()) {
            throw new IllegalArgumentException("pairingCode and peerId must not be blank");
        }
        Objects.requireNonNull(connection, "connection");
        if (timeout == null || timeout.isZero() || timeout.isNegative()) {
            throw new IllegalArgumentException("timeout must be positive");
        }
        PendingPair candidate = new PendingPair(peerId, connection);
        // putIfAbsent makes exactly one caller per code the waiter; a later caller gets that
        // waiter's entry back as first.
        PendingPair first = pending.putIfAbsent(pairingCode, candidate);
        if (first == null) {
            try {
                MessageConnection other = candidate.peerFuture.get(
                        timeout.toMillis(), TimeUnit.MILLISECONDS);
                return new Pairing(other, true, candidate.bridgeFuture);
            } catch (TimeoutException | ExecutionException exception) {
                // A second peer may claim the entry as the wait ends. Whichever completes the
                // future first decides whether the pair formed, so both sides agree.
                if (!candidate.peerFuture.completeExceptionally(exception)) {
                    return new Pairing(candidate.peerFuture.join(), true, candidate.bridgeFuture);
                }
                throw new IllegalArgumentException("relay pairing timed out", exception);
            } finally {
                // The two-argument remove deletes only this caller's own entry, so a newer waiter
                // that reused the code after the claim stays in place.
                pending.remove(pairingCode, candidate);
            }
        }
        // Only one claimant can take a given entry; a rival, or a caller arriving after the
        // waiter's cleanup, fails here.
        if (!pending.remove(pairingCode, first)) {
            throw new IllegalArgumentException("relay pairing is no longer available");
        }
        if (first.peerId.equals(peerId)) {
            throw new IllegalArgumentException("relay peer ids must be different");
        }
        // complete returns false when the waiter has already failed its future on timeout, so the
        // claimant reports the same outcome the waiter saw.
        if (!first.peerFuture.complete(connection)) {
            throw new IllegalArgumentException("relay pairing timed out");
        }
        return new Pairing(first.connection, false, first.bridgeFuture);
    }

    public int pendingCount() {
        return pending.size();
    }

    /**
     * coordinator is true for the peer that waited, and other always holds the opposite peer's
     * connection.
     */
    public record Pairing(
            MessageConnection other,
            boolean coordinator,
            CompletableFuture<RelayBridge> bridgeFuture) {}

    private static final class PendingPair {
        private final String peerId;
        private final MessageConnection connection;
        private final CompletableFuture<MessageConnection> peerFuture = new CompletableFuture<>();
        private final CompletableFuture<RelayBridge> bridgeFuture = new CompletableFuture<>();

        private PendingPair(String peerId, MessageConnection connection) {
            this.peerId = peerId;
            this.connection = connection;
        }
    }
}
