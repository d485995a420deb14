/*
 * Keeps a queue of recent attempt instants for each key, oldest first; allow prunes, appends and
 * compares in one step, and refused attempts are appended too, so a key that keeps retrying stays
 * refused.
 */
package com.selnotor.common.security;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Counts attempts per key in a sliding window and refuses those past the limit. */
public final class LoginRateLimiter {
    private final int attempts;
    private final Duration window;
    private final Map<String, Deque<Instant>> history = new ConcurrentHashMap<>();

    public LoginRateLimiter(int attempts, Duration window) {
        if (attempts < 1 || window == null || window.isNegative() || window.isZero()) {
            throw new IllegalArgumentException("attempts and window must be positive");
        }
        this.attempts = attempts;
        this.window = window;
    }

    public boolean allow(String key, Instant now) {
        boolean[] allowed = new boolean[1];
        // compute runs atomically per key, so concurrent attempts are all counted.
        history.compute(key, (ignored, times) -> {
            Deque<Instant> kept = times == null ? new ArrayDeque<>() : times;
            // An attempt exactly one window old is dropped: with a 60 s window and now at 100 s,
            // one at 40 s goes and one at 41 s stays.
            while (!kept.isEmpty() && !kept.peekFirst().isAfter(now.minus(window))) {
                kept.removeFirst();
            }
            kept.addLast(now);
            // The current attempt is counted before comparing, so with attempts 3 the fourth call
            // inside one window is refused.
            allowed[0] = kept.size() <= attempts;
            return kept;
        });
        return allowed[0];
    }

    public void reset(String key) {
        history.remove(key);
    }
}
