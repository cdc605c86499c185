// Stand-in for the TOS SDK enum of the kind of grantee of an ACL grant, holding the constants that
// TypeConverter maps wire strings to.
package io.proton.shaded.com.volcengine.tos.comm.common;

public enum GranteeType {
    GRANTEE_GROUP,
    GRANTEE_USER,
    GRANTEE_UNKNOWN,
}
