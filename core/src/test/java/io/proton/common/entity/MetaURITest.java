/*
 * Checks that MetaURI splits a URI string into scheme, authority and path, builds a namespace key
 * from scheme and authority, and rejects strings that lack either one.
 */
package io.proton.common.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class MetaURITest {

  @Test
  void parsesSchemeAuthorityAndPathIntoANamespaceKey() {
    MetaURI uri = MetaURI.of("hdfs://nn:8020/a/b c");
    assertEquals("hdfs", uri.scheme());
    assertEquals("nn:8020", uri.authority());
    // The space in the path is kept as it is, not encoded.
    assertEquals("/a/b c", uri.path());
    assertEquals("hdfs://nn:8020", uri.toNsKey());
    assertEquals(MetaURI.nsKey("hdfs", "nn:8020"), uri.toNsKey());
    // A URI with no path is given the root path /.
    assertEquals(MetaURI.of("tos", "bkt", "/"), MetaURI.of("tos://bkt"));
  }

  @Test
  void refusesUriWithoutSchemeOrAuthority() {
    assertThrows(IllegalArgumentException.class, () -> MetaURI.of("/a/b"));
    assertThrows(IllegalArgumentException.class, () -> MetaURI.of("tos:///a"));
  }
}
