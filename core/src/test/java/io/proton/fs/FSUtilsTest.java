/*
 * Unit checks of FSUtils helpers, run on Configurations built with false so no default resources
 * add keys. They cover subtree membership by whole path components, filling in a missing authority
 * from fs.defaultFS and the scheme taken from it, copying deprecated keys into unset new ones, and
 * choosing the checksum type from dfs.checksum.type.
 */
package io.proton.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.proton.common.conf.ConfKeys;

import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.DataChecksum;
import org.junit.jupiter.api.Test;

class FSUtilsTest {

  @Test
  void subtreeContainsTheRootItselfAndDescendantsOnly() {
    assertTrue(FSUtils.inSubtree("/a", "/a"));
    assertTrue(FSUtils.inSubtree("/a", "/a/b/c"));
    // /ab shares the prefix /a but not a path component, so it is outside.
    assertFalse(FSUtils.inSubtree("/a", "/ab"));
    // The root contains every absolute path.
    assertTrue(FSUtils.inSubtree("/", "/x"));
  }

  @Test
  void uriWithoutAuthorityBorrowsTheDefaultOfItsScheme() {
    Configuration conf = new Configuration(false);
    conf.set("fs.defaultFS", "hdfs://nn:8020");
    assertEquals(URI.create("hdfs://nn:8020"), FSUtils.normalizeURI(URI.create("/x"), conf));
    // The scheme matches the default's and the authority is empty, so nn:8020 is borrowed; again
    // the path is dropped.
    assertEquals(URI.create("hdfs://nn:8020"), FSUtils.normalizeURI(URI.create("hdfs:///x"), conf));
    // tos has no default here, so the URI comes back unchanged, path included.
    assertEquals(URI.create("tos:///x"), FSUtils.normalizeURI(URI.create("tos:///x"), conf));
    // A URI with no scheme reports the scheme of fs.defaultFS.
    assertEquals("hdfs", FSUtils.scheme(conf, URI.create("/x")));
    assertEquals("tos", FSUtils.scheme(conf, URI.create("tos://b/x")));
  }

  @Test
  void deprecatedKeyFillsOnlyAnUnsetNewKey() {
    Configuration conf = new Configuration(false);
    conf.set(ConfKeys.DEPRECATED_MULTIPART_SIZE_KEY.key(), "100");
    conf.set(ConfKeys.DEPRECATED_MULTIPART_THRESHOLD_KEY.key(), "200");
    conf.set(ConfKeys.MULTIPART_THRESHOLD.format("tos").key(), "300");
    FSUtils.withCompatibleKeys(conf, "tos");
    // The new size key was unset, so the deprecated 100 fills it.
    assertEquals("100", conf.get("fs.tos.multipart.size"));
    // The new threshold was already 300, so the deprecated 200 does not replace it.
    assertEquals("300", conf.get(ConfKeys.MULTIPART_THRESHOLD.format("tos").key()));
  }

  @Test
  void checksumTypeDefaultsToCrc32cAndRefusesUnknownNames() throws IOException {
    Configuration conf = new Configuration(false);
    // With nothing set, CRC32C is chosen.
    assertEquals(DataChecksum.Type.CRC32C, FSUtils.getChecksumType(conf));
    conf.set("dfs.checksum.type", "CRC32");
    assertEquals(DataChecksum.Type.CRC32, FSUtils.getChecksumType(conf));
    conf.set("dfs.checksum.type", "md5");
    // An unknown name such as md5 throws IOException rather than falling back to the default.
    assertThrows(IOException.class, () -> FSUtils.getChecksumType(conf));
  }
}
