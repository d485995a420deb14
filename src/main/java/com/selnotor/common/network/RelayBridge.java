package com.selnotor.common.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

/**
 * Copies bytes both ways between two paired sockets on its own threads. When either side ends,
 * both sockets are closed and the bridge ends.
 */
public final class RelayBridge {
    private final Socket first;
    private final Socket second;
    private final RelayPolicy policy;
    private final CountDownLatch finished = new CountDownLatch(2);
    private long dueNanos = System.nanoTime();

    private RelayBridge(final Socket first, final Socket second, final RelayPolicy policy) {
        this.first = first;
        this.second = second;
        this.policy = policy;
    }

    public static RelayBridge start(final Socket first, final Socket second, final RelayPolicy policy) {
        final RelayBridge bridge = new RelayBridge(first, second, policy);
        bridge.copy(first, second, "selnotor-relay-forward");
        bridge.copy(second, first, "selnotor-relay-backward");
        return bridge;
    }

    public void awaitTermination() throws InterruptedException {
        finished.await();
    }

    private void copy(final Socket from, final Socket to, final String name) {
        final Thread thread = new Thread(() -> {
            final byte[] buffer = new byte[16 * 1024];
            try {
                final InputStream input = from.getInputStream();
                final OutputStream output = to.getOutputStream();
                int count;
                while ((count = input.read(buffer)) != -1) {
                    throttle(count);
                    output.write(buffer, 0, count);
                    output.flush();
                }
            } catch (IOException | InterruptedException ended) {
                // Either side closing ends the bridge.
            } finally {
                closeQuietly(first);
                closeQuietly(second);
                finished.countDown();
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Both directions share one budget: each read is due its share of time at the policy's rate
     * after the previous read's due time, or after now when that has passed, so idle time earns no
     * credit. The thread sleeps until its read is due.
     */
    private void throttle(final int count) throws InterruptedException {
        if (policy.maxBytesPerSecond() == Long.MAX_VALUE) {
            return;
        }
        final long now = System.nanoTime();
        final long due;
        synchronized (this) {
            if (now - dueNanos > 0) {
                dueNanos = now;
            }
            dueNanos += (long) (count * 1_000_000_000.0 / policy.maxBytesPerSecond());
            due = dueNanos;
        }
        final long waitNanos = due - now;
        if (waitNanos > 0) {
            Thread.sleep(waitNanos / 1_000_000, (int) (waitNanos % 1_000_000));
        }
    }

    private static void closeQuietly(final Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // The bridge is ending anyway.
        }
    }
}
