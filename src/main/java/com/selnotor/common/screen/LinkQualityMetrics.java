/*
 * Smooths positive round-trip samples into an average and a jitter estimate, and reports them in
 * milliseconds as immutable snapshots. The first sample seeds the average. Each later sample moves
 * the average by an eighth of its gap from the average, and moves jitter by a sixteenth of the
 * gap. Both public methods synchronize on the instance, so they share one consistent state.
 */
package com.selnotor.common.screen;

import java.time.Duration;

/**
 * Thread-safe round-trip and jitter estimator using exponential smoothing.
 */
public final class LinkQualityMetrics {
    private long sampleCount;
    private long previousRttNanos = -1L;
    private double smoothedRttNanos;
    private double jitterNanos;

    public synchronized Snapshot recordRoundTrip(Duration roundTrip) {
        if (roundTrip == null || roundTrip.isNegative() || roundTrip.isZero()) {
            throw new IllegalArgumentException("round-trip time must be positive");
        }
        long currentNanos = roundTrip.toNanos();
        if (sampleCount == 0) {
            smoothedRttNanos = currentNanos;
        } else {
            // Example: with an average of 10 ms, a new sample of 18 ms gives 10 + 8/8 = 11 ms.
            smoothedRttNanos += (currentNanos - smoothedRttNanos) / 8.0;
            // Jitter tracks the change from the previous sample, so the first sample leaves it at
            // zero.
            long delta = Math.abs(currentNanos - previousRttNanos);
            jitterNanos += (delta - jitterNanos) / 16.0;
        }
        previousRttNanos = currentNanos;
        sampleCount++;
        return snapshot();
    }

    public synchronized Snapshot snapshot() {
        return new Snapshot(
                sampleCount,
                sampleCount == 0 ? 0.0 : smoothedRttNanos / 1_000_000.0,
                jitterNanos / 1_000_000.0
        );
    }

    public record Snapshot(long samples, double averageRoundTripMillis, double jitterMillis) {
        public Snapshot {
            if (samples < 0
                    || !Double.isFinite(averageRoundTripMillis)
                    || averageRoundTripMillis < 0
                    || !Double.isFinite(jitterMillis)
                    || jitterMillis < 0) {
                throw new IllegalArgumentException("invalid link quality snapshot");
            }
        }
    }
}
