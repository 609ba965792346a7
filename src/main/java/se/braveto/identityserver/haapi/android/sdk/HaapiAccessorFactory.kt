/*
 * Builds a HaapiAccessor, choosing between an attestation-based setup and a fallback that runs on
 * a dynamically registered client (DCR). The two setters store the DCR and client authentication
 * settings, and create reads them, so they must be called before create. Without a DCR
 * configuration, create returns the attestation accessor at once. With one, create reuses a stored
 * DCR client unless told to clear it. Otherwise it tests attestation by fetching DPoP tokens and,
 * on the listed key or device failures, registers a new client and builds the accessor from its id
 * and secret.
 */
package se.braveto.identityserver.haapi.android.sdk

import java.security.InvalidAlgorithmParameterException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException

import javax.net.ssl.SSLHandshakeException

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONException

import se.braveto.identityserver.haapi.android.driver.ClientAuthenticationMethodConfiguration
import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.driver.HaapiTokenManager
import se.braveto.identityserver.haapi.android.driver.UnexpectedTokenAccessException
import se.braveto.identityserver.haapi.android.driver.UnsupportedDeviceException
import se.braveto.identityserver.haapi.android.driver.internal.AuthenticationMethod
import se.braveto.identityserver.haapi.android.sdk.internal.DcrClient
import se.braveto.identityserver.haapi.android.sdk.internal.DcrRepository
import se.braveto.identityserver.haapi.android.sdk.internal.HttpClient
import se.braveto.identityserver.haapi.android.sdk.internal.adjustTimeout
import se.braveto.identityserver.haapi.android.sdk.internal.SdkFollowUpTag

/**
 * HaapiAccessorFactory is the entry point to build the [HaapiAccessor] (with all its components required
 * to perform HAAPI operations), according to configured parameters.
 *
 * The [haapiConfiguration] is the main configuration that will be used to set all the (mandatory) components
 * in the [HaapiAccessor].
 *
 * @see setClientAuthenticationMethodConfiguration
 * @see setDcrConfiguration
 */
