/*
 * Creates a fresh key pair on every call from the config's algorithm name and parameter spec; an
 * unknown algorithm or unsupported spec throws.
 */
package se.braveto.identityserver.haapi.android.driver.internal

import java.security.KeyPair
import java.security.KeyPairGenerator

internal object EphemeralKeyPairGenerator {

    fun generate(keyPairAlgorithmConfig: KeyPairAlgorithmConfig): KeyPair =
        KeyPairGenerator
            .getInstance(keyPairAlgorithmConfig.algorithmType)
            .apply { initialize(keyPairAlgorithmConfig.algorithmParameterSpec) }
            .genKeyPair()
}
