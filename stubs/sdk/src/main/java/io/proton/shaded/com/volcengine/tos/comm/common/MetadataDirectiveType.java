// Stand-in for the TOS SDK enum of whether a copy keeps or replaces the source's metadata, holding the constants that
// TypeConverter maps wire strings to.
package io.proton.shaded.com.volcengine.tos.comm.common;

public enum MetadataDirectiveType {
    METADATA_DIRECTIVE_COPY,
    METADATA_DIRECTIVE_REPLACE,
    METADATA_DIRECTIVE_UNKNOWN,
}
