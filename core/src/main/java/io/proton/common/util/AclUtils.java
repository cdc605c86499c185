/*
 * Helpers for Hadoop ACL entry lists: a fixed sort order, dedup, merge and removal of entry lists,
 * and completion of an ACL spec with base entries and a mask derived from a file permission.
 * Deduplication goes through a TreeSet ordered by ACL_ENTRY_COMPARATOR. Two entries therefore
 * count as one when scope, type and name all match, whatever their permissions, and the first one
 * added stays.
 */
package io.proton.common.util;

import io.proton.shaded.com.google.common.collect.ComparisonChain;
import io.proton.shaded.com.google.common.collect.Ordering;
import io.proton.shaded.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.hadoop.fs.permission.AclEntry;
import org.apache.hadoop.fs.permission.AclEntryScope;
import org.apache.hadoop.fs.permission.AclEntryType;
import org.apache.hadoop.fs.permission.FsPermission;

public class AclUtils {
    /**
     * Metadata key under which the ACL spec string is stored; getAclSpecFromMeta returns whatever
     * the map holds for it.
     */
    public static final String PROTON_ACL_KEY = "proton-acl";

    private AclUtils() {
    }

    /**
     * Comparator for sorting AclEntry in the following order.
     * - the scope of the AclEntry AclEntryScope(ACCESS, DEFAULT)
     * - the type of the AclEntry AclEntryType(USER, GROUP, MASK, OTHER)
     * - the name of the AclEntry
     * Notice: the default AclEntry name is null which will put
     * it in the front of its elements.
     */
    public static final Comparator<AclEntry> ACL_ENTRY_COMPARATOR =
            (entry1, entry2) -> ComparisonChain.start()
                    .compare(entry1.getScope(), entry2.getScope(),
                            Ordering.explicit(AclEntryScope.ACCESS, AclEntryScope.DEFAULT))
                    .compare(entry1.getType(), entry2.getType(),
                            Ordering.explicit(AclEntryType.USER, AclEntryType.GROUP,
                                    AclEntryType.MASK, AclEntryType.OTHER))
                    .compare(entry1.getName(), entry2.getName(), Ordering.natural().nullsFirst())
                    .result();

    public static String getAclSpecFromMeta(Map<String, String> meta) {
        return meta.get(PROTON_ACL_KEY);
    }

    /**
     * Drops every existing entry that matches an entry in aclSpec by scope, type and name,
     * ignoring permissions, and returns the rest deduped and sorted. Example: existing
     * user:alice:rwx and group::r-x, minus user:alice:---, leaves group::r-x. An empty aclSpec
     * only dedups and sorts the existing list, and an empty or null existing list is returned as
     * given.
     */
    public static List<AclEntry> removeAndSortedAcl(List<AclEntry> aclSpec,
                                                    List<AclEntry> existingAclSpec) {
        if (null == aclSpec || aclSpec.size() == 0) {
            return dedupAndSortAcl(existingAclSpec);
        }

        if (null == existingAclSpec || existingAclSpec.size() == 0) {
            return existingAclSpec;
        }

        // Remove the given entries from the deduplicated and sorted existing entries.
        TreeSet<AclEntry> aclSpecSet = new TreeSet<>(ACL_ENTRY_COMPARATOR);
        aclSpecSet.addAll(existingAclSpec);
        aclSpec.forEach(aclSpecSet::remove);
        return new ArrayList<>(aclSpecSet);
    }

    /**
     * aclSpec is streamed first, so its entry wins over an existing entry with the same scope,
     * type and name. Example: new user:bob:r-- merged with existing user:bob:rwx gives
     * user:bob:r--.
     */
    public static List<AclEntry> mergeAndSortedAcl(List<AclEntry> aclSpec,
                                                   List<AclEntry> existingAclSpec) {
        if (null == aclSpec || aclSpec.size() == 0) {
            return dedupAndSortAcl(existingAclSpec);
        }

        if (null == existingAclSpec || existingAclSpec.size() == 0) {
            return dedupAndSortAcl(aclSpec);
        }

        // Concatenate both lists, then dedup and sort the entries.
        return dedupAndSortAcl(Stream.concat(aclSpec.stream(), existingAclSpec.stream()));
    }

    public static List<AclEntry> dedupAndSortAcl(List<AclEntry> aclSpec) {
        return dedupAndSortAcl(aclSpec.stream());
    }

    public static List<AclEntry> dedupAndSortAcl(Stream<AclEntry> aclStream) {
        TreeSet<AclEntry> aclSpecSet = new TreeSet<>(ACL_ENTRY_COMPARATOR);
        aclStream.forEach(aclSpecSet::add);
        return new ArrayList<>(aclSpecSet);
    }

