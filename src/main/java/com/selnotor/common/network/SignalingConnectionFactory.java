/*
 * Supplies a new SignalingConnection on demand, possibly failing with IOException.
 */
package com.selnotor.common.network;

import java.io.IOException;

@FunctionalInterface
public interface SignalingConnectionFactory {
    SignalingConnection open() throws IOException;
}
