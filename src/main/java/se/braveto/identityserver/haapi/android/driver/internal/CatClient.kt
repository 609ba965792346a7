/*
 * Obtains a client attestation token in two round trips to a "cat" path appended to the token
 * endpoint. A GET carrying the client id fetches a challenge, then a form POST sends that
 * challenge back with the PEM certificate chain and receives the token along with any DPoP nonce.
 * requestChallenge must run before requestCat to supply the challenge string.
 */
package se.braveto.identityserver.haapi.android.driver.internal

import android.net.Uri
import java.net.URI
import java.net.URL
import java.security.cert.Certificate
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.driver.HaapiLogger

internal class CatClient(
    private val tokenEndpointUri: URI,
    private val clientId: String,
    private val httpClient: InternalClient,
) {

    /**
     * challengeHash is the SHA-256 of challengeString, filled in by extractChallengeFrom.
     */
    class ChallengeResponse(val challengeString: String, val challengeHash: ByteArray)

    data class CatResponse(val cat: String, val dpopNonce: String?)

    fun requestChallenge(): ChallengeResponse {

        HaapiLogger.debug(
            this::class.java,
            DriverFollowUpTag.HAAPI_DRIVER_FLOW,
            "Requesting challenge"
        )

        val challengeEndpoint = Uri.parse(tokenEndpointUri.toString()).buildUpon()
            .appendPath("cat")
            .appendQueryParameter("client_id", clientId)
            .build()
            .toString()
            .let(::URL)

        val headers = sequenceOf(
            "Accept" to "application/json",
        )

        val responseBody = httpClient.getString(
            challengeEndpoint,
            headers
        )

        return extractChallengeFrom(responseBody)
    }

    fun requestCat(challenge: String, certChain: List<Certificate>): CatResponse {

        HaapiLogger.debug(
            this::class.java,
            DriverFollowUpTag.HAAPI_DRIVER_FLOW,
            "Replying to challenge and requesting CAT"
        )

        val catEndpoint = Uri.parse(tokenEndpointUri.toString()).buildUpon()
            .appendPath("cat")
            .build()
            .toString()
            .let(::URL)

        val headers = sequenceOf(
            "Accept" to "application/json",
        )

        val formParams = sequenceOf(
            "challenge" to challenge,
            "challenge_response" to certChain.toPem()
        )

        val response = httpClient.postAndGetResponse(
            catEndpoint,
            headers,
            formParams
        )

        // A missing or blank cat field throws; the response's DPoP nonce passes through unchanged,
        // possibly null.
        return response.response.let(::JSONObject).optString("cat")
            .ensureNonEmpty()
            .let { CatResponse(it, response.dpopNonce) }
    }
}
