/*
 * Obtains a DPoP-bound access token from the token endpoint with the client_credentials grant,
 * caches it, and signs a fresh DPoP proof for each resource request. getDPoPTokensFor works under
 * one lock: it rejects closed managers and disallowed URIs, reuses the cached token unless it
 * expires within minTokenTtl, and otherwise calls getFreshToken. getFreshToken either gets an
 * attestation token and an attested key pair, or uses a new ephemeral ES256 key and retries once
 * on a DPoP nonce error. Config comes from Builder or MutableConfig, which fill in defaults. A
 * process-wide map keyed by keystore alias admits one open manager per alias until close releases
 * it.
 */
package se.braveto.identityserver.haapi.android.driver

import com.google.firebase.perf.network.FirebasePerfUrlConnection
import se.braveto.identityserver.haapi.android.driver.internal.AttestedKeyPairGenerator
import se.braveto.identityserver.haapi.android.driver.internal.CatClient
import se.braveto.identityserver.haapi.android.driver.internal.DPoPHelper
import se.braveto.identityserver.haapi.android.driver.internal.DriverFollowUpTag
import se.braveto.identityserver.haapi.android.driver.internal.EphemeralKeyPairGenerator
import se.braveto.identityserver.haapi.android.driver.internal.InternalClient
import se.braveto.identityserver.haapi.android.driver.internal.KeyPairAlgorithmConfig
import se.braveto.identityserver.haapi.android.driver.internal.origin
import se.braveto.identityserver.haapi.android.driver.internal.toAuthenticationMethod
import org.jose4j.lang.JoseException
import org.json.JSONException
import org.json.JSONObject
import java.io.Closeable
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.KeyManagementException
import java.security.KeyPair
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.UnrecoverableKeyException
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import java.util.function.Function
import java.util.function.Supplier
import kotlin.concurrent.withLock

/**
 * Entity managing access to a HAAPI DPoP access token.
 * Note that an instance of this class can only be used for a single client instance.
 * Further, only a single instance of it can exist for each [keyStoreAlias]
 * @param config holds the configuration for this token manager
 */
