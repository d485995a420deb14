package com.selnotor.common.screen;

import java.io.ByteArrayInputStream;
import java.time.Instant;
import java.util.Arrays;

/**
 * A single immutable screen frame. The encoded image bytes are copied on
 * construction and access to defend against external mutation.
 */
public record ScreenFramePayload(
        int width,
        int height,
        double scaleX,
        double scaleY,
        String format,
        Instant capturedAt,
        byte[] encodedImage
) {
    public ScreenFramePayload {
        if (width <= 0 || height <= 0 || scaleX <= 0
                || scaleY <= 0 || format == null || format.isBlank()
                || capturedAt == null || encodedImage == null
                || encodedImage.length == 0) {
            throw new IllegalArgumentException("invalid screen frame payload");
        }
        // Defensive copy so later changes to the caller's array do not alter this frame.
        encodedImage = Arrays.copyOf(encodedImage, encodedImage.length);
    }

    public byte[] encodedImage() {
        return Arrays.copyOf(encodedImage, encodedImage.length);
    }

    /** Read-only stream over the image bytes without copying them. */
    public ByteArrayInputStream openEncodedImageStream() {
        return new ByteArrayInputStream(encodedImage);
    }

    /**
     * Package-private access without copying, used by the codec to avoid a second copy during
     * encoding.
     */
    byte[] encodedImageInternal() {
        return encodedImage;
    }
}
