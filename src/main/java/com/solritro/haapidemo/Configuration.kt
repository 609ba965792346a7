package com.solritro.haapidemo

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import com.solritro.haapidemo.utils.disableSslTrustVerification
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.flow.first
import kotlinx.serialization.Serializable
import se.braveto.identityserver.haapi.android.sdk.HaapiConfiguration
import se.braveto.identityserver.haapi.android.sdk.OAuthAuthorizationParameters

/**
 * The app's client at the identity server: who it is, where it is sent back to, and the server's
 * endpoints under its base URL.
 */
@Serializable
data class Configuration(
    val clientId: String,
    val redirectURI: String,
    val baseURLString: String,
    val tokenEndpointPath: String,
    val authorizationEndpointPath: String,
    val scope: List<String>
) {
    companion object {
        /** The server's address kept in [configurationDataStore]; when set it replaces [baseURLString]. */
        val BASE_URL = stringPreferencesKey("base_url")

        fun newInstance(clientId: String, redirectURI: String) = Configuration(
            clientId,
            redirectURI,
            baseURLString = "https://login.example.com",
            tokenEndpointPath = "/oauth/v2/oauth-token",
            authorizationEndpointPath = "/oauth/v2/oauth-authorize",
            scope = listOf("openid", "profile")
        )
    }
}

/**
 * The SDK's configuration for this client, at the server address stored in [context]'s
 * configuration data store, if any.
 */
suspend fun Configuration.toHaapiConfiguration(context: Context): HaapiConfiguration {
    val base = context.configurationDataStore.data.first()[Configuration.BASE_URL] ?: baseURLString
    return HaapiConfiguration(
        clientId = clientId,
        baseUri = URI(base),
        tokenEndpointUri = URI(base + tokenEndpointPath),
        authorizationEndpointUri = URI(base + authorizationEndpointPath),
        authorizationParametersProvider = { OAuthAuthorizationParameters(scope = scope) },
        httpHeadersProvider = null,
        appRedirect = redirectURI,
        httpUrlConnectionProvider = { url -> url.openConnection().disableSslTrustVerification() as HttpURLConnection }
    )
}
