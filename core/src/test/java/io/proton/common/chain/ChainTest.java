/*
 * Tests Chain, which holds items made by ordered factories and runs work on the current item,
 * moving to the next item when that work throws. The first test shows a factory that throws being
 * skipped, a failed item being closed and replaced, and the surviving item being closed along with
 * the chain. The second test shows a stop predicate ending the run at the first failure, and the
 * last failure being rethrown once every item has failed.
 */
package io.proton.common.chain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ChainTest {

  /** An item whose work fails when it is marked broken. */
  static class Item implements Closeable {
    final String name;
    final boolean broken;
    /**
     * Set by close, so the tests can see which items the chain has closed.
     */
    boolean closed;

    Item(String name, boolean broken) {
      this.name = name;
      this.broken = broken;
    }

    String work() throws IOException {
      if (broken) {
        throw new IOException(name + " failed");
      }
      return name;
    }

    @Override
    public void close() {
      closed = true;
    }
  }

  @Test
  void failedItemIsClosedAndTheNextOneTakesOver() throws IOException {
    List<Item> created = new ArrayList<>();
    // addFirst puts the throwing factory ahead of the other two, giving the order local, remote,
    // raw. Local fails while being created, so remote becomes the current item.
    Chain.Builder<Item> builder = Chain.builder();
    builder.addLast(() -> add(created, new Item("remote", true)))
        .addFirst(() -> {
          throw new IOException("local unreachable");
        })
        .addLast(() -> add(created, new Item("raw", false)));
    try (Chain<Item> chain = builder.build()) {
      assertEquals("remote", chain.curItem().name);
      // The work on remote throws, so the chain closes remote, moves to raw and returns the result
      // of raw.
      assertEquals("raw", chain.run(Item::work));
      assertTrue(created.get(0).closed);
      assertSame(created.get(1), chain.curItem());
    }
    assertTrue(created.get(1).closed);
  }

  @Test
  void stopsAtTheFirstFailureWhenToldAndWhenItemsRunOut() throws IOException {
    // A predicate that always answers false makes the first IOException end the run without trying
    // item b.
    Chain.Builder<Item> stop = Chain.builder().shouldContinue(e -> false);
    Chain<Item> chain = stop.addLast(() -> new Item("a", true))
        .addLast(() -> new Item("b", false)).build();
    assertEquals("a failed", assertThrows(IOException.class, () -> chain.run(Item::work)).getMessage());

    Chain.Builder<Item> all = Chain.builder();
    Chain<Item> broken = all.addLast(() -> new Item("a", true))
        .addLast(() -> new Item("b", true)).build();
    // With every item failing, the message of the last failure is thrown and no current item
    // remains.
    assertEquals("b failed", assertThrows(IOException.class, () -> broken.run(Item::work)).getMessage());
    assertNull(broken.curItem());
  }

  /**
   * Records each item a factory makes so the test can later check its closed flag.
   */
  private static Item add(List<Item> items, Item item) {
    items.add(item);
    return item;
  }
}
