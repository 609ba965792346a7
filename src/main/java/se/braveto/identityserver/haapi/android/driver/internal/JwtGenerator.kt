/*
 * Builds a signed JWT client assertion with jose4j: subject, issuer, audience, a random ID and an
 * expiry are set as claims, then signed with the given key and algorithm into the compact
 * header.payload.signature string.
 */
package se.braveto.identityserver.haapi.android.driver.internal

import org.jose4j.jws.JsonWebSignature
import org.jose4j.jwt.JwtClaims
import org.jose4j.jwt.NumericDate
import java.security.Key
import java.security.SecureRandom

object JwtGenerator
{
    fun buildJWTClientAssertion(
        subject: String,
        issuer: String,
        audience: String,
        algorithmHeaderValue: String,
        key: Key,
        currentTimeMillis: Long,
        secondsToExpire: Long = 5 * 60,
    ): String {
        val jws = JsonWebSignature()

        val claims = JwtClaims()
        claims.subject = subject
        claims.issuer = issuer
        val random = SecureRandom()
        val bytes = ByteArray(16)
        random.nextBytes(bytes)

        // The 16 random bytes become 32 lowercase hex characters; each byte prints as two unsigned
        // digits, e.g. -1 gives 'ff'.
        claims.jwtId = bytes.joinToString("") { "%02x".format(it) }
        claims.setAudience(audience)
        // Expiry counts from the caller's time, e.g. 1_000_000 ms with the default 300 seconds
        // gives exp 1300.
        val expiry = NumericDate.fromMilliseconds(currentTimeMillis)
        expiry.addSeconds(secondsToExpire)
        claims.expirationTime = expiry
        jws.payload = claims.toJson()

        jws.algorithmHeaderValue = algorithmHeaderValue
        jws.key = key
        return jws.compactSerialization
    }

}
