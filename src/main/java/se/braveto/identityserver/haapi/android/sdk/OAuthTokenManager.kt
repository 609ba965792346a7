/*
 * Exchanges an authorization code or a refresh token for tokens at the configured token endpoint.
 * Each public call builds a form map for its grant and hands it to requestToken. requestToken
 * posts the map, together with the client id, through one HttpClient and parses a JSON reply into
 * a TokenResponse. That HttpClient is created once per manager and reused for every request.
 */
package se.braveto.identityserver.haapi.android.sdk

import java.net.URI

import kotlin.coroutines.CoroutineContext

import org.json.JSONObject

import se.braveto.identityserver.haapi.android.driver.ClientAuthenticationMethodConfiguration
import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.sdk.internal.HttpClient
import se.braveto.identityserver.haapi.android.sdk.internal.HttpSuccess
import se.braveto.identityserver.haapi.android.sdk.internal.adjustTimeout
import se.braveto.identityserver.haapi.android.sdk.internal.SdkFollowUpTag
import se.braveto.identityserver.haapi.android.sdk.internal.TokensParser
import se.braveto.identityserver.haapi.android.sdk.models.oauth.TokenResponse

class OAuthTokenManager internal constructor(
    internal val oauthTokenConfiguration: OAuthTokenConfigurable,
    private val clientAuthenticationMethodConfiguration: ClientAuthenticationMethodConfiguration
) {
    /**
     * Every connection from the configured provider gets adjustTimeout applied before use, and the
     * client authentication method is derived once from both constructor values.
     */
    private val httpClient =
        HttpClient(
            provider = { url ->
                oauthTokenConfiguration.httpUrlConnectionProvider(url)
                    .also { it.adjustTimeout() }
            },
            authenticationMethod = oauthTokenConfiguration.toAuthenticationMethod(
                clientAuthenticationMethodConfiguration
            )
        )

    /**
     * Uses the authorization_code grant; OAuth requires redirect_uri here to equal the one used
     * when the code was issued, so appRedirect must hold that value.
     */
    suspend fun fetchAccessToken(
        authorizationCode: String,
        onCoroutineContext: CoroutineContext
    ): TokenResponse {
        HaapiLogger.debug(
            OAuthTokenManager::class.java,
            SdkFollowUpTag.HAAPI_SDK_OAUTH,
            "fetchAccessToken"
        )

        return requestToken(
            mapOf(
                "grant_type" to "authorization_code",
                "code" to authorizationCode,
                "redirect_uri" to oauthTokenConfiguration.appRedirect
            ),
            onCoroutineContext
        )
    }

    /**
     * Uses the refresh_token grant and sends redirect_uri too, just as the code exchange does.
     */
    suspend fun refreshAccessToken(
        refreshToken: String,
        onCoroutineContext: CoroutineContext
    ): TokenResponse {
        HaapiLogger.debug(
            OAuthTokenManager::class.java,
            SdkFollowUpTag.HAAPI_SDK_OAUTH,
            "refreshAccessToken"
        )

        return requestToken(
            mapOf(
                "grant_type" to "refresh_token",
                "refresh_token" to refreshToken,
                "redirect_uri" to oauthTokenConfiguration.appRedirect
            ),
            onCoroutineContext
        )
    }

    /**
     * The form body starts with client_id and the caller's parameters are added after it, so a
     * caller key named client_id would replace it; neither grant map here contains one.
     */
    private suspend fun postOAuthRequestToUri(
        uri: URI,
        extraRequestParameters: Map<String, String>,
        onCoroutineContext: CoroutineContext
    ): HttpSuccess =
        httpClient.post(
            uri = uri,
            headers = mapOf(
                "Content-Type" to "application/x-www-form-urlencoded",
                "accept" to "application/json"
            ),
            parameters = mutableMapOf(
                "client_id" to oauthTokenConfiguration.clientId
            ).also { it.putAll(extraRequestParameters) },
            onCoroutineContext = onCoroutineContext
        ).getOrThrow()

    /**
     * Shared path for both grants. The content type is compared as an exact string, so only a
     * value equal to application/json is parsed and any other value raises the unsupported
     * content-type exception.
     */
    private suspend fun requestToken(
        parameters: Map<String, String>,
        onCoroutineContext: CoroutineContext
    ): TokenResponse {
        val tokenEndpointUri = oauthTokenConfiguration.tokenEndpointUri
        val result = postOAuthRequestToUri(tokenEndpointUri, parameters, onCoroutineContext)

        // The body is parsed before the content type is checked, so a reply that is not JSON fails
        // here with a JSONException instead.
        val jsonResponse = JSONObject(result.response)

        return when (result.contentType) {
            "application/json" -> {
                HaapiLogger.debug(
                    this::class.java,
                    SdkFollowUpTag.HAAPI_SDK_OAUTH,
                    "Received a requested token."
                )

                TokensParser.parse(jsonResponse)
            }
            else -> throw HaapiManagerUnsupportedContentTypeException(contentType = result.contentType)
        }
    }
}
