/*
 * Abstracts a two-way signaling channel: send and receive MessageEnvelopes, expose the underlying
 * socket, set a read timeout, and close.
 */
package com.selnotor.common.network;

import com.selnotor.common.protocol.MessageEnvelope;

import java.io.IOException;
import java.net.Socket;
import java.time.Duration;

public interface SignalingConnection extends AutoCloseable {
    void send(MessageEnvelope message) throws IOException;

    MessageEnvelope receive() throws IOException;

    Socket socket();

    void setReadTimeout(Duration timeout) throws IOException;

    @Override
    void close() throws IOException;
}
