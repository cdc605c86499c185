/*
 * Checks AclUtils helpers on Hadoop AclEntry lists. Results are compared as lists, so order
 * counts. The expected lists put access entries before default ones, and within them the owner,
 * named users, group, mask, then other.
 */
package io.proton.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.apache.hadoop.fs.permission.AclEntry;
import org.apache.hadoop.fs.permission.AclEntryScope;
import org.apache.hadoop.fs.permission.FsPermission;
import org.junit.jupiter.api.Test;

class AclUtilsTest {

  /**
   * The true flag makes parseAclSpec read the permission part of each entry.
   */
  private static List<AclEntry> acl(String spec) {
    return AclEntry.parseAclSpec(spec, true);
  }

  @Test
  void mergeRemoveAndDedupKeepOneSortedEntryPerName() {
    List<AclEntry> existing = acl("default:user:bob:r--,other::r--,user:bob:rw-,user::rwx");
    // The new user:bob:--- replaces the existing user:bob:rw-, user:amy is added, and the default
    // entry for bob is kept.
    assertEquals(acl("user::rwx,user:amy:r--,user:bob:---,other::r--,default:user:bob:r--"),
        AclUtils.mergeAndSortedAcl(acl("user:amy:r--,user:bob:---"), existing));
    // Removing user:bob drops only the access entry. default:user:bob stays.
    assertEquals(acl("user::rwx,other::r--,default:user:bob:r--"),
        AclUtils.removeAndSortedAcl(acl("user:bob:rw-"), existing));
    // When a name appears twice, the first entry, rw-, is kept.
    assertEquals(acl("user:bob:rw-"), AclUtils.dedupAndSortAcl(acl("user:bob:rw-,user:bob:r--")));
  }

  @Test
  void checkAndBuildAclAddsMissingBaseEntriesAndAMaskForNamedOnes() {
    // 0754 gives owner rwx, group r-x and other r--.
    FsPermission perm = new FsPermission((short) 0754);
    // The missing owner, group and other entries come from perm. The named entry brings a mask of
    // r-x, which covers both group r-x and bob r--.
    assertEquals(acl("user::rwx,user:bob:r--,group::r-x,mask::r-x,other::r--"),
        AclUtils.checkAndBuildAcl(acl("user:bob:r--"), AclEntryScope.ACCESS, perm));
    // The given user::r-- takes precedence over perm's rwx. With no named entries, no mask is
    // added.
    assertEquals(acl("user::r--,group::r-x,other::r--"),
        AclUtils.checkAndBuildAcl(acl("user::r--"), AclEntryScope.ACCESS, perm));
  }
}
