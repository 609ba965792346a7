/*
 * Builds signed DPoP proof JWTs, one per HTTP request. Each proof carries the method, the target
 * URI, a timestamp from the injected millisecond clock and a fresh random jti. It is signed with
 * the key pair's private key under the configured JWS algorithm. The public key is embedded as a
 * JWK header so the server can verify the proof.
 */
package se.braveto.identityserver.haapi.android.driver.internal

import java.net.URI
import java.nio.charset.StandardCharsets
import java.security.KeyPair
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import org.jose4j.jwk.JsonWebKey
import org.jose4j.jws.JsonWebSignature
import org.jose4j.jwt.JwtClaims
import org.jose4j.jwt.NumericDate

internal class DPoPHelper(private val _keyPair: KeyPair, private val _jwsAlgorithm: String, private val currentTimeMillisProvider: () -> Long) {
    fun generateProofToken(
        method: String,
        uri: URI,
        nonce: String?,
        accessToken: String?
    ): String {
        val jws = JsonWebSignature()
        val claims = JwtClaims()
        claims.jwtId = newJti()
        claims.setClaim("htm", method)
        claims.setClaim("htu", htuFrom(uri))
        claims.issuedAt = NumericDate.fromMilliseconds(currentTimeMillisProvider())

        if (nonce != null) {
            claims.setClaim("nonce", nonce)
        }

        // Binds the proof to the access token through its base64url-encoded SHA-256 hash
        accessToken?.apply {
            val hash = MessageDigest.getInstance("SHA-256")
                .digest(accessToken.toByteArray(StandardCharsets.US_ASCII))
            claims.setClaim("ath", Base64.getUrlEncoder().withoutPadding().encodeToString(hash))
        }

        jws.payload = claims.toJson()
        jws.setHeader("typ", "dpop+jwt")
        // The algorithm has to suit the private key's type, or signing fails in
        // compactSerialization.
        jws.algorithmHeaderValue = _jwsAlgorithm

        jws.key = _keyPair.private
        jws.headers.setJwkHeaderValue("jwk", JsonWebKey.Factory.newJwk(_keyPair.public));

        return jws.compactSerialization
    }
}

// Request URI without query and fragment, as used for the DPoP "htu" claim
internal fun htuFrom(uri: URI) = uri.scheme + "://" + uri.authority + uri.path

internal fun newJti(): String {

    // 16 random bytes yield 32 lowercase hex characters.
    val numberOfBytes = 16

    return ByteArray(numberOfBytes)
        .also { SecureRandom().nextBytes(it) }
        .toHex()
}

/**
 * %02x treats a negative byte as unsigned, so -1 becomes ff.
 */
private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }
