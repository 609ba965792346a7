package se.braveto.identityserver.haapi.android.sdk

import android.net.Uri

/**
 * Parameters that extends the OAuth authorization endpoint call with.
 *
 * @param scope The scope to use when requesting tokens.
 * @param nonce Typically used with `id_token`s, is a bit of application state used
 * to avoid replay-attacks.
 * @param acrValues The acr values to use when requesting authentication.
 * @param extraRequestParameters Extra parameters to add to the authorization endpoint request.
 */
data class OAuthAuthorizationParameters(
    private val scope: List<String> = emptyList(),
    private val nonce: String? = null,
    private val acrValues: List<String> = emptyList(),
    private var extraRequestParameters: Map<String, String> = emptyMap()
) {
    /**
     * Empty lists and a null nonce add no parameter at all. Scope and acr values are joined with
     * single spaces, so ["openid", "profile"] becomes "openid profile".
     */
    internal fun appendTo(uriBuilder: Uri.Builder) {
        if (scope.isNotEmpty()) {
            uriBuilder.appendQueryParameter("scope", scope.joinToString(" "))
        }

        if (nonce != null) {
            uriBuilder.appendQueryParameter("nonce", nonce)
        }

        if (acrValues.isNotEmpty()) {
            uriBuilder.appendQueryParameter("acr_values", acrValues.joinToString(" "))
        }

        // These are appended after the built-in ones. A key such as "scope" therefore appears
        // twice in the query rather than replacing it.
        for (parameter in extraRequestParameters) {
            uriBuilder.appendQueryParameter(parameter.key, parameter.value)
        }
    }
}
