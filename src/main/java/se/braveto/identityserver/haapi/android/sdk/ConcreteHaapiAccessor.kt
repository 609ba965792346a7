/*
 * Holds a HaapiManager and an OAuthTokenManager together as one HaapiAccessor implementation.
 */
package se.braveto.identityserver.haapi.android.sdk

internal class ConcreteHaapiAccessor(
    override val haapiManager: HaapiManager,
    override val oAuthTokenManager: OAuthTokenManager
): HaapiAccessor
