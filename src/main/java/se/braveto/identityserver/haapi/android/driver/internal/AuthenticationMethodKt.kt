@file:JvmName("AuthenticationMethodKt")

package se.braveto.identityserver.haapi.android.driver.internal

import java.net.URI
import se.braveto.identityserver.haapi.android.driver.ClientAuthenticationMethodConfiguration

internal fun ClientAuthenticationMethodConfiguration.toAuthenticationMethod(
	clientId: String,
	tokenEndpointUri: URI,
	currentTimeMillisProvider: () -> Long
): AuthenticationMethod? {
	// None gives null, so no credentials are applied to token requests.
	return when (this) {
		is ClientAuthenticationMethodConfiguration.None -> null
		is ClientAuthenticationMethodConfiguration.Secret ->
			AuthenticationMethod.Secret(clientId, secret)
		is ClientAuthenticationMethodConfiguration.Mtls -> {
			AuthenticationMethod.Mtls(clientKeyStore, clientKeyStorePassword, serverTrustStore)
		}

		is ClientAuthenticationMethodConfiguration.SignedJwt -> {
			// The client id is both subject and issuer; the audience is the token endpoint URI.
			AuthenticationMethod.SignedJwt(
				clientId,
				clientId,
				tokenEndpointUri.toString(),
				algorithmHeaderValue,
				key,
				currentTimeMillisProvider
			)
		}
	}
}
