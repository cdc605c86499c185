/*
 * Checks data-cache admission by path for one scheme and bucket. A denied path's blocks come back
 * without locations, and the longest matching allowlist or denylist entry decides. A path named in
 * both lists is refused at initialization, and paths are normalized and validated the same way.
 */
package io.proton.core.entrance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.proton.common.conf.Conf;
import io.proton.common.entity.MetaURI;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.BlockLocation;
import io.proton.core.meta.entrance.CacheEntranceManager;
import io.proton.core.meta.entrance.PathCacheEntrance;

import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.junit.jupiter.api.Test;

class PathEntranceTest {
  /**
   * The keys embed scheme tos and bucket bkt, matching initialize(conf, "tos", "bkt") and the
   * MetaURI the manager is given.
   */
  private static final String ALLOW = "proton.metaserver.tos.bkt.data-cache.allowlist";
  private static final String DENY = "proton.metaserver.tos.bkt.data-cache.denylist";

  @Test
  void deniedPathLosesBlockLocations() {
    Conf conf = Conf.of().set(DENY, "/tmp");
    BlockInfo blk = BlockInfo.builder().src("tos://bkt/tmp/f").fileChecksum(new byte[0])
        .offset(0).numBytes(10).locations(new BlockLocation[] {BlockLocation.of(1, "127.0.0.1", 1)})
        .build();
    CacheEntranceManager manager = new CacheEntranceManager(conf);
    MetaURI ns = MetaURI.of("tos", "bkt", "/");
    // The block is kept but its locations array is emptied, because /tmp/f lies under the denied
    // /tmp.
    List<BlockInfo> denied = manager.processBlocks(ns, new Path("tos://bkt/tmp/f"), List.of(blk));
    assertEquals(0, denied.get(0).locations().length);
    List<BlockInfo> allowed = manager.processBlocks(ns, new Path("tos://bkt/data/f"), List.of(blk));
    assertEquals(1, allowed.get(0).locations().length);
  }

  @Test
  void longestMatchingPathDecides() {
    // Entries are normalized before matching, so "/a//b/" denies /a/b and the allowlist holds
    // /a/b/c and /x.
    Conf conf = Conf.of().set(ALLOW, "/a/b/c, /x").set(DENY, "/a//b/");
    PathCacheEntrance entrance = new PathCacheEntrance();
    entrance.initialize(conf, "tos", "bkt");
    // /a/b matches only the deny entry. The full URI below is judged by its path /a/b/d and is
    // denied the same way.
    assertFalse(entrance.isAllowed(new Path("/a/b")));
    assertFalse(entrance.isAllowed(new Path("tos://bkt/a/b/d")));
    // Both entries match /a/b/c/d, and the longer allow entry /a/b/c wins.
    assertTrue(entrance.isAllowed(new Path("/a/b/c/d")));
    // /a/bc is not under /a/b because matching goes by whole components, so no entry applies and
    // the default holds.
    assertTrue(entrance.isAllowed(new Path("/a/bc")));
    // "/" is allowed when neither list names it.
    assertTrue(entrance.isAllowed(new Path("/y")));
  }

  @Test
  void pathInBothListsIsRefused() {
    // "/a/" normalizes to /a, so both lists name the same path.
    Conf conf = Conf.of().set(ALLOW, "/a/").set(DENY, "/a");
    assertThrows(IllegalArgumentException.class,
        () -> new PathCacheEntrance().initialize(conf, "tos", "bkt"));
  }

  @Test
  void normalizeFoldsSlashesAndValidateRefusesRelativePaths() {
    // Surrounding spaces are trimmed, doubled slashes folded and the trailing slash dropped.
    assertEquals("/a/b", EntranceUtils.normalize(" /a//b/ "));
    assertEquals("/", EntranceUtils.normalize("//"));
    EntranceUtils.validate(Arrays.asList("/", "/a/b"));
    // A relative path and a path holding .. are both refused.
    assertThrows(IllegalArgumentException.class, () -> EntranceUtils.validate(List.of("a/b")));
    assertThrows(IllegalArgumentException.class, () -> EntranceUtils.validate(List.of("/a/../b")));
  }
}
