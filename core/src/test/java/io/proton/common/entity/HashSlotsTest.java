/*
 * Checks that HashSlots exposes an unmodifiable collection of SLOT_NUM slots. It also checks that
 * each key gets a slot within range that depends only on the key's bytes, not on how they are
 * split across arguments.
 */
package io.proton.common.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class HashSlotsTest {

  private static byte[] b(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  @Test
  void keysMapToStableSlotsInRangeWhateverTheirSplit() {
    assertEquals(HashSlots.SLOT_NUM, HashSlots.slots().size());
    assertThrows(UnsupportedOperationException.class, () -> HashSlots.slots().add(-1));
    for (int i = 0; i < 200; i++) {
      int slot = HashSlots.slot(b("/file-" + i));
      assertTrue(slot >= 0 && slot < HashSlots.SLOT_NUM);
      // Splitting /file-i into two or three byte arrays must give the same slot as hashing it
      // whole.
      assertEquals(slot, HashSlots.slot(b("/file-"), b(String.valueOf(i))));
      assertEquals(slot, HashSlots.slot(b("/fi"), b("le-"), b(String.valueOf(i))));
    }
  }
}
