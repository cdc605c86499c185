package io.eas.common.object.tos.auth;

/**
 * @deprecated use {@link io.proton.common.object.auth.DefaultCredentialsProviderChain} instead.
 */
@Deprecated
public class DefaultCredentialsProviderChain extends io.proton.common.object.auth.DefaultCredentialsProviderChain {}
