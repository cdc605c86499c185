// Stand-in for the cloud OpenAPI SDK's STS AssumeRole request: the role to assume, the session
// name and, when set, the lifetime in seconds.
package io.proton.shaded.com.volcengine.model.request;

public class AssumeRoleRequest {
    private String roleTrn;
    private String roleSessionName;
    private Integer durationSeconds;

    public String getRoleTrn() {
        return roleTrn;
    }

    public void setRoleTrn(String roleTrn) {
        this.roleTrn = roleTrn;
    }

    public String getRoleSessionName() {
        return roleSessionName;
    }

    public void setRoleSessionName(String roleSessionName) {
        this.roleSessionName = roleSessionName;
    }

    /** Null when unset, so the service picks the lifetime. */
    public Integer getDurationSeconds() {
        return durationSeconds;
    }

    public void setDurationSeconds(Integer durationSeconds) {
        this.durationSeconds = durationSeconds;
    }
}
