package io.proton.common.object.tos;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.object.ChecksumInfo;
import io.proton.common.object.ChecksumType;
import io.proton.common.util.Bytes;
import io.proton.shaded.com.google.common.base.Joiner;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.volcengine.tos.comm.TosHeader;

import java.util.Map;
import java.util.TreeMap;

/**
 * Helpers that turn TOS responses into the program's values: object checksums out of response
 * headers, the checksum settings, and the user agent the client reports.
 */
public class TOSUtils {
    /** The checksum types TOS keeps for every object. */
    private static final ChecksumType[] SUPPORTED = {ChecksumType.CRC64ECMA, ChecksumType.CRC32C};

    private TOSUtils() {
    }

    /**
     * The object's checksum of the configured type, read from the response headers: the header's
     * text in UTF-8, since file checksums are shown as text (CoreChecksum through Bytes.toString).
     *
     * @return the checksum, or null when the response carries none
     */
    public static byte[] parseChecksum(Map<String, String> headers, ChecksumInfo checksumInfo) {
        // Any type other than CRC32C reads the CRC-64 header. The overload below refuses types TOS
        // does not keep.
        String header = checksumInfo.checksumType() == ChecksumType.CRC32C
                ? TosHeader.HEADER_CRC32C : TosHeader.HEADER_CRC64;
        return parseChecksum(checksumInfo.checksumType(), headers.get(header));
    }

    /**
     * A checksum value as TOS gives it (an unsigned decimal number), checked and kept as its text.
     */
    public static byte[] parseChecksum(ChecksumType type, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        switch (type) {
            case CRC64ECMA:
                // Parsing and printing again normalises the text, e.g. "007" becomes "7". A value
                // outside the unsigned 64-bit range throws NumberFormatException.
                return Bytes.toBytes(Long.toUnsignedString(Long.parseUnsignedLong(value)));
            case CRC32C:
                // Must fit unsigned 32 bits, at most 4294967295, or NumberFormatException is
                // thrown.
                return Bytes.toBytes(Integer.toUnsignedString(Integer.parseUnsignedInt(value)));
            default:
                throw new IllegalArgumentException("TOS does not keep checksums of type " + type);
        }
    }

    /**
     * The checksum settings of fs.tos.checksum-type and fs.tos.checksum-algorithm; types other
     * than CRC64ECMA and CRC32C are refused.
     */
    public static ChecksumInfo checksumInfo(Conf conf) {
        String typeName = conf.get(ConfKeys.TOS_CHECKSUM_TYPE);
        ChecksumType type = null;
        for (ChecksumType t : SUPPORTED) {
            // Case-insensitive, so "crc32c" matches. A null or unknown name matches nothing and
            // fails the check below.
            if (t.name().equalsIgnoreCase(typeName)) {
                type = t;
            }
        }
        Preconditions.checkArgument(type != null, "Checksum type %s is not supported by TOS, use one of %s",
                typeName, Joiner.on(", ").join(SUPPORTED));
        return ChecksumInfo.of(conf.get(ConfKeys.TOS_CHECKSUM_ALGORITHM), type);
    }

    /**
     * "&lt;product&gt;/&lt;version&gt; (k1=v1; k2=v2)": the product of fs.tos.user.agent.product-name and
     * -version, then RuntimeUtil's facts of this process in key order.
     */
    public static String userAgent(Conf conf) {
        String product = conf.get(ConfKeys.TOS_USER_AGENT_PRODUCT_NAME) + "/"
                + conf.get(ConfKeys.TOS_USER_AGENT_PRODUCT_VERSION);
        // TreeMap sorts the keys so the string is stable, e.g. "name/ver (a=1; b=2)". With no
        // facts the parentheses are left out.
        Map<String, String> runtime = new TreeMap<>(RuntimeUtil.extractRuntimeInfo(conf));
        return runtime.isEmpty() ? product : product + " (" + Joiner.on("; ").withKeyValueSeparator("=").join(runtime) + ")";
    }
}
