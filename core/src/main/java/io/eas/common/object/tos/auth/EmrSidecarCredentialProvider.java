package io.eas.common.object.tos.auth;

/**
 * @deprecated use {@link io.proton.common.object.auth.EmrSidecarCredentialProvider} instead.
 */
@Deprecated
public class EmrSidecarCredentialProvider extends io.proton.common.object.auth.EmrSidecarCredentialProvider {}
