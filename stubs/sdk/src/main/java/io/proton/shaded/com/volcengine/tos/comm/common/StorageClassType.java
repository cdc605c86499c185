// Stand-in for the TOS SDK enum of the storage class of an object or bucket, holding the constants that
// TypeConverter maps wire strings to.
package io.proton.shaded.com.volcengine.tos.comm.common;

/**
 * Unlike the SDK enum, these constants carry no wire string.
 */
public enum StorageClassType {
    STORAGE_CLASS_STANDARD,
    STORAGE_CLASS_IA,
    STORAGE_CLASS_ARCHIVE_FR,
    STORAGE_CLASS_INTELLIGENT_TIERING,
    STORAGE_CLASS_COLD_ARCHIVE,
    STORAGE_CLASS_DEEP_COLD_ARCHIVE,
    STORAGE_CLASS_ARCHIVE,
    STORAGE_CLASS_UNKNOWN,
}
