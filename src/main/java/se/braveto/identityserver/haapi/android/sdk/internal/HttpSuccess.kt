package se.braveto.identityserver.haapi.android.sdk.internal

import java.net.HttpURLConnection

/**
 * A response that was read, whatever its status.
 */
data class HttpSuccess(
    val responseCode: Int,
    val headerFields: Map<String?, List<String>>,
    val contentType: String,
    val response: String
)

internal fun HttpURLConnection.safeContentType(): String = contentType ?: ""

private const val TIMEOUT_MILLIS = 30_000

/**
 * Gives a connection without timeouts (which would wait forever) the SDK's timeouts.
 */
internal fun HttpURLConnection.adjustTimeout() {
    if (connectTimeout == 0) connectTimeout = TIMEOUT_MILLIS
    if (readTimeout == 0) readTimeout = TIMEOUT_MILLIS
}

/**
 * The DPoP nonce that the server sent with the response, if any.
 */
internal fun getRefreshedDPoPNonce(httpSuccess: HttpSuccess): String? =
    httpSuccess.headerFields["DPoP-Nonce"]?.firstOrNull()

/**
 * True when the server refused the request for want of its DPoP nonce and sent a new one.
 */
internal fun shouldRetry(httpSuccess: HttpSuccess): Boolean =
    httpSuccess.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED &&
        httpSuccess.headerFields["WWW-Authenticate"].orEmpty().any { it.contains("use_dpop_nonce") } &&
        getRefreshedDPoPNonce(httpSuccess) != null
