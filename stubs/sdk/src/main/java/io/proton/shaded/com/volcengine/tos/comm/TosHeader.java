// Stand-in for the TOS SDK's header names: the response headers the local stand-in client sets on
// object responses (checksums, type, size ...), read back through RequestInfo.getHeader().
package io.proton.shaded.com.volcengine.tos.comm;

public final class TosHeader {
    public static final String HEADER_REQUEST_ID = "x-tos-request-id";
    /** CRC-64/ECMA-182 of the whole object, as an unsigned decimal number. */
    public static final String HEADER_CRC64 = "x-tos-crc64ecma";
    /** CRC32C of the whole object, as an unsigned decimal number. */
    public static final String HEADER_CRC32C = "x-tos-crc32c";
    /** "Appendable" for objects made by append, else "Normal". */
    public static final String HEADER_OBJECT_TYPE = "x-tos-object-type";
    public static final String HEADER_STORAGE_CLASS = "x-tos-storage-class";
    /** "true" for a directory entry of a directory bucket. */
    public static final String HEADER_DIRECTORY = "x-tos-directory";
    public static final String HEADER_NEXT_APPEND_OFFSET = "x-tos-next-append-offset";
    public static final String HEADER_ETAG = "ETag";
    public static final String HEADER_CONTENT_LENGTH = "Content-Length";
    public static final String HEADER_LAST_MODIFIED = "Last-Modified";

    public static final String OBJECT_TYPE_APPENDABLE = "Appendable";
    public static final String OBJECT_TYPE_NORMAL = "Normal";

    private TosHeader() {
    }
}
