/*
 * Parses a challenge response's JSON body, rejects a missing or blank challenge with
 * UnexpectedTokenAccessException, and pairs the challenge text with the SHA-256 digest of its
 * UTF-8 bytes.
 */
package se.braveto.identityserver.haapi.android.driver.internal

import java.security.MessageDigest
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.driver.UnexpectedTokenAccessException

internal fun extractChallengeFrom(rawJsonBody: String): CatClient.ChallengeResponse {

    // optString returns an empty string when the key is absent, so ensureNonEmpty throws then.
    val challenge = rawJsonBody.let(::JSONObject)
        .optString("challenge")
        .ensureNonEmpty()

    val challengeHash = challenge
        .toByteArray()
        .sha256()

    return CatClient.ChallengeResponse(challenge, challengeHash)
}

private fun ByteArray.sha256() = MessageDigest.getInstance("SHA-256").digest(this)

internal fun String.ensureNonEmpty() : String =
    takeIf(String::isNotBlank) ?: throw UnexpectedTokenAccessException("Missing challenge on challenge request")
