package se.braveto.identityserver.haapi.android.driver.internal

import java.security.cert.Certificate
import java.util.Base64

/**
 * Each certificate becomes its own BEGIN/END block, and blocks are separated by one newline. An
 * empty list yields an empty string.
 */
internal fun List<Certificate>.toPem(): String {
    return joinToString("\n") {
        "${PEM_HEADER}\n${it.encoded.derToB64()}\n$PEM_FOOTER"
    }
}

private const val PEM_HEADER = "-----BEGIN CERTIFICATE-----"

private const val PEM_FOOTER = "-----END CERTIFICATE-----"

// Base64-encodes the DER bytes and wraps the result at 64 characters per line
private fun ByteArray.derToB64(): String {
    return this.let(Base64.getEncoder()::encodeToString)
        .chunked(64).joinToString("\n")
}
