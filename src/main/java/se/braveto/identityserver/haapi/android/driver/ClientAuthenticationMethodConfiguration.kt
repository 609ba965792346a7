/*
 * One of four ways for the client to authenticate at the token endpoint; each subclass holds only
 * what its way needs.
 */
package se.braveto.identityserver.haapi.android.driver

import java.security.Key
import java.security.KeyStore

/**
 * How the client authenticates to the token endpoint.
 */
sealed class ClientAuthenticationMethodConfiguration {
    object None : ClientAuthenticationMethodConfiguration()

    class Secret(val secret: String) : ClientAuthenticationMethodConfiguration()

    /**
     * The client's key store with its password, and a trust store to check the server against.
     */
    class Mtls(
        val clientKeyStore: KeyStore,
        val clientKeyStorePassword: CharArray,
        val serverTrustStore: KeyStore
    ) : ClientAuthenticationMethodConfiguration()

    class SignedJwt(val algorithmHeaderValue: String, val key: Key) : ClientAuthenticationMethodConfiguration()
}
