package com.selnotor.common.screen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class ScreenTest {
  @Test
  void frameCodecRoundTripsAndRejectsDamagedFrames() {
    ScreenFramePayload frame = new ScreenFramePayload(1920, 1080, 1.25, 1.25, "png\u0000é",
        Instant.ofEpochMilli(1234), new byte[] {1, 2, 3});
    byte[] encoded = ScreenFrameCodec.encode(frame);
    ScreenFramePayload decoded = ScreenFrameCodec.decode(encoded);
    assertEquals("png\u0000é", decoded.format());
    assertEquals(frame.capturedAt(), decoded.capturedAt());
    assertArrayEquals(frame.encodedImage(), decoded.encodedImage());
    assertThrows(IllegalArgumentException.class, () -> ScreenFrameCodec.decode(Arrays.copyOf(encoded, encoded.length + 1)));
    assertThrows(IllegalArgumentException.class, () -> ScreenFrameCodec.decode(Arrays.copyOf(encoded, encoded.length - 1)));
    assertThrows(IllegalArgumentException.class, () -> ScreenFrameCodec.encode(1, 1, 1, 1, "png", Instant.EPOCH,
        new byte[ScreenFrameCodec.MAX_IMAGE_BYTES + 1]));
  }

  @Test
  void layoutCodecRoundTripsAndRejectsTrailingBytes() throws IOException {
    List<ScreenLayoutCodec.Display> displays = List.of(
        new ScreenLayoutCodec.Display(0, "Main", 0, 0, 2560, 1440),
        new ScreenLayoutCodec.Display(1, "Side", -1080, 0, 1080, 1920));
    byte[] encoded = ScreenLayoutCodec.encode(displays);
    assertEquals(displays, ScreenLayoutCodec.decode(encoded));
    assertEquals("Screen 2 · 1080 × 1920", displays.get(1).toString());
    assertThrows(IOException.class, () -> ScreenLayoutCodec.decode(Arrays.copyOf(encoded, encoded.length + 1)));
    assertThrows(IllegalArgumentException.class, () -> ScreenLayoutCodec.encode(List.of()));
  }

  @Test
  void metricsSmoothRoundTripsAndCountFrames() {
    LinkQualityMetrics link = new LinkQualityMetrics();
    assertEquals(100.0, link.recordRoundTrip(Duration.ofMillis(100)).averageRoundTripMillis());
    LinkQualityMetrics.Snapshot second = link.recordRoundTrip(Duration.ofMillis(180));
    assertEquals(110.0, second.averageRoundTripMillis(), 1e-9);
    assertEquals(5.0, second.jitterMillis(), 1e-9);
    assertEquals(2, second.samples());
    assertThrows(IllegalArgumentException.class, () -> link.recordRoundTrip(Duration.ZERO));

    StreamMetrics stream = new StreamMetrics();
    stream.recordFrame(100);
    stream.recordFrame(50);
    assertEquals(2, stream.frameCount());
    assertEquals(150, stream.byteCount());
    assertTrue(stream.bytesPerSecond() > 0);
    assertThrows(IllegalArgumentException.class, () -> stream.recordFrame(-1));
  }
}
