/*
 * Holds OAuth client settings plus injectable HTTP connection and clock providers.
 */
package se.braveto.identityserver.haapi.android.sdk

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

/**
 * The revocation endpoint is nullable and private, not an interface override.
 */
internal class ConcreteOAuthTokenConfigurable(
    override val clientId: String,
    override val tokenEndpointUri: URI,
    override val appRedirect: String,
    override val httpUrlConnectionProvider: (URL) -> HttpURLConnection,
    override val currentTimeMillisProvider: () -> Long,
    private val revocationEndpointUri: URI?
) : OAuthTokenConfigurable
