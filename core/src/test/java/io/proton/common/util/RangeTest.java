/*
 * Checks Range.of(offset, length) as a half-open span [offset, offset + length) through split,
 * overlap, include and alignTo.
 */
package io.proton.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class RangeTest {

  @Test
  void splitCutsWholeBlocksAndAShorterLastOne() {
    // split(10, 4) gives two full blocks of 4, then the remaining 2 bytes at offset 8.
    assertEquals(Arrays.asList(Range.of(0, 4), Range.of(4, 4), Range.of(8, 2)), Range.split(10, 4));
    // An exact multiple leaves no empty tail block.
    assertEquals(Arrays.asList(Range.of(0, 4), Range.of(4, 4)), Range.split(8, 4));
    // A size of 0 gives no blocks.
    assertEquals(Collections.emptyList(), Range.split(0, 4));
  }

  @Test
  void overlapNeedsASharedByte() {
    Range r = Range.of(10, 10);
    // [10,20) and [19,24) share byte 19.
    assertTrue(r.overlap(Range.of(19, 5)));
    // A range that contains r overlaps it.
    assertTrue(r.overlap(Range.of(0, 100)));
    // Touching ranges share no byte: [0,10) and [20,30) only meet r's ends.
    assertFalse(r.overlap(Range.of(0, 10)));
    // The (offset, length) overload follows the same rule as the Range form.
    assertFalse(r.overlap(20, 10));
    // A zero-length range has no bytes, so it overlaps nothing, even inside r.
    assertFalse(r.overlap(Range.of(15, 0)));
  }

  @Test
  void includeTreatsTheEndAsOutside() {
    Range r = Range.of(100, 50);
    // r is [100,150). The start belongs to it.
    assertTrue(r.include(100));
    assertTrue(r.include(149));
    // 150 is the exclusive end.
    assertFalse(r.include(150));
    assertFalse(r.include(99));
    // [120,150) ends exactly at r's end, so r includes it.
    assertTrue(r.include(Range.of(120, 30)));
    // [120,151) reaches one byte past the end.
    assertFalse(r.include(Range.of(120, 31)));
  }

  @Test
  void alignToWidensToWholeChunks() {
    // [5,15) widens to [4,16): the start rounds down to a multiple of 4 and the end rounds up, so
    // the length is 12.
    assertEquals(Range.of(4, 12), Range.of(5, 10).alignTo(4));
    // An already aligned range stays the same.
    assertEquals(Range.of(8, 8), Range.of(8, 8).alignTo(4));
    // 4106 rounds down to 4096 (8 × 512), and the end 4126 rounds up to 4608, so the length is
    // 512.
    assertEquals(Range.of(4096, 512), Range.of(4106, 20).alignTo(512));
  }
}