    /**
     * Returns aclSpec plus the entries it lacks: base user, group and other entries built from
     * permission, and a mask when named entries exist. Only ACCESS entries are scanned for base
     * entries, and an access entry with a non-blank name only marks the need for a mask. Example:
     * aclSpec user:alice:rw-, scope ACCESS, permission 0750 gives user::rwx, user:alice:rw-,
     * group::r-x, mask::r-x, other::---.
     */
    public static List<AclEntry> checkAndBuildAcl(List<AclEntry> aclSpec, AclEntryScope scope,
                                                  FsPermission permission) {
        List<AclEntry> accessAclSpec = aclSpec.stream()
                .filter(entry -> entry.getScope().equals(AclEntryScope.ACCESS))
                .collect(Collectors.toList());
        boolean hasUser = false;
        boolean hasGroup = false;
        boolean hasOther = false;
        boolean needMask = false;
        for (AclEntry entry : accessAclSpec) {
            if (!StringUtils.isBlank(entry.getName())) {
                needMask = true;
                continue;
            }
            switch (entry.getType()) {
                case USER:
                    hasUser = true;
                    break;
                case GROUP:
                    hasGroup = true;
                    break;
                case OTHER:
                    hasOther = true;
                    break;
                default:
                    break;
            }
        }

        List<AclEntry> additionalAclSpec = new ArrayList<>();
        checkAndBuildBasicAcl(scope, permission, hasUser, hasGroup, hasOther, additionalAclSpec);
        // A DEFAULT entry with any non-null name, even a blank one, also calls for a mask.
        List<AclEntry> defaultNamedAclSpec = aclSpec.stream()
                .filter(entry -> entry.getScope().equals(AclEntryScope.DEFAULT) && null != entry.getName())
                .collect(Collectors.toList());
        if (defaultNamedAclSpec.size() > 0) {
            needMask = true;
        }
        if (needMask) {
            // The mask takes the group bits of permission and the caller's scope, so with scope
            // DEFAULT a default mask can be added though no base entries are.
            AclEntry maskEntry = new AclEntry.Builder()
                    .setScope(scope)
                    .setType(AclEntryType.MASK)
                    .setPermission(permission.getGroupAction())
                    .build();
            additionalAclSpec.add(maskEntry);
        }
        // distinct drops only entries equal in every field, permission included, so two entries
        // with the same scope, type and name but different permissions both remain after sorting.
        return Stream.concat(aclSpec.stream(), additionalAclSpec.stream())
                .distinct()
                .sorted(ACL_ENTRY_COMPARATOR)
                .collect(Collectors.toList());
    }

    /**
     * Appends to additionalAclSpec, in user, group, other order, each base entry not flagged
     * present, using the matching bits of permission. Nothing is added unless scope is ACCESS.
     */
    public static void checkAndBuildBasicAcl(AclEntryScope scope, FsPermission permission,
                                             boolean hasUser, boolean hasGroup, boolean hasOther,
                                             List<AclEntry> additionalAclSpec) {
        if (!hasUser && scope == AclEntryScope.ACCESS) {
            AclEntry userEntry = new AclEntry.Builder()
                    .setScope(AclEntryScope.ACCESS)
                    .setType(AclEntryType.USER)
                    .setPermission(permission.getUserAction())
                    .build();
            additionalAclSpec.add(userEntry);
        }
        if (!hasGroup && scope == AclEntryScope.ACCESS) {
            AclEntry groupEntry = new AclEntry.Builder()
                    .setScope(AclEntryScope.ACCESS)
                    .setType(AclEntryType.GROUP)
                    .setPermission(permission.getGroupAction())
                    .build();
            additionalAclSpec.add(groupEntry);
        }
        if (!hasOther && scope == AclEntryScope.ACCESS) {
            AclEntry otherEntry = new AclEntry.Builder()
                    .setScope(AclEntryScope.ACCESS)
                    .setType(AclEntryType.OTHER)
                    .setPermission(permission.getOtherAction())
                    .build();
            additionalAclSpec.add(otherEntry);
        }
    }

    /**
     * True only for the unnamed user, group and other entries of ACCESS scope; named entries,
     * masks and DEFAULT entries are not basic.
     */
    public static boolean isBasicAcl(AclEntry entry) {
        return null == entry.getName()
                && entry.getType() != AclEntryType.MASK
                && entry.getScope() == AclEntryScope.ACCESS;
    }
}
