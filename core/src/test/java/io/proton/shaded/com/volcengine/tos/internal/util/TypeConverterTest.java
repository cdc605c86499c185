/*
 * Checks TypeConverter's conversion of strings into the constants for ACLs, storage classes,
 * metadata directives, permissions, canned grantees and grantee types. Each test sets accepted
 * strings beside near misses: a word with other capitalisation, a name that only shares a part
 * with an accepted one, or a word the converter does not list.
 */
package io.proton.shaded.com.volcengine.tos.internal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.proton.shaded.com.volcengine.tos.comm.common.ACLType;
import io.proton.shaded.com.volcengine.tos.comm.common.CannedType;
import io.proton.shaded.com.volcengine.tos.comm.common.GranteeType;
import io.proton.shaded.com.volcengine.tos.comm.common.MetadataDirectiveType;
import io.proton.shaded.com.volcengine.tos.comm.common.PermissionType;
import io.proton.shaded.com.volcengine.tos.comm.common.StorageClassType;

import org.junit.jupiter.api.Test;

/** Wire strings map exactly to their constants; null stays null, anything else is UNKNOWN. */
class TypeConverterTest {
    @Test
    void aclNames() {
        assertEquals(ACLType.ACL_BUCKET_OWNER_ENTRUSTED, TypeConverter.convertACLType("bucket-owner-entrusted"));
        assertEquals(ACLType.ACL_DEFAULT, TypeConverter.convertACLType("default"));
        // A capitalised word gives ACL_UNKNOWN rather than an error or a match that ignores case.
        assertEquals(ACLType.ACL_UNKNOWN, TypeConverter.convertACLType("Private"));
        assertNull(TypeConverter.convertACLType(null));
    }

    @Test
    void storageClassesMatchWholeNames() {
        // ARCHIVE, ARCHIVE_FR and COLD_ARCHIVE all contain the word ARCHIVE, yet each maps to its
        // own constant, so the whole string decides and not a prefix or suffix.
        assertEquals(StorageClassType.STORAGE_CLASS_ARCHIVE, TypeConverter.convertStorageClassType("ARCHIVE"));
        assertEquals(StorageClassType.STORAGE_CLASS_ARCHIVE_FR, TypeConverter.convertStorageClassType("ARCHIVE_FR"));
        assertEquals(StorageClassType.STORAGE_CLASS_COLD_ARCHIVE,
                TypeConverter.convertStorageClassType("COLD_ARCHIVE"));
        // A lowercase name gives the UNKNOWN constant.
        assertEquals(StorageClassType.STORAGE_CLASS_UNKNOWN, TypeConverter.convertStorageClassType("standard"));
        assertNull(TypeConverter.convertStorageClassType(null));
    }

    @Test
    void directivesPermissionsAndGrantees() {
        assertEquals(MetadataDirectiveType.METADATA_DIRECTIVE_REPLACE,
                TypeConverter.convertMetadataDirectiveType("REPLACE"));
        assertEquals(MetadataDirectiveType.METADATA_DIRECTIVE_UNKNOWN,
                TypeConverter.convertMetadataDirectiveType("MOVE"));
        assertEquals(PermissionType.PERMISSION_READ, TypeConverter.convertPermissionType("READ"));
        assertEquals(PermissionType.PERMISSION_READ_ACP, TypeConverter.convertPermissionType("READ_ACP"));
        // READ is accepted but read is not, so permission names are matched with case.
        assertEquals(PermissionType.PERMISSION_UNKNOWN, TypeConverter.convertPermissionType("read"));
        assertEquals(CannedType.CANNED_LOG_DELIVERY, TypeConverter.convertCannedType("LogDelivery"));
        assertEquals(CannedType.CANNED_UNKNOWN, TypeConverter.convertCannedType("Everyone"));
        assertEquals(GranteeType.GRANTEE_USER, TypeConverter.convertGranteeType("CanonicalUser"));
        assertEquals(GranteeType.GRANTEE_UNKNOWN, TypeConverter.convertGranteeType("User"));
        // Null passes through as null rather than becoming UNKNOWN, which keeps a missing field
        // apart from an unrecognised one.
        assertNull(TypeConverter.convertGranteeType(null));
    }
}
