// Stand-in for the TOS SDK enum of the permission of an ACL grant, holding the constants that
// TypeConverter maps wire strings to.
package io.proton.shaded.com.volcengine.tos.comm.common;

public enum PermissionType {
    PERMISSION_FULL_CONTROL,
    PERMISSION_READ,
    PERMISSION_READ_ACP,
    PERMISSION_WRITE,
    PERMISSION_WRITE_ACP,
    PERMISSION_UNKNOWN,
}
