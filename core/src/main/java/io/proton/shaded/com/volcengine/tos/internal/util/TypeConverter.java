/*
 * Maps the string values used for ACLs, storage classes, metadata directives, permissions, canned
 * groups and grantee kinds onto the SDK's enum constants. Every method follows the same pattern. A
 * null input gives null. A value that StringUtils.equals matches against one of a fixed set of
 * literals gives that literal's constant. Any other value falls through to the enum's UNKNOWN
 * constant. The class holds no fields, so the methods share no state and can be called in any
 * order.
 */
package io.proton.shaded.com.volcengine.tos.internal.util;

import io.proton.shaded.com.volcengine.tos.comm.common.ACLType;
import io.proton.shaded.com.volcengine.tos.comm.common.CannedType;
import io.proton.shaded.com.volcengine.tos.comm.common.GranteeType;
import io.proton.shaded.com.volcengine.tos.comm.common.MetadataDirectiveType;
import io.proton.shaded.com.volcengine.tos.comm.common.PermissionType;
import io.proton.shaded.com.volcengine.tos.comm.common.StorageClassType;

public class TypeConverter {

  /**
   * Null maps to null, which keeps it distinct from ACL_UNKNOWN. ACL_UNKNOWN is what any other
   * non-null value that matches none of the nine literals yields, for example "read-only".
   */
  public static ACLType convertACLType(String type) {
    if (type == null) {
      return null;
    }

    if (StringUtils.equals(type, "private")) {
      return ACLType.ACL_PRIVATE;
    }
    if (StringUtils.equals(type, "public-read")) {
      return ACLType.ACL_PUBLIC_READ;
    }
    if (StringUtils.equals(type, "public-read-write")) {
      return ACLType.ACL_PUBLIC_READ_WRITE;
    }
    if (StringUtils.equals(type, "authenticated-read")) {
      return ACLType.ACL_AUTHENTICATED_READ;
    }
    if (StringUtils.equals(type, "bucket-owner-read")) {
      return ACLType.ACL_BUCKET_OWNER_READ;
    }
    if (StringUtils.equals(type, "bucket-owner-full-control")) {
      return ACLType.ACL_BUCKET_OWNER_FULL_CONTROL;
    }
    if (StringUtils.equals(type, "log-delivery-write")) {
      return ACLType.ACL_LOG_DELIVERY_WRITE;
    }
    if (StringUtils.equals(type, "bucket-owner-entrusted")) {
      return ACLType.ACL_BUCKET_OWNER_ENTRUSTED;
    }
    if (StringUtils.equals(type, "default")) {
      return ACLType.ACL_DEFAULT;
    }

    return ACLType.ACL_UNKNOWN;
  }

  /**
   * Seven storage class literals are recognised. A non-null value such as "GLACIER" matches none
   * of them and returns STORAGE_CLASS_UNKNOWN, not null.
   */
  public static StorageClassType convertStorageClassType(String storageClass) {
    if (storageClass == null) {
      return null;
    }

    if (StringUtils.equals(storageClass, "STANDARD")) {
      return StorageClassType.STORAGE_CLASS_STANDARD;
    }
    if (StringUtils.equals(storageClass, "IA")) {
      return StorageClassType.STORAGE_CLASS_IA;
    }
    if (StringUtils.equals(storageClass, "ARCHIVE_FR")) {
      return StorageClassType.STORAGE_CLASS_ARCHIVE_FR;
    }
    if (StringUtils.equals(storageClass, "INTELLIGENT_TIERING")) {
      return StorageClassType.STORAGE_CLASS_INTELLIGENT_TIERING;
    }
    if (StringUtils.equals(storageClass, "COLD_ARCHIVE")) {
      return StorageClassType.STORAGE_CLASS_COLD_ARCHIVE;
    }
    if (StringUtils.equals(storageClass, "DEEP_COLD_ARCHIVE")) {
      return StorageClassType.STORAGE_CLASS_DEEP_COLD_ARCHIVE;
    }
    if (StringUtils.equals(storageClass, "ARCHIVE")) {
      return StorageClassType.STORAGE_CLASS_ARCHIVE;
    }
    return StorageClassType.STORAGE_CLASS_UNKNOWN;
  }

  /**
   * Only "COPY" and "REPLACE" are recognised. Every other non-null directive becomes
   * METADATA_DIRECTIVE_UNKNOWN.
   */
  public static MetadataDirectiveType convertMetadataDirectiveType(String metadataDirectiveType) {
    if (metadataDirectiveType == null) {
      return null;
    }

    if (StringUtils.equals(metadataDirectiveType, "COPY")) {
      return MetadataDirectiveType.METADATA_DIRECTIVE_COPY;
    }
    if (StringUtils.equals(metadataDirectiveType, "REPLACE")) {
      return MetadataDirectiveType.METADATA_DIRECTIVE_REPLACE;
    }

    return MetadataDirectiveType.METADATA_DIRECTIVE_UNKNOWN;
  }

  /**
   * Five permission literals are checked in turn. The first equal one wins, and any non-null value
   * left unmatched gives PERMISSION_UNKNOWN.
   */
  public static PermissionType convertPermissionType(String permissionType) {
    if (permissionType == null) {
      return null;
    }

    if (StringUtils.equals(permissionType, "FULL_CONTROL")) {
      return PermissionType.PERMISSION_FULL_CONTROL;
    }
    if (StringUtils.equals(permissionType, "READ")) {
      return PermissionType.PERMISSION_READ;
    }
    if (StringUtils.equals(permissionType, "READ_ACP")) {
      return PermissionType.PERMISSION_READ_ACP;
    }
    if (StringUtils.equals(permissionType, "WRITE")) {
      return PermissionType.PERMISSION_WRITE;
    }
    if (StringUtils.equals(permissionType, "WRITE_ACP")) {
      return PermissionType.PERMISSION_WRITE_ACP;
    }

    return PermissionType.PERMISSION_UNKNOWN;
  }

  /**
   * Three canned group names are recognised. Any other non-null name gives CANNED_UNKNOWN.
   */
  public static CannedType convertCannedType(String cannedType) {
    if (cannedType == null) {
      return null;
    }

    if (StringUtils.equals(cannedType, "AllUsers")) {
      return CannedType.CANNED_ALL_USERS;
    }
    if (StringUtils.equals(cannedType, "AuthenticatedUsers")) {
      return CannedType.CANNED_AUTHENTICATED_USERS;
    }
    if (StringUtils.equals(cannedType, "LogDelivery")) {
      return CannedType.CANNED_LOG_DELIVERY;
    }
    return CannedType.CANNED_UNKNOWN;
  }

  /**
   * The literal "CanonicalUser" maps to GRANTEE_USER, so the constant's name does not repeat the
   * input literal. "Group" maps to GRANTEE_GROUP, and anything else non-null gives
   * GRANTEE_UNKNOWN.
   */
  public static GranteeType convertGranteeType(String granteeType) {
    if (granteeType == null) {
      return null;
    }

    if (StringUtils.equals(granteeType, "Group")) {
      return GranteeType.GRANTEE_GROUP;
    }
    if (StringUtils.equals(granteeType, "CanonicalUser")) {
      return GranteeType.GRANTEE_USER;
    }
    return GranteeType.GRANTEE_UNKNOWN;
  }
}
