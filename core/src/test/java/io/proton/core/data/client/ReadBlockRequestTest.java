/*
 * Checks that ReadBlockRequest and BlockKey are values: equals and hashCode compare the checksum
 * byte array by content. A request survives a round trip through its protobuf form, and a span
 * that does not fit inside the block is refused. The arguments are path, checksum, block offset,
 * block length, offset in block and length.
 */
package io.proton.core.data.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.proton.core.data.io.BlockKey;

import org.junit.jupiter.api.Test;

class ReadBlockRequestTest {

  @Test
  void equalByContentOfTheChecksumAndEveryField() {
    ReadBlockRequest r = ReadBlockRequest.of("/f", new byte[] {1, 2}, 128, 64, 10, 20);
    ReadBlockRequest same = ReadBlockRequest.of("/f", new byte[] {1, 2}, 128, 64, 10, 20);
    assertEquals(r, same);
    assertEquals(r.hashCode(), same.hashCode());
    // Only the offset in block differs (11 against 10), which is enough to make the requests
    // unequal.
    assertNotEquals(r, ReadBlockRequest.of("/f", new byte[] {1, 2}, 128, 64, 11, 20));
    assertEquals(r, ReadBlockRequest.toReadBlockRequest(ReadBlockRequest.toReadBlockRequestPB(r)));

    BlockKey key = BlockKey.of("/f", new byte[] {1, 2}, 128, 64);
    assertEquals(key, BlockKey.of("/f", new byte[] {1, 2}, 128, 64));
    assertEquals(key.hashCode(), BlockKey.of("/f", new byte[] {1, 2}, 128, 64).hashCode());
    // One changed checksum byte makes the keys unequal.
    assertNotEquals(key, BlockKey.of("/f", new byte[] {1, 3}, 128, 64));
  }

  @Test
  void spanOutsideTheBlockIsRefused() {
    // Offset 64 with length 0 ends exactly at the end of the 64-byte block, which is accepted.
    ReadBlockRequest.of("/f", new byte[0], 0, 64, 64, 0);
    // 60 + 5 = 65 runs one byte past the 64-byte block.
    assertThrows(IllegalArgumentException.class,
        () -> ReadBlockRequest.of("/f", new byte[0], 0, 64, 60, 5));
    // Offset 65 starts past the block, so even length 0 is refused.
    assertThrows(IllegalArgumentException.class,
        () -> ReadBlockRequest.of("/f", new byte[0], 0, 64, 65, 0));
  }
}
