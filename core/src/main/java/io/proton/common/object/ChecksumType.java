package io.proton.common.object;

/**
 * Checksum algorithms of files and data chunks. The names must match DataServerProto.ChecksumType,
 * since the two are mapped by name.
 */
public enum ChecksumType {
    /**
     * Any constant added here needs a proto value of the same name.
     */
    CRC32C,
    CRC32,
    /** CRC-64 with the ECMA-182 polynomial, as object stores report it. */
    CRC64ECMA,
    MD5
}
