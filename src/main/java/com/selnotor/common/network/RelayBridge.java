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
    private final long startedAtNanos = System.nanoTime();
    private long bytesRelayed;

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
     * Both directions share one budget: after each read the thread sleeps until the bytes relayed
     * so far fit into the time elapsed at the policy's rate.
     */
    private void throttle(final int count) throws InterruptedException {
        if (policy.maxBytesPerSecond() == Long.MAX_VALUE) {
            return;
        }
        final long dueNanos;
        synchronized (this) {
            bytesRelayed += count;
            dueNanos = (long) (bytesRelayed * 1_000_000_000.0 / policy.maxBytesPerSecond());
        }
        final long waitNanos = dueNanos - (System.nanoTime() - startedAtNanos);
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
