/*
 * Counts frames and bytes with atomic counters and derives per-second rates from the time since
 * the instance was created. Elapsed time is floored at one nanosecond, so the rate divisions never
 * divide by zero.
 */
package com.selnotor.common.screen;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread-safe aggregate transport metrics.
 */
public final class StreamMetrics {
    private final long startedAtNanos = System.nanoTime();
    private final AtomicLong frameCount = new AtomicLong();
    private final AtomicLong byteCount = new AtomicLong();

    public void recordFrame(int bytes) {
        if (bytes < 0) {
            throw new IllegalArgumentException("bytes must not be negative");
        }
        // The two counters are updated one after the other, so a concurrent reader can see a frame
        // counted before its bytes.
        frameCount.incrementAndGet();
        byteCount.addAndGet(bytes);
    }

    public long frameCount() {
        return frameCount.get();
    }

    public long byteCount() {
        return byteCount.get();
    }

    public Duration elapsed() {
        return Duration.ofNanos(Math.max(1L, System.nanoTime() - startedAtNanos));
    }

    public double framesPerSecond() {
        // Example: 120 frames after 4 s gives 120 / 4.0 = 30 frames per second.
        return frameCount.get() / (elapsed().toNanos() / 1_000_000_000.0);
    }

    public double bytesPerSecond() {
        return byteCount.get() / (elapsed().toNanos() / 1_000_000_000.0);
    }
}
