package com.selnotor.common.security;

import java.time.Instant;

/** A random one-time token and the instant after which it is no longer accepted. */
public record AccessToken(String value, Instant expiresAt) {}
