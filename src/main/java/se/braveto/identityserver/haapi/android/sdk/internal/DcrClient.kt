/*
 * Fetches an access token for dynamic client registration by posting a client_credentials grant
 * with the dcr scope and the configured client id to the token endpoint. Transport failures are
 * rethrown by getOrThrow.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

import java.net.HttpURLConnection
import java.net.URI

import kotlin.coroutines.CoroutineContext

import org.json.JSONObject

internal class DcrClient(
    private val clientId: String,
    private val tokenEndpointUri: URI,
    private val httpClient: HttpClient
) {

    suspend fun getDcrAccessToken(onCoroutineContext: CoroutineContext): String {
        val body = mutableMapOf(
            "scope" to "dcr",
            "client_id" to clientId,
            "grant_type" to "client_credentials",
        )

        val dcrAccessTokenResult =
            httpClient.post(tokenEndpointUri, emptyMap(), body, onCoroutineContext).getOrThrow()

        // Only 200 is accepted. Any other status raises IllegalStateException with the code and
        // raw body, and a 200 body without access_token makes getString throw.
        if (dcrAccessTokenResult.responseCode == HttpURLConnection.HTTP_OK) {
            val dcrAccessTokenResponse = JSONObject(dcrAccessTokenResult.response)
            return dcrAccessTokenResponse.getString("access_token")
        } else {
            error(
                "Unexpected status code for DCR access token: " +
                        "${dcrAccessTokenResult.responseCode} - expected ${HttpURLConnection.HTTP_OK}; " +
                        "${dcrAccessTokenResult.response}"
            )
        }
    }
}
