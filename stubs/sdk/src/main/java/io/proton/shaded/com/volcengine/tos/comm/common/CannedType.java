// Stand-in for the TOS SDK enum of the predefined grantee group of an ACL grant, holding the constants that
// TypeConverter maps wire strings to.
package io.proton.shaded.com.volcengine.tos.comm.common;

public enum CannedType {
    CANNED_ALL_USERS,
    CANNED_AUTHENTICATED_USERS,
    CANNED_LOG_DELIVERY,
    CANNED_UNKNOWN,
}
