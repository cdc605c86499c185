// Stand-in for the TOS SDK's string helpers: only the null-safe equals that TypeConverter uses.
package io.proton.shaded.com.volcengine.tos.internal.util;

public final class StringUtils {
    private StringUtils() {
    }

    /** True when both are null or both hold the same characters (case-sensitive). */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