class HaapiAccessorFactory(
    private val haapiConfiguration: HaapiConfiguration
) {
    /**
     * Null means create never touches DCR and always returns the attestation-based accessor.
     */
    private var dcrConfiguration: DcrConfiguration? = null

    /**
     * Used both by the attestation accessor and to authenticate the DCR token request, so it must
     * be set before create.
     */
    private var clientAuthenticationMethodConfiguration: ClientAuthenticationMethodConfiguration =
        ClientAuthenticationMethodConfiguration.None

    /**
     * Sets the [clientAuthenticationMethodConfiguration] to use for client authentication.
     *
     * @return the current HaapiAccessorFactory.
     */
    fun setClientAuthenticationMethodConfiguration(
        value: ClientAuthenticationMethodConfiguration
    ): HaapiAccessorFactory {
        this.clientAuthenticationMethodConfiguration = value

        // Returning this lets the setters be chained before calling create.
        return this
    }

    /**
     * Sets the [dcrConfiguration] which is the configuration to use for dynamic client registration.
     *
     * @return the current HaapiAccessorFactory.
     */
    fun setDcrConfiguration(value: DcrConfiguration?): HaapiAccessorFactory {
        this.dcrConfiguration = value

        return this
    }

    /**
     * Both components share the caller's original configuration and client authentication, so
     * attestation stays enabled.
     */
    private fun generateAttestationAccess(): HaapiAccessor {
        HaapiLogger.debug(
            HaapiAccessorFactory::class.java,
            SdkFollowUpTag.HAAPI_SDK_FLOW,
            "Generating an Haapi Accessor."
        )
        return ConcreteHaapiAccessor(
            HaapiManager(
                haapiConfiguration,
                clientAuthenticationMethodConfiguration
            ),
            OAuthTokenManager(haapiConfiguration, clientAuthenticationMethodConfiguration)
        )
    }

    private fun generateFallbackAccess(clientData: DcrRepository.ClientData): HaapiAccessor {
        // Copies the listed settings from haapiConfiguration unchanged and swaps in only the
        // clientId from the registered client.
        val fallbackConfiguration = HaapiConfiguration(
            keyStoreAlias = haapiConfiguration.keyStoreAlias,
            clientId = clientData.clientId,
            baseUri = haapiConfiguration.baseUri,
            tokenEndpointUri = haapiConfiguration.tokenEndpointUri,
            authorizationEndpointUri = haapiConfiguration.authorizationEndpointUri,
            authorizationParametersProvider = haapiConfiguration.authorizationParametersProvider,
            httpHeadersProvider = haapiConfiguration.httpHeadersProvider,
            appRedirect = haapiConfiguration.appRedirect,
            isAutoRedirect = haapiConfiguration.isAutoRedirect,
            httpUrlConnectionProvider = haapiConfiguration.httpUrlConnectionProvider,
            minTokenTtl = haapiConfiguration.minTokenTtl,
            currentTimeMillisProvider = haapiConfiguration.currentTimeMillisProvider,
            revocationEndpointUri = haapiConfiguration.revocationEndpointUri
        )

        // The registered client authenticates with its own secret, replacing whatever method was
        // configured for the template client.
        val confidentialAuthenticationMethodConfiguration = ClientAuthenticationMethodConfiguration.Secret(
            clientData.clientSecret
        )

        // The HaapiManager gets useAttestation = false, and the token manager is built from the
        // registered clientId rather than the original configuration.
        return ConcreteHaapiAccessor(
            HaapiManager(
                fallbackConfiguration,
                confidentialAuthenticationMethodConfiguration,
                useAttestation = false
            ),
            OAuthTokenManager(
                ConcreteOAuthTokenConfigurable(
                    clientData.clientId,
                    fallbackConfiguration.tokenEndpointUri,
                    fallbackConfiguration.appRedirect,
                    fallbackConfiguration.httpUrlConnectionProvider,
                    fallbackConfiguration.currentTimeMillisProvider,
                    fallbackConfiguration.revocationEndpointUri
                ),
                confidentialAuthenticationMethodConfiguration
            )
        )
    }

    /**
     * Runs a full registration in order: get an access token as the template client, register a
     * new client with it, then build the fallback accessor from the result.
     */
    @Throws(SSLHandshakeException::class, JSONException::class)
    private suspend fun generateFallbackAccess(
        dcrConfiguration: DcrConfiguration,
        dcrRepository: DcrRepository,
        onCoroutineContext: CoroutineContext
    ): HaapiAccessor {
        // The token request is made as the original client, using its configured authentication
        // method.
        val dcrClient = DcrClient(
            clientId = haapiConfiguration.clientId,
            tokenEndpointUri = haapiConfiguration.tokenEndpointUri,
            httpClient = HttpClient(
                {
                    // Every connection from the configured provider gets adjustTimeout applied
                    // before use.
                    haapiConfiguration.httpUrlConnectionProvider(it).apply { adjustTimeout() }
                },
                haapiConfiguration.toAuthenticationMethod(
                    clientAuthenticationMethodConfiguration
                ),
                null
            )
        )

        val token = dcrClient.getDcrAccessToken(onCoroutineContext)
        val template = dcrConfiguration.templateClientId
        val clientInfoUri = dcrConfiguration.clientRegistrationEndpointUri

        // The returned ClientData supplies the clientId and clientSecret that the fallback
        // accessor uses.
        val clientData =
            dcrRepository.registerClient(token, template, clientInfoUri, onCoroutineContext)

        return generateFallbackAccess(clientData)
    }

    /**
     * Creates the [HaapiAccessor] that holds all the components to access the HAAPI.
     *
     * This operation checks whether there is a [dcrConfiguration].
     * - If there is none, it generates an Attestation based HaapiAccessor which is ConcreteHaapiAccessor.
     * - If there is one, then it performs the (heavy http calling) logic associated with DCR, generating
     * a new [HaapiAccessor] based on DCR if any.
     *
     * @param shouldClearExistingDcrClient `true` to explicitly remove an existing DCR client, if any.
     * @param onCoroutineContext the context on which heavy operations (like http calling) should execute. Default value is [Dispatchers.IO].
     *
     * @return A [HaapiAccessor] whose configuration is based on whether DCR result, the device integrity/compatibility etc.
     */
    @Throws(
        IllegalArgumentException::class,
        UnexpectedTokenAccessException::class,
        UnsupportedDeviceException::class,
        SSLHandshakeException::class,
        JSONException::class
    )
    /**
     * Network and token work runs on onCoroutineContext, which defaults to Dispatchers.IO.
     */
    suspend fun create(
        shouldClearExistingDcrClient: Boolean = false,
        onCoroutineContext: CoroutineContext = Dispatchers.IO
    ): HaapiAccessor {
        // Without a DCR configuration, no stored client is checked and no probe is made.
        val dcrConfiguration = dcrConfiguration ?: return generateAttestationAccess()

        HaapiLogger.debug(
            HaapiAccessorFactory::class.java,
            SdkFollowUpTag.HAAPI_SDK_FLOW,
            "There is a DCR configuration..."
        )

        val authenticationMethod =
            haapiConfiguration.toAuthenticationMethod(clientAuthenticationMethodConfiguration)
        // Null unless the configured method is mutual TLS, so the repository receives an
        // authentication method only in that case.
        val mtls = authenticationMethod as? AuthenticationMethod.Mtls

        val dcrRepository = DcrRepository(
            provider = {
                haapiConfiguration.httpUrlConnectionProvider(it).apply { adjustTimeout() }
            },
            authenticationMethod = mtls,
            context = dcrConfiguration.context
        )

        // A non-null result means a client was registered earlier for this template id.
        val clientData = dcrRepository
            .getDcrClientDataForTemplateClientId(dcrConfiguration.templateClientId)

        if (clientData != null) {
            // When asked to clear, the stored client is removed and control falls through to the
            // attestation probe, which may register a new client.
            if (shouldClearExistingDcrClient) {
                dcrRepository.removeTemplateClientId(this.dcrConfiguration!!.templateClientId)
                HaapiLogger.debug(
                    HaapiAccessorFactory::class.java,
                    SdkFollowUpTag.HAAPI_SDK_FLOW,
                    "An existing DCR client has been removed."
                )
            } else {
                HaapiLogger.debug(
                    HaapiAccessorFactory::class.java,
                    SdkFollowUpTag.HAAPI_SDK_FLOW,
                    "There is an existing DCR client. Switching to a new Haapi configuration with DCR."
                )

                // Reusing the stored client skips both the attestation probe and any network
                // registration.
                return generateFallbackAccess(clientData)
            }
        }

        HaapiLogger.debug(
            HaapiAccessorFactory::class.java,
            SdkFollowUpTag.HAAPI_SDK_FLOW,
            "There is no DCR client."
        )

        // This token manager exists only to test whether attestation-backed DPoP works on this
        // device.
        val haapiTokenManager = HaapiTokenManager.Builder(
            haapiConfiguration.tokenEndpointUri,
            haapiConfiguration.clientId
        ).setKeyStoreAlias(haapiConfiguration.keyStoreAlias)
            .setConnectionProvider {
                haapiConfiguration.httpUrlConnectionProvider(it).apply { adjustTimeout() }
            }
            .setMinTokenTtl(haapiConfiguration.minTokenTtl)
            .setClientAuthenticationMethodConfiguration(clientAuthenticationMethodConfiguration)
            .setCurrentTimeMillisProvider(haapiConfiguration.currentTimeMillisProvider)
            .build()

        // On success the probe's tokens are thrown away; only the fact that the call did not throw
        // matters.
        try {
            // This call needs to be executed on a thread other than the UI thread.
            withContext(onCoroutineContext) {
                // A throwing call skips the close on the next line, which is why the catch block
                // also closes the manager.
                haapiTokenManager.getDPoPTokensFor("GET", haapiConfiguration.tokenEndpointUri)
                haapiTokenManager.close()
            }

            return generateAttestationAccess()
        } catch (exception: Exception) {
            haapiTokenManager.close()

            // Only the listed exception types, unless they are also an
            // InvalidAlgorithmParameterException, lead to DCR; for example, a KeyStoreException
            // switches, while any other exception is rethrown.
            val shouldSwitchToDcr = when (exception) {
                is UnsupportedDeviceException,
                is NoSuchAlgorithmException,
                is NoSuchProviderException,
                is IllegalArgumentException,
                is KeyStoreException -> exception !is InvalidAlgorithmParameterException
                else -> false
            }

            // Rethrowing keeps network, TLS and token errors visible to the caller instead of
            // hiding them behind a fallback.
            if (!shouldSwitchToDcr) throw exception

            val tag = SdkFollowUpTag.HAAPI_SDK_FLOW
            HaapiLogger.error(
                javaClass,
                tag = tag,
                message = "The device may be jailbroken. Switching to a new Haapi configuration with DCR."
            )

            // Reuses the repository built above, so the newly registered client is stored under
            // the same template id and reused on the next create.
            return generateFallbackAccess(dcrConfiguration, dcrRepository, onCoroutineContext)
        }
    }
}
