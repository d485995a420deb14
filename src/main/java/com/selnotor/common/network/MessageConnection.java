package com.selnotor.common.network;

import com.selnotor.common.protocol.MessageCodec;
import com.selnotor.common.protocol.MessageEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.Objects;

/**
 * One framed connection over a socket. Reads are unbuffered, so no byte past the returned frame is
 * taken from the socket and a relay bridge can take the raw socket over afterwards.
 */
public final class MessageConnection implements SignalingConnection {
    private final Socket socket;
    private final InputStream input;
    private final OutputStream output;
    private volatile String reconnectToken;

    private MessageConnection(final Socket socket) throws IOException {
        this.socket = socket;
        this.input = socket.getInputStream();
        this.output = socket.getOutputStream();
    }

    public static MessageConnection open(final Socket socket) throws IOException {
        return new MessageConnection(Objects.requireNonNull(socket, "socket"));
    }

    @Override
    public void send(final MessageEnvelope message) throws IOException {
        final byte[] frame = MessageCodec.encode(message);
        // One frame is written whole under the lock, so frames from several threads never mix.
        synchronized (output) {
            output.write(frame);
            output.flush();
        }
    }

    @Override
    public MessageEnvelope receive() throws IOException {
        synchronized (input) {
            return MessageCodec.read(input);
        }
    }

    @Override
    public Socket socket() {
        return socket;
    }

    @Override
    public void setReadTimeout(final Duration timeout) throws IOException {
        socket.setSoTimeout(Math.toIntExact(timeout.toMillis()));
    }

    public void setReconnectToken(final String token) {
        reconnectToken = token;
    }

    /** The token the peer handed out for the next connection, or null. */
    public String reconnectToken() {
        return reconnectToken;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
