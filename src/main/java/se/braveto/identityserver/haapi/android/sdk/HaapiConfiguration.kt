/*
 * Carries the SDK's settings as one immutable value: the keystore alias, client id, endpoint URIs,
 * app redirect and optional providers for authorization parameters and HTTP headers. It also holds
 * swappable factories for opening connections and reading the clock. By default, connections are
 * wrapped by Firebase Performance and time comes from the system clock. The revocation endpoint
 * may be left null.
 */
package se.braveto.identityserver.haapi.android.sdk

import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.time.Duration

/**
 * Ten-second value that the constructor uses for minTokenTtl when the caller gives none.
 */
private val DEFAULT_MIN_TOKEN_TTL: Duration = Duration.ofSeconds(10)

/**
 * Used to configure the SDK: what keystore alias to use, what endpoints to interact with, etc.
 */
data class HaapiConfiguration(
        override val keyStoreAlias: String = "haapi-entry-alias",
        override val clientId: String,
        override val baseUri: URI,
        override val tokenEndpointUri: URI,
        override val authorizationEndpointUri: URI,
        override val authorizationParametersProvider: (() -> OAuthAuthorizationParameters)?,
        override val httpHeadersProvider: (() -> Map<String, String>)?,
        override val appRedirect: String,
        override val isAutoRedirect: Boolean = true,
        override val httpUrlConnectionProvider: (URL) -> HttpURLConnection =
                { FirebasePerfUrlConnection.instrument((it.openConnection())) as HttpURLConnection },
        override val minTokenTtl: Duration = DEFAULT_MIN_TOKEN_TTL,
        override val currentTimeMillisProvider: () -> Long = System::currentTimeMillis,
        val revocationEndpointUri: URI? = null
) :  HaapiConfigurable, OAuthTokenConfigurable
