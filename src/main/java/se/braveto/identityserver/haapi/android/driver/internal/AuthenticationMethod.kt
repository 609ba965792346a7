/*
 * Models the ways a client proves its identity on an outgoing request, and maps configuration onto
 * them. Each variant's applyCredentialsTo changes what the caller passes in. Secret writes a Basic
 * Authorization header, Mtls replaces the connection's socket factory, and SignedJwt adds client
 * assertion parameters. The call therefore has effect only if it runs before the connection is
 * used.
 */
package se.braveto.identityserver.haapi.android.driver.internal

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.security.Key
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.UnrecoverableKeyException
import java.util.Base64
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.jose4j.lang.JoseException
import se.braveto.identityserver.haapi.android.driver.ClientAuthenticationMethodConfiguration

internal sealed class AuthenticationMethod {

	data class Secret(val clientId: String, val secret: String) : AuthenticationMethod() {
		override fun applyCredentialsTo(
			httpURLConnection: HttpURLConnection,
			headers: MutableMap<String, String>,
			parameters: MutableMap<String, Any>
		) {
			val encoder = Base64.getEncoder()

			// For example, clientId "app" and secret "s3" give "Basic " followed by the Base64 of
			// "app:s3", which is "YXBwOnMz".
			headers["Authorization"] = "Basic ${encoder.encodeToString("$clientId:$secret".toByteArray(Charsets.UTF_8))}"
		}
	}

	data class Mtls(
		val clientKeyStore: KeyStore,
		val clientKeyStorePassword: CharArray,
		val serverTrustStore: KeyStore
	) : AuthenticationMethod() {
		@Throws(
			KeyManagementException::class,
			KeyStoreException::class,
			NoSuchAlgorithmException::class,
			UnrecoverableKeyException::class
		)
		override fun applyCredentialsTo(
			httpURLConnection: HttpURLConnection,
			headers: MutableMap<String, String>,
			parameters: MutableMap<String, Any>
		) {
			// Plain HTTP connections have no socket factory to replace, so for them this variant
			// changes nothing and returns silently.
			if (httpURLConnection is HttpsURLConnection) {

				val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
				tmf.init(serverTrustStore)

				val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
				// The password unlocks the private key entries in the client key store, which the
				// key manager offers as the client certificate during the TLS handshake.
				kmf.init(clientKeyStore, clientKeyStorePassword)

				val context = SSLContext.getInstance("SSL")
				context.init(kmf.keyManagers, tmf.trustManagers, null)

				httpURLConnection.sslSocketFactory = context.socketFactory
			}
		}
	}

	data class SignedJwt(
		val subject: String,
		val issuer: String,
		val audience: String,
		val algorithmHeaderValue: String,
		val key: Key,
		val currentTimeMillisProvider: () -> Long
	) : AuthenticationMethod() {
		@Throws(IOException::class, JoseException::class)
		override fun applyCredentialsTo(
			httpURLConnection: HttpURLConnection,
			headers: MutableMap<String, String>,
			parameters: MutableMap<String, Any>
		) {
			// The time is read from the provider on every call, so each request gets a freshly
			// built assertion.
			val jwtClientAssertion = JwtGenerator.buildJWTClientAssertion(subject, issuer, audience, algorithmHeaderValue, key, currentTimeMillisProvider())

			parameters["client_assertion_type"] = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer"
			parameters["client_assertion"] = jwtClientAssertion
		}
	}

	/**
	 * Applies necessary credentials to the provided [HttpURLConnection].
	 */
	@Throws(
		IOException::class,
		KeyManagementException::class,
		KeyStoreException::class,
		NoSuchAlgorithmException::class,
		UnrecoverableKeyException::class,
		JoseException::class
	)
	abstract fun applyCredentialsTo(
		httpURLConnection: HttpURLConnection,
		headers: MutableMap<String, String>,
		parameters: MutableMap<String, Any>
	)
}

internal fun ClientAuthenticationMethodConfiguration.toAuthenticationMethod(
	clientId: String,
	tokenEndpointUri: URI,
	currentTimeMillisProvider: () -> Long
): AuthenticationMethod? {
	// None maps to null, meaning no credentials are applied. The when has no else branch, so
	// adding a configuration type fails to compile until it is mapped here.
	return when (this) {
		is ClientAuthenticationMethodConfiguration.None -> null
		is ClientAuthenticationMethodConfiguration.Secret ->
			AuthenticationMethod.Secret(clientId, secret)
		is ClientAuthenticationMethodConfiguration.Mtls -> {
			AuthenticationMethod.Mtls(clientKeyStore, clientKeyStorePassword, serverTrustStore)
		}

		is ClientAuthenticationMethodConfiguration.SignedJwt -> {
			// The client ID fills both the subject and the issuer, and the token endpoint URI
			// becomes the audience string.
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
