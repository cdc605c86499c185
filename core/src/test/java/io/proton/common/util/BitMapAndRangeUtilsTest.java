/*
 * Checks BitMapUtils, whose bitmap is a byte array with bit n in byte n/8, and RangeUtils.merge
 * over lists of Range.
 */
package io.proton.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class BitMapAndRangeUtilsTest {

  @Test
  void bitmapGrowsToHoldValuesAndListsThemInOrder() {
    // create gives a small initial array.
    byte[] map = BitMapUtils.create();
    // Bit 7 fits in the existing array, so the same array comes back.
    assertSame(map, BitMapUtils.add(map, 7));
    // Bit 20 lies in byte 2, so the array is replaced by a 3-byte one. Callers must keep the
    // returned array.
    map = BitMapUtils.add(map, List.of(20, 0));
    assertEquals(3, map.length);
    assertEquals(Set.of(0, 7, 20), BitMapUtils.values(map));
    assertTrue(BitMapUtils.contains(map, 20));
    // A value beyond the array's bits is simply absent.
    assertFalse(BitMapUtils.contains(map, 64));
    BitMapUtils.remove(map, 20);
    // Removing a value beyond the array is ignored.
    BitMapUtils.remove(map, 99);
    // Bits 0 and 7 remain in byte 0: 0x01 | 0x80 = 0x81. The array does not shrink.
    assertArrayEquals(new byte[] {(byte) 0x81, 0, 0}, map);
    assertFalse(BitMapUtils.isEmpty(map));
    // create(100) sizes the array but sets no bits.
    assertTrue(BitMapUtils.isEmpty(BitMapUtils.create(100)));
  }

  @Test
  void mergeJoinsOnlyTouchingRangesInOffsetOrder() {
    // The input is unsorted, and a mutable list is passed in.
    List<Range> ranges = new ArrayList<>(
        List.of(Range.of(10, 5), Range.of(0, 10), Range.of(30, 5), Range.of(32, 10)));
    // [10,15) starts where [0,10) ends, so the two join into [0,15). [30,35) and [32,42) stay
    // separate.
    assertEquals(List.of(Range.of(0, 15), Range.of(30, 5), Range.of(32, 10)),
        new ArrayList<>(RangeUtils.merge(ranges)));
    // An empty input gives an empty result.
    assertTrue(RangeUtils.merge(new ArrayList<>()).isEmpty());
  }
}
