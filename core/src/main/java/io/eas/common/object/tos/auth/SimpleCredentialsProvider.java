package io.eas.common.object.tos.auth;

/**
 * @deprecated use {@link io.proton.common.object.auth.SimpleCredentialsProvider} instead.
 */
@Deprecated
public class SimpleCredentialsProvider extends io.proton.common.object.auth.SimpleCredentialsProvider {}
