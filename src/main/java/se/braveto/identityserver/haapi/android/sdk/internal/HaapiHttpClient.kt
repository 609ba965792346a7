/*
 * Sends HAAPI requests through a wrapped HttpClient, adding DPoP authorization, proof and session
 * headers to each call. Every public verb method first asks the token manager for DPoP tokens
 * bound to its HTTP method and URI and stores the nonce those tokens carry. It then builds the
 * headers and sends the request, and a successful response updates the shared sessionId and
 * dpopNonce state. The next request reads those two fields, so each call depends on the responses
 * that came before it, and reset clears both. When shouldRetry accepts a successful first attempt,
 * the verb method calls itself once more with isRetrying set to true, which fetches fresh tokens
 * using the updated nonce.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

import java.net.URI
import javax.net.ssl.SSLHandshakeException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext
import se.braveto.identityserver.haapi.android.driver.DPoPAccessAndProofTokens
import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.driver.HaapiTokenManager
import se.braveto.identityserver.haapi.android.driver.UnexpectedTokenAccessException

/**
 * An HTTP client implementation which wraps an HttpClient instance to add support for DPoP and
 * other HAAPI concepts.
 */
internal class HaapiHttpClient(
    private val haapiTokenManager: HaapiTokenManager,
    private val httpClient: HttpClient
) {
    /**
     * The client maintains a session id and DPoP nonce received in responses, if available.
     * These are used in all subsequent HAAPI calls.
     */
    private var sessionId: String? = null
    /**
     * Passed to the token manager on each token request. After that request, the nonce carried on
     * the returned tokens overwrites it, and a successful response may overwrite it again through
     * getRefreshedDPoPNonce.
     */
    private var dpopNonce: String? = null

    /**
     * Copies the caller's headers and then sets Authorization, DPoP and Accept, so any caller
     * headers with those names are replaced. Session-Id is added only once a session id has been
     * stored. The input map is left unmodified, which lets a retry start again from the caller's
     * original headers.
     */
    private fun appendHaapiHeaders(
        headers: Map<String, String>,
        dPoPTokens: DPoPAccessAndProofTokens
    ): MutableMap<String, String> {
        val dpopHeader = dPoPTokens.proofTokenString
        val accessTokenValue = dPoPTokens.accessTokenString

        // Read into a local so the null check and the assignment use the same value, because a
        // mutable property cannot be smart-cast.
        val sessionIdCopy = sessionId
        val mutableHeaders = headers.toMutableMap()
        mutableHeaders["Authorization"] = "DPoP $accessTokenValue"
        mutableHeaders["DPoP"] = dpopHeader
        mutableHeaders["Accept"] = "application/vnd.auth+json"
        if (sessionIdCopy != null) {
            mutableHeaders["Session-Id"] = sessionIdCopy
        }

        return mutableHeaders
    }

    private fun tryStoreSessionId(httpSuccess: HttpSuccess) {
        // Takes only the first Set-Session-Id value. A response without this header keeps the
        // current session id instead of clearing it.
        val receivedSessionId = httpSuccess.headerFields["Set-Session-Id"]?.firstOrNull()
        if (receivedSessionId != null && receivedSessionId != sessionId) {
            sessionId = receivedSessionId
        }
    }

    private fun refreshDPoPNonceIfPossible(httpSuccess: HttpSuccess) {
        // A null result leaves the existing nonce in place.
        getRefreshedDPoPNonce(httpSuccess)?.let {
            dpopNonce = it
        }
    }

    /**
     * Only successful responses update the session id and nonce and are logged. A failed Result
     * leaves both fields unchanged.
     */
    private fun processHttpClientResult(httpClientResult: Result<HttpSuccess>) {
        httpClientResult.getOrNull()?.let { httpSuccess ->
            tryStoreSessionId(httpSuccess)
            refreshDPoPNonceIfPossible(httpSuccess)
            HaapiLogger.debug(
                HaapiHttpClient::class.java,
                SdkFollowUpTag.HAAPI_SDK_HTTP,
                "Response = ${httpSuccess.response}"
            )
        }
    }

    /**
     * Generates a fresh set of DPoP tokens for the given HTTP method and URI, using the current DPoP nonce,
     * on the given coroutine context.
     */
    @Throws(
        UnexpectedTokenAccessException::class,
        SSLHandshakeException::class,
        IllegalStateException::class,
        Exception::class
    )
    private suspend fun getDPoPTokensFor(
        httpMethod: String,
        uri: URI,
        onCoroutineContext: CoroutineContext
    ): DPoPAccessAndProofTokens {
        // Runs the token manager call on the context the caller supplies rather than on the
        // current one.
        return withContext(onCoroutineContext) {
            haapiTokenManager.getDPoPTokensFor(httpMethod, uri, dpopNonce = dpopNonce)
        }
    }

    @Throws(
        UnexpectedTokenAccessException::class,
        SSLHandshakeException::class,
        IllegalStateException::class,
        Exception::class
    )
    suspend fun get(
        uri: URI,
        headers: Map<String, String>,
        onCoroutineContext: CoroutineContext, isRetrying: Boolean
    ): Result<HttpSuccess> {
        // Tokens are requested before anything else, so a token failure throws before any request
        // is sent.
        val dPoPTokens = getDPoPTokensFor("GET", uri, onCoroutineContext)

        // always store the dpop nonce
        dpopNonce = dPoPTokens.dpopNonce

        val mutableHeaders = appendHaapiHeaders(headers, dPoPTokens)

        // A failure comes back as a failed Result rather than an exception, and it is returned as
        // is, because the retry check below needs a successful value.
        val httpClientResult: Result<HttpSuccess> = httpClient.get(uri, mutableHeaders, onCoroutineContext)
        // This must run before the retry check, so that the retry sees any session id and nonce
        // from this response.
        processHttpClientResult(httpClientResult)

        // retry once if the successful response asks for it
        return if (!isRetrying && httpClientResult.getOrNull()?.let { shouldRetry(it) } == true) {
            get(uri, headers, onCoroutineContext, true)
        } else httpClientResult
    }

    @Throws(
        UnexpectedTokenAccessException::class,
        SSLHandshakeException::class,
        IllegalStateException::class,
        Exception::class
    )
    suspend fun delete(
        uri: URI,
        headers: Map<String, String>,
        onCoroutineContext: CoroutineContext, isRetrying: Boolean
    ): Result<HttpSuccess> {
        // Follows the same sequence as get, with the proof bound to DELETE.
        val dPoPTokens = getDPoPTokensFor("DELETE", uri, onCoroutineContext)

        // always store the dpop nonce
        dpopNonce = dPoPTokens.dpopNonce

        val mutableHeaders = appendHaapiHeaders(headers, dPoPTokens)

        val httpClientResult: Result<HttpSuccess> = httpClient.delete(uri, mutableHeaders, onCoroutineContext)
        processHttpClientResult(httpClientResult)

        // retry once if the successful response asks for it
        return if (!isRetrying && httpClientResult.getOrNull()?.let { shouldRetry(it) } == true) {
            delete(uri, headers, onCoroutineContext, true)
        } else httpClientResult
    }

    @Throws(
        UnexpectedTokenAccessException::class,
        SSLHandshakeException::class,
        IllegalStateException::class,
        Exception::class
    )
    suspend fun post(
        uri: URI,
        parameters: Map<String, Any>,
        headers: Map<String, String>,
        onCoroutineContext: CoroutineContext, isRetrying: Boolean
    ): Result<HttpSuccess> {
        val dPoPTokens = getDPoPTokensFor("POST", uri, onCoroutineContext)

        // always store the dpop nonce
        dpopNonce = dPoPTokens.dpopNonce

        val mutableHeaders = appendHaapiHeaders(headers, dPoPTokens)

        // Parameters are forwarded unchanged, and a retry resends the same map.
        val httpClientResult: Result<HttpSuccess> = httpClient.post(uri, mutableHeaders, parameters, onCoroutineContext)
        processHttpClientResult(httpClientResult)

        // retry once if the successful response asks for it
        return if (!isRetrying && httpClientResult.getOrNull()?.let { shouldRetry(it) } == true) {
            post(uri, parameters, headers, onCoroutineContext, true)
        } else httpClientResult
    }

    @Throws(
        UnexpectedTokenAccessException::class,
        SSLHandshakeException::class,
        IllegalStateException::class,
        Exception::class
    )
    suspend fun patch(
        uri: URI,
        parameters: Map<String, Any>,
        headers: Map<String, String>,
        onCoroutineContext: CoroutineContext, isRetrying: Boolean
    ): Result<HttpSuccess> {
        // The proof is generated for POST rather than PATCH, which matches the method override
        // header added below.
        val dPoPTokens = getDPoPTokensFor("POST", uri, onCoroutineContext)

        // always store the dpop nonce
        dpopNonce = dPoPTokens.dpopNonce

        val mutableHeaders = appendHaapiHeaders(headers, dPoPTokens)
        // PATCH is sent as POST with a method override header
        mutableHeaders["X-HTTP-Method-Override"] = "PATCH"

        val httpClientResult: Result<HttpSuccess> = httpClient.patch(uri, mutableHeaders, parameters, onCoroutineContext)
        processHttpClientResult(httpClientResult)

        // retry once if the successful response asks for it
        return if (!isRetrying && httpClientResult.getOrNull()?.let { shouldRetry(it) } == true) {
            // The retry passes the caller's original headers, so the new DPoP headers go onto a
            // fresh copy rather than onto this attempt's map.
            patch(uri, parameters, headers, onCoroutineContext, true)
        } else httpClientResult
    }

    @Throws(
        UnexpectedTokenAccessException::class,
        SSLHandshakeException::class,
        IllegalStateException::class,
        Exception::class
    )
    suspend fun put(
        uri: URI,
        parameters: Map<String, Any>,
        headers: Map<String, String>,
        onCoroutineContext: CoroutineContext, isRetrying: Boolean
    ): Result<HttpSuccess> {
        // Follows the same sequence as post, with the proof bound to PUT and no method override
        // header.
        val dPoPTokens = getDPoPTokensFor("PUT", uri, onCoroutineContext)

        // always store the dpop nonce
        dpopNonce = dPoPTokens.dpopNonce

        val mutableHeaders = appendHaapiHeaders(headers, dPoPTokens)

        val httpClientResult: Result<HttpSuccess> = httpClient.put(uri, mutableHeaders, parameters, onCoroutineContext)
        processHttpClientResult(httpClientResult)

        // retry once if the successful response asks for it
        return if (!isRetrying && httpClientResult.getOrNull()?.let { shouldRetry(it) } == true) {
            put(uri, parameters, headers, onCoroutineContext, true)
        } else httpClientResult
    }

    /**
     * Clears both shared fields. The next request then sends no Session-Id, and its token request
     * receives a null nonce.
     */
    fun reset() {
        sessionId = null
        dpopNonce = null
    }
}
