// Stand-in for the TOS SDK's credentials source: the client asks it for a Credential before each
// request, so a refreshed credential is picked up at once.
package io.proton.shaded.com.volcengine.tos.auth;

public interface Credentials {
    Credential credential();
}
