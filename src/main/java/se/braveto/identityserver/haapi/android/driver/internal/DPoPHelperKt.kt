package se.braveto.identityserver.haapi.android.driver.internal

import java.net.URI
import java.security.SecureRandom

// Request URI without query and fragment, as used for the DPoP "htu" claim
internal fun htuFrom(uri: URI) = uri.scheme + "://" + uri.authority + uri.path

/**
 * 16 random bytes give a 32-character lowercase hex jti.
 */
internal fun newJti(): String {

    val numberOfBytes = 16

    return ByteArray(numberOfBytes)
        .also { SecureRandom().nextBytes(it) }
        .toHex()
}

/**
 * Negative bytes still print as two digits, e.g. -1 gives "ff".
 */
private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }
