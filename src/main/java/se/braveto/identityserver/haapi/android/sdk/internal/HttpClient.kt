/*
 * Sends HTTP requests through HttpURLConnection objects from an injected provider and returns each
 * outcome as a Result<HttpSuccess> instead of throwing. GET, DELETE, POST and PUT each open a
 * connection, set the verb and whether a body may be written, then pass it to request, which runs
 * on the caller's coroutine context. PATCH goes out as a POST carrying a method-override header.
 * request lets the optional authentication method add credentials, writes any parameters as JSON
 * or form data, and turns the response into an HttpSuccess, including error-status responses read
 * from the error stream, after showing it to the optional interceptor.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

import android.net.Uri
import se.braveto.identityserver.haapi.android.driver.internal.AuthenticationMethod
import se.braveto.identityserver.haapi.android.sdk.HaapiManagerUnsupportedContentTypeException
import se.braveto.identityserver.haapi.android.sdk.toMapStringValues
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

/**
 * The provider controls how each URL is opened. When authenticationMethod is set, request applies
 * it to every request this client sends.
 */
internal class HttpClient (
    private val provider: (url: URL) -> HttpURLConnection,
    val authenticationMethod: AuthenticationMethod?,
    val httpSuccessInterceptor: HttpSuccessInterceptor? = null
) {
    /**
     * The interceptor is called once per response that request builds, whether the body came from
     * the input stream or the error stream.
     */
    interface HttpSuccessInterceptor {
        fun interceptHttpSuccess(httpSuccess: HttpSuccess)
    }

    private suspend fun getOrDelete(
        verb: String,
        uri: URI,
        headers: Map<String, String>,
        onCoroutineContext: CoroutineContext
    ): Result<HttpSuccess> {
        // If the provider or toURL throws, the failure is returned at once, before any request is
        // built.
        val httpURLConnection = try {
            provider(uri.toURL())
        } catch (e: Exception) {
            return Result.failure(e)
        }.apply {
            requestMethod = verb
            doInput = true
            doOutput = false
        }
        return request(
            httpURLConnection,
            headers,
            emptyMap(),
            onCoroutineContext
        )
    }

    suspend fun get(
        uri: URI,
        headers: Map<String, String>,
        onCoroutineContext: CoroutineContext
    ): Result<HttpSuccess> {
        return getOrDelete("GET", uri, headers, onCoroutineContext)
    }
    suspend fun delete(
        uri: URI,
        headers: Map<String, String>,
        onCoroutineContext: CoroutineContext
    ): Result<HttpSuccess> {
        return getOrDelete("DELETE", uri, headers, onCoroutineContext)
    }

    suspend fun post(
        uri: URI,
        headers: Map<String, String>,
        parameters: Map<String, Any>,
        onCoroutineContext: CoroutineContext
    ): Result<HttpSuccess> {
        val httpURLConnection = try {
            provider(uri.toURL())
        } catch (e: Exception) {
            return Result.failure(e)
        }.apply {
            requestMethod = "POST"
            doInput = true
            doOutput = true
        }
        return request(
            httpURLConnection,
            headers,
            parameters,
            onCoroutineContext
        )
    }

    private suspend fun request(
        httpURLConnection: HttpURLConnection,
        headers: Map<String, String>,
        parameters: Map<String, Any>,
        onCoroutineContext: CoroutineContext
    ): Result<HttpSuccess> = withContext(onCoroutineContext) {
        try {
            // These copies let applyCredentialsTo add or change headers and parameters without
            // touching the caller's maps.
            val headersMutable = headers.toMutableMap()
            val parametersMutable = parameters.toMutableMap()
            authenticationMethod?.apply {
                applyCredentialsTo(httpURLConnection, headersMutable, parametersMutable)
            }
            headersMutable.onEach {
                httpURLConnection.setRequestProperty(it.key, it.value)
            }
            if (parametersMutable.isNotEmpty()) {
                // The encoding is picked from the caller's original headers, so a Content-Type
                // added by the authentication method does not change it. Exactly
                // "application/json" gives a JSON body; any other value, or no Content-Type, gives
                // form encoding.
                val bytes = if (headers["Content-Type"] == "application/json") {
                    jsonObject(parametersMutable.toMap()).toString().toByteArray()
                } else {
                    // If toMapStringValues returns null, the thrown
                    // HaapiManagerUnsupportedContentTypeException is caught below and returned as
                    // Result.failure.
                    val builder = Uri.Builder()
                    (parametersMutable.toMapStringValues() ?: throw HaapiManagerUnsupportedContentTypeException(
                        "${headers["Content-Type"]} supports only have Map<String, String>"
                    )).onEach { builder.appendQueryParameter(it.key, it.value) }
                    // appendQueryParameter percent-encodes keys and values, so the built string
                    // looks like "?a=1&b=x%20y". Dropping the "?" leaves the form body
                    // "a=1&b=x%20y".
                    builder.build().toString().replace("?", "").toByteArray()
                }
                httpURLConnection.outputStream.write(bytes)
            }
            // HttpURLConnection throws FileNotFoundException from inputStream when the server
            // answers with an error status such as 404, which sends control to the handler below.
            HttpSuccess(
                httpURLConnection.responseCode,
                httpURLConnection.headerFields,
                httpURLConnection.safeContentType(),
                httpURLConnection.inputStream.bufferedReader().use { it.readText() }
            ).apply {
                httpSuccessInterceptor?.interceptHttpSuccess(this)
            }.let {
                Result.success(it)
            }
        } catch (e: FileNotFoundException) {
            // Error responses are still returned as HttpSuccess, with the body read from the error stream
            HttpSuccess(
                httpURLConnection.responseCode,
                httpURLConnection.headerFields,
                httpURLConnection.safeContentType(),
                // A response without a body has no error stream.
                httpURLConnection.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
            ).apply {
                httpSuccessInterceptor?.interceptHttpSuccess(this)
            }.let {
                Result.success(it)
            }
        } catch (e: Exception) {
            // Every other exception becomes a failure, including encoding errors and I/O errors
            // while connecting or writing.
            Result.failure(e)
        } finally {
            // Disconnecting is safe here because every branch has already read the body into a
            // String.
            httpURLConnection.disconnect()
        }
    }

    suspend fun patch(
        uri: URI,
        headers: Map<String, String>,
        parameters: Map<String, Any>,
        onCoroutineContext: CoroutineContext
    ): Result<HttpSuccess> {
        val headersMutable = headers.toMutableMap()
        // On the wire this is still a POST; the header asks the server to handle it as a PATCH.
        headersMutable["X-HTTP-Method-Override"] = "PATCH"
        return post(
            uri,
            headersMutable,
            parameters,
            onCoroutineContext
        )
    }

    suspend fun put(
        uri: URI,
        headers: Map<String, String>,
        parameters: Map<String, Any>,
        onCoroutineContext: CoroutineContext
    ): Result<HttpSuccess> {
        // This follows the same steps as post, with the verb set to PUT.
        val httpURLConnection = try {
            provider(uri.toURL())
        } catch (e: Exception) {
            return Result.failure(e)
        }.apply {
            requestMethod = "PUT"
            doInput = true
            doOutput = true
        }
        return request(
            httpURLConnection,
            headers,
            parameters,
            onCoroutineContext
        )
    }
}
