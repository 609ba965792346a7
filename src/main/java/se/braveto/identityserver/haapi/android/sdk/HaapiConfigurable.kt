package se.braveto.identityserver.haapi.android.sdk

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.time.Duration

/**
 * HaapiConfigurable provides the common configurations like [HaapiConfiguration], [DcrConfiguration]
 * has in order to use in various operations like API performance or DCR operation.
 */
interface HaapiConfigurable {
    /**
     * [keyStoreAlias] is an alias identifying the keys used for DPoP.
     */
    val keyStoreAlias: String

    /**
     * [clientId] is the client ID for the app in the Authorization Server.
     */
    val clientId: String

    /**
     * [baseUri] is the absolute base uri in the Authorization Server used for making HAAPI requests
     * like https://myas.example.com/authn/par/shortname-mobile-haapi/
     * "authn" is some path and "shortname-mobile-haapi" is an Authorization Server known application.
     * https://myas.example.com is the host, which simply is the host of the Authorization Server.
     */
    val baseUri: URI

    /**
     * [tokenEndpointUri] is the absolute URI to token endpoint
     */
    val tokenEndpointUri: URI

    /**
     * [authorizationEndpointUri] is the absolute URI to authorization endpoint
     */
    val authorizationEndpointUri: URI

    /**
     * [authorizationParametersProvider] is a lambda that provides the authorization parameters as a response.
     */
    val authorizationParametersProvider: (() -> OAuthAuthorizationParameters)?

    /**
     * [httpHeadersProvider] is a lambda that provides the HTTP headers after a request is made to
     * the AS.
     */
    val httpHeadersProvider: (() -> Map<String, String>)?

    /**
     * [appRedirect] A redirection for the AS. This may be an:
     * - Universal link - a http(s) uri
     * - Deep link
     */
    val appRedirect: String

    /**
     * [isAutoRedirect] indicates whether the response for the AS has to be redirected automatically
     * or not. Usually in HAAPI, the AS responds with a location header. If [isAutoRedirect] is true,
     * this header will be automatically redirected and a new AS response will be available.
     *
     * An example use case of this being true may be to launch CIBA and display the returned resource
     * (maybe an image) directly.
     */
    val isAutoRedirect: Boolean

    /**
     * [httpUrlConnectionProvider] is a lambda that provides a properly configured
     * [HttpURLConnection] ready to make requests.
     */
    val httpUrlConnectionProvider: (url: URL) -> HttpURLConnection

    /**
     * [minTokenTtl] indicates how long an access token has to be valid before it is refreshed.
     */
    val minTokenTtl: Duration
}
