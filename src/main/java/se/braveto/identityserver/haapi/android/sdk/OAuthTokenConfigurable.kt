package se.braveto.identityserver.haapi.android.sdk

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import se.braveto.identityserver.haapi.android.driver.ClientAuthenticationMethodConfiguration
import se.braveto.identityserver.haapi.android.driver.internal.toAuthenticationMethod

/**
 * Everything token requests read. appRedirect is sent as redirect_uri on both authorization code
 * and refresh grants.
 */
internal interface OAuthTokenConfigurable {

    /** The URI that should be used for getting tokens. */
    val tokenEndpointUri: URI

    /** The client id (configured in the Braveto Identity Server) that represents the app. */
    val clientId: String

    /**
     * Value must be a valid redirect_uri that is allowed for the client in the Braveto Identity Server.
     */
    val appRedirect: String

    /** A getter of the current time in milliseconds */
    val currentTimeMillisProvider: () -> Long

    /** Method for creating [HttpURLConnection]s for the fetchAccessToken and refreshAccessToken endpoints. */
    val httpUrlConnectionProvider: (URL) -> HttpURLConnection
}

internal fun OAuthTokenConfigurable.toAuthenticationMethod(configuration: ClientAuthenticationMethodConfiguration) =
    configuration.toAuthenticationMethod(clientId, tokenEndpointUri, currentTimeMillisProvider)
