/*
 * Pairs each JWS algorithm name with the elliptic curve spec and key type 'EC', so one entry can
 * set up both key generation and signing.
 */
package se.braveto.identityserver.haapi.android.driver.internal

import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec

internal enum class KeyPairAlgorithmConfig(
    val jwtAlgorithmName: String,
    val algorithmParameterSpec: AlgorithmParameterSpec,
    val algorithmType: String
)  {
    ES256("ES256", ECGenParameterSpec("secp256r1"), "EC"),
    ES384("ES384", ECGenParameterSpec("secp384r1"), "EC"),
    ES512("ES512", ECGenParameterSpec("secp521r1"), "EC") // secp521r1 is actually a 521-bit curve!
}
