package io.proton.common.object.tos.auth;

/**
 * Please use {@link io.proton.common.object.auth.EmrSidecarCredentialProvider} instead of this class.
 */
@Deprecated
public class EmrSidecarCredentialProvider extends io.proton.common.object.auth.EmrSidecarCredentialProvider {
}