class HaapiTokenManager @JvmOverloads internal constructor(
    private val config: Config,
    private val responseInfoInterceptor: InternalClient.ResponseInfoInterceptor? = null
) : Closeable {
    /**
     * Set only by close and read by throwIfClosed under _dpopAccessInfoLock. Once true it is never
     * reset, so the instance cannot be reused after close.
     */
    private var _closed = false
    /**
     * Null before the first fetch and after close. getDPoPTokensFor and close change it only while
     * holding _dpopAccessInfoLock, and getFreshToken is called only from inside that lock.
     */
    private var _dpopAccessInfo: DPoPAccessTokenInfo? = null

    /**
     * Property initializers and init blocks run in source order, so these checks run before
     * _httpClient and the key pair generator are created.
     */
    init {
        // With None, getFreshToken sends the attestation token as client_assertion, so attestation
        // must be on for the token request to carry a client credential.
        require(
            config.clientAuthenticationMethodConfiguration !is ClientAuthenticationMethodConfiguration.None ||
                    config.useAttestation
        ) {
            "If ClientAuthenticationMethodConfiguration is None then attestation needs to be enabled."
        }
        // putIfAbsent checks and registers in one atomic step. For example, a second manager using
        // the default alias "haapi-entry-alias" fails with IllegalArgumentException until the
        // first one is closed.
        require(tokenManagersByAlias.putIfAbsent(config.keyStoreAlias, this) == null) {
            "KeyStore alias '${config.keyStoreAlias}' is in use"
        }
    }

    /**
     * Carries the configured client authentication method for token requests. getFreshToken builds
     * a separate InternalClient with no authentication method for CatClient.
     */
    private val _httpClient =
        InternalClient(
            config.connectionProvider,
            config.clientAuthenticationMethodConfiguration.toAuthenticationMethod(
                config.clientId,
                config.tokenEndpointUri,
                config.currentTimeMillisProvider
            ),
            responseInfoInterceptor
        )
    /**
     * Creates the attested key under keyStoreAlias in getFreshToken, and close deletes that key.
     */
    private val _attestedKeyPairGenerator = AttestedKeyPairGenerator()
    /**
     * Makes token reuse, refresh and close mutually exclusive, so concurrent callers never fetch
     * two tokens at once.
     */
    private val _dpopAccessInfoLock = ReentrantLock()

    /**
     * Class used for building a token manager instance
     */
    class Builder(private val tokenEndpointUri: URI, private val clientId: String) {
        private var _isAllowedUri: ((URI) -> Boolean)? = null
        private var _keyStoreAlias: String? = null
        private var _minTokenTtl: Duration? = null
        private var _connectionProvider: ((URL) -> HttpURLConnection)? = null
        private var _useAttestation: Boolean = true
        private var _clientAuthenticationMethodConfiguration: ClientAuthenticationMethodConfiguration =
            ClientAuthenticationMethodConfiguration.None
        private var _currentTimeMillisProvider: (() -> Long)? = null

        /**
         * Alias for the [KeyStore], used for persisting keys
         */
        fun setKeyStoreAlias(value: String): Builder {
            _keyStoreAlias = value
            return this
        }

        /**
         * Minimum TTL for access tokens
         */
        fun setMinTokenTtl(value: Duration): Builder {
            _minTokenTtl = value
            return this
        }

        /**
         * Delegate for building URL connections
         */
        fun setConnectionProvider(value: Function<URL, HttpURLConnection>): Builder {
            // Adapts a java.util.function.Function into the Kotlin function type that
            // MutableConfig expects, so Java callers can pass a lambda.
            _connectionProvider = { url -> value.apply(url) }
            return this
        }

        /**
         * Whether to use attestation
         */
        fun setUseAttestation(value: Boolean): Builder {
            _useAttestation = value
            return this
        }

        /**
         * The client authentication method to be used when talking to the authorization server
         */
        fun setClientAuthenticationMethodConfiguration(value: ClientAuthenticationMethodConfiguration): Builder {
            _clientAuthenticationMethodConfiguration = value
            return this
        }

        /**
         * Provides a method that returns the current time milliseconds
         */
        fun setCurrentTimeMillisProvider(value: Supplier<Long>): Builder {
            // The method reference turns the Java Supplier into a Kotlin () -> Long, and the value
            // is unboxed on each call.
            _currentTimeMillisProvider = value::get
            return this
        }

        // Copies every builder field into a MutableConfig. Fields left null are replaced by the
        // defaults in toConfig.
        fun build(): HaapiTokenManager {
            return HaapiTokenManager(tokenEndpointUri, clientId) {
                isAllowedUri = _isAllowedUri
                keyStoreAlias = _keyStoreAlias
                minTokenTtl = _minTokenTtl
                connectionProvider = _connectionProvider
                useAttestation = _useAttestation
                clientAuthenticationMethodConfiguration = _clientAuthenticationMethodConfiguration
                currentTimeMillisProvider = _currentTimeMillisProvider
            }
        }
    }

    /**
     * Class used for building a [Config].
     * Use the method [MutableConfig.toConfig] to obtain the built config
     */
    class MutableConfig(private val tokenEndpointUri: URI, private val clientId: String) {
        /**
         * A null in any of these properties means toConfig chooses the default.
         */
        var isAllowedUri: ((URI) -> Boolean)? = null
        var keyStoreAlias: String? = null
        var minTokenTtl: Duration? = null
        var connectionProvider: ((URL) -> HttpURLConnection)? = null
        var useAttestation: Boolean = true
        var clientAuthenticationMethodConfiguration: ClientAuthenticationMethodConfiguration =
            ClientAuthenticationMethodConfiguration.None
        var currentTimeMillisProvider: (() -> Long)? = null

        /**
         * Returns this instance's config
         */
        fun toConfig(): Config {
            // Copies values into locals so the default lambdas capture them and not this
            // MutableConfig. Later changes to this object therefore do not affect the returned
            // Config.
            val aTokenEndpointUri = tokenEndpointUri
            val aClientId = clientId
            // By default a resource URI is allowed only when its origin() equals the token
            // endpoint's origin().
            val anAllowedUri = isAllowedUri
                ?: { uri: URI ->
                    uri.origin() == aTokenEndpointUri.origin()
                }
            val anAlias = keyStoreAlias ?: "haapi-entry-alias"
            // Defaults to DEFAULT_VALIDITY_DELTA, which is 30 seconds.
            val aMinTokenTtl = minTokenTtl ?: DEFAULT_VALIDITY_DELTA
            val aConnectionProvider = connectionProvider
                ?: { url -> FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection }
            val aUseAttestation = useAttestation
            val aClientAuthenticationMethodConfiguration = clientAuthenticationMethodConfiguration
            // The clock goes to DPoPHelper and to the client authentication method. Token expiry
            // checks use Instant.now() instead.
            val aCurrentTimeMillisProvider = currentTimeMillisProvider ?: { System.currentTimeMillis() }

            return Config(
                aTokenEndpointUri,
                aClientId,
                anAllowedUri,
                anAlias,
                aMinTokenTtl,
                aConnectionProvider,
                aUseAttestation,
                aClientAuthenticationMethodConfiguration,
                aCurrentTimeMillisProvider
            )
        }
    }

    /**
     * Class holding config parameters for [HaapiTokenManager]. See [MutableConfig] for parameter description.
     */
    class Config(
        val tokenEndpointUri: URI,
        val clientId: String,
        internal val isAllowedUri: (URI) -> Boolean,
        val keyStoreAlias: String,
        val minTokenTtl: Duration,
        val connectionProvider: (URL) -> HttpURLConnection,
        val useAttestation: Boolean,
        val clientAuthenticationMethodConfiguration: ClientAuthenticationMethodConfiguration,
        val currentTimeMillisProvider: () -> Long,
    )

    /**
     * expiresOn is an absolute instant, computed in parseTokenResponse when the response is
     * parsed.
     */
    private data class TokenResponse(val accessToken: String, val expiresOn: Instant)

    /**
     * Constructs a HaapiTokenManager using [tokenEndpointUri] and [init].
     * @param tokenEndpointUri URI of the token endpoint.
     * @param clientId Client identifier
     * @param init builder in order to provide additional configuration parameters.
     */
    constructor(
        tokenEndpointUri: URI,
        clientId: String,
        init: MutableConfig.() -> Unit
    ) : this(MutableConfig(tokenEndpointUri, clientId).apply(init).toConfig())

    /**
     * The checked exceptions are declared for Java callers. Kotlin itself does not enforce them.
     */
    @Throws(
        IOException::class,
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        UnrecoverableKeyException::class,
        JoseException::class,
        JSONException::class
    )
    /**
     * Signs a POST proof for the token endpoint with the given key, algorithm and nonce, sends the
     * form, and parses the JSON reply. The returned info keeps the same DPoPHelper, so later
     * resource proofs are signed with the key the token is bound to.
     */
    private fun requestDPoPAccessTokenInfo(
        additionalBody: Map<String, String>,
        keyPair: KeyPair,
        algorithm: String,
        dPopNonce: String?
    ): DPoPAccessTokenInfo {
        val dPopHelper = DPoPHelper(keyPair, algorithm, config.currentTimeMillisProvider)
        /**
         * No access token is passed because this proof accompanies the token request itself.
         */
        val dpopToken = dPopHelper.generateProofToken(
            "POST",
            config.tokenEndpointUri,
            dPopNonce,
            accessToken = null
        )

        val url = config.tokenEndpointUri.toURL()

        /**
         * Converts the map to a sequence of pairs, the shape postAndGetResponse takes.
         */
        val headers = mutableMapOf(
            "Accept" to "application/json",
            "User-Agent" to "Android",
            "DPoP" to dpopToken
        ).map { it.key to it.value }.asSequence()
        val formData = mutableMapOf(
            "client_id" to config.clientId,
            "scope" to "urn:se:braveto:scopes:haapi",
            "grant_type" to "client_credentials"
        )
        /**
         * Entries in additionalBody overwrite base fields with the same key and add fields such as
         * client_assertion or client_attestation.
         */
        formData.putAll(additionalBody)
        val form = formData.map { it.key to it.value }.asSequence()

        val body = _httpClient.postAndGetResponse(url, headers, form).response

        val tokenResponse = parseTokenResponse(body)

        /**
         * Stores the nonce that was sent with this request, which may be null.
         */
        return DPoPAccessTokenInfo(tokenResponse.accessToken, tokenResponse.expiresOn, dPopHelper, dPopNonce)
    }

    /**
     * Returns the DPoP access token and proof information required to access a resource.
     * @param method the HTTP method to be used for the resource request
     * @param uri URI of the resource to be requested
     * @param dpopNonce DPoP nonce to be used at first. If the server replies with a new DPoP nonce to be used
     * then the provided DPoP nonce will be replaced by the received one
     * @return a class containing DPoP tokens
     */
    fun getDPoPTokensFor(
        method: String,
        uri: URI,
        dpopNonce: String? = null
    ): DPoPAccessAndProofTokens {
        // Everything happens inside the lock, so two threads with an expired token trigger only
        // one fetch.
        _dpopAccessInfoLock.withLock {
            throwIfClosed()
            // No token or proof is handed out for a resource that isAllowedUri refuses (by default,
            // one outside the token endpoint's origin).
            require(config.isAllowedUri(uri)) { "Tokens are not allowed for $uri" }
            val dpopAccessInfo =
                _dpopAccessInfo.let {
                    // Refreshes when no token exists or it would expire within minTokenTtl. With
                    // the 30 s default, a token with 20 s left is refreshed and one with 40 s left
                    // is reused.
                    if (it == null || Instant.now().plus(config.minTokenTtl) > it.expiresOn) {
                        // getFreshToken already stores the result; this assignment keeps the cache
                        // set whichever path ran.
                        getFreshToken(dpopNonce).also { result -> _dpopAccessInfo = result }
                    } else {
                        if (dpopNonce != null) {
                            // Changes the cached object in place, so later calls that pass no
                            // nonce keep using this one.
                            it.dpopNonce = dpopNonce
                        }
                        it
                    }
                }
            // Each call signs a new proof bound to this method and URI and to the access token.
            val dpopProofToken = dpopAccessInfo.dpopHelper.generateProofToken(
                method,
                uri,
                dpopAccessInfo.dpopNonce,
                dpopAccessInfo.accessTokenString
            )
            return DPoPAccessAndProofTokens(
                dpopAccessInfo.accessTokenString,
                dpopProofToken,
                dpopAccessInfo.dpopNonce
            )
        }
    }

    /**
     * Marks the manager closed and drops the cached token. It also deletes the attested key when
     * attestation is on and frees the alias so a new manager can register it.
     */
    override fun close() {
        _dpopAccessInfoLock.withLock {
            _closed = true
            _dpopAccessInfo = null
            if (config.useAttestation) {
                _attestedKeyPairGenerator.deleteKeyPair(config.keyStoreAlias)
            }
            tokenManagersByAlias.remove(config.keyStoreAlias)
        }
    }

    /**
     * Fetches a new token and stores it in _dpopAccessInfo. The caller must hold
     * _dpopAccessInfoLock.
     */
    private fun getFreshToken(dpopNonce: String?): DPoPAccessTokenInfo {
        if (config.useAttestation) {
            val catClient = CatClient(
                config.tokenEndpointUri,
                config.clientId,
                InternalClient(config.connectionProvider, null, responseInfoInterceptor)
            )
            // The challenge hash goes into key generation, and the challenge string goes back with
            // the certificate chain to get the attestation token.
            val challengeInfo: CatClient.ChallengeResponse = catClient.requestChallenge()

            val keyPairInfo =
                _attestedKeyPairGenerator.generate(challengeInfo.challengeHash, config.keyStoreAlias)
            // filterNotNull drops null entries from the certificate chain before it is sent.
            val catInfo = catClient.requestCat(challengeInfo.challengeString, keyPairInfo.certificateChain.filterNotNull())
            // With None, the attestation token serves as the client assertion. Any other method
            // already authenticates through _httpClient, so the token is sent as
            // client_attestation.
            val additionalBody = when (config.clientAuthenticationMethodConfiguration) {
                is ClientAuthenticationMethodConfiguration.None -> mapOf(
                    "client_assertion_type" to "urn:se:braveto:attestation:client",
                    "client_assertion" to catInfo.cat
                )

                else -> mapOf("client_attestation" to catInfo.cat)
            }
            // This path uses the nonce returned with the attestation token and ignores the
            // caller's dpopNonce.
            val dpopAccessInfo = requestDPoPAccessTokenInfo(
                additionalBody,
                keyPairInfo.keyPair,
                _attestedKeyPairGenerator.keyPairAlgorithmConfig.jwtAlgorithmName,
                catInfo.dpopNonce
            )
            _dpopAccessInfo = dpopAccessInfo
            return dpopAccessInfo
        } else {
            // Each refresh creates a new in-memory ES256 key that is not kept in the keystore.
            val keyPairAlgorithmConfig = KeyPairAlgorithmConfig.ES256
            val keyPair = EphemeralKeyPairGenerator.generate(keyPairAlgorithmConfig)
            try {
                val dpopAccessInfo = requestDPoPAccessTokenInfo(
                    emptyMap(),
                    keyPair,
                    keyPairAlgorithmConfig.jwtAlgorithmName,
                    dpopNonce
                )
                _dpopAccessInfo = dpopAccessInfo
                return dpopAccessInfo
            } catch (e: UseDPoPNonceException) {
                // retry once with the DPoP nonce sent by the server
                try {
                    val dpopAccessInfo = requestDPoPAccessTokenInfo(
                        emptyMap(),
                        keyPair,
                        keyPairAlgorithmConfig.jwtAlgorithmName,
                        e.dpopNonce
                    )
                    _dpopAccessInfo = dpopAccessInfo
                    return dpopAccessInfo
                } catch (e: UseDPoPNonceException) {
                    // A second nonce demand is logged and rethrown to the caller of
                    // getDPoPTokensFor.
                    HaapiLogger.debug(
                        HaapiTokenManager::class.java,
                        DriverFollowUpTag.HAAPI_DRIVER_FLOW,
                        "Unexpected UseDPoPNonceException after a retry!",
                        e
                    )
                    throw e
                }
            }
        }
    }

    /**
     * access_token, token_type and expires_in must all be present, or JSONObject throws
     * JSONException.
     */
    @Throws(JSONException::class)
    private fun parseTokenResponse(body: String): TokenResponse {
        val jsonObject = JSONObject(body)
        val accessToken = jsonObject.getString("access_token")
        val tokenType = jsonObject.getString("token_type")
        val expiresIn = jsonObject.getLong("expires_in")

        // The comparison is exact and case-sensitive, so a token_type of "Bearer" or "dpop" is
        // rejected.
        if (tokenType != "DPoP") {
            throw UnexpectedTokenAccessException("Unexpected token_type: $tokenType")
        }
        // Example: expires_in 300 gives an expiry 300 s after parsing, and the refresh check in
        // getDPoPTokensFor compares against that instant.
        val expiresOn = Instant.now().plusSeconds(expiresIn)

        return TokenResponse(accessToken, expiresOn)
    }

    /**
     * Called under the lock, so a concurrent close is seen before any token is handed out.
     */
    private fun throwIfClosed() {
        if (_closed) {
            throw IllegalStateException("Token manager is closed and cannot be used")
        }
    }

    /**
     * Class holding a DPoP access token information
     */
    internal data class DPoPAccessTokenInfo(
        val accessTokenString: String,
        val expiresOn: Instant,
        val dpopHelper: DPoPHelper,
        var dpopNonce: String?
    )

    companion object {
        /**
         * Default for [MutableConfig.minTokenTtl].
         */
        val DEFAULT_VALIDITY_DELTA: Duration = Duration.ofSeconds(30)

        /**
         * Shared by every instance in the process. Entries are added in init and removed in close.
         */
        private val tokenManagersByAlias = ConcurrentHashMap<String, HaapiTokenManager>()
    }
}
