/*
 * Sends HTTP GET and form-encoded POST requests over connections from the injected provider,
 * letting the optional authentication method add credentials before headers and body are written.
 * Both request methods pass each response's status and headers to the optional interceptor, then
 * require status 200 and a JSON content type, otherwise throwing an exception that extractError
 * builds from the error body. A successful body is read as UTF-8 text, and the POST path wraps it
 * with status, headers and content type in an InternalClientResponse. The top-level helpers handle
 * JSON parsing, stream reading, form encoding and the DPoP-Nonce header lookup that
 * InternalClientResponse also uses.
 */
package se.braveto.identityserver.haapi.android.driver.internal

import se.braveto.identityserver.haapi.android.driver.HaapiException
import se.braveto.identityserver.haapi.android.driver.UnexpectedTokenAccessException
import se.braveto.identityserver.haapi.android.driver.UnsupportedDeviceException
import se.braveto.identityserver.haapi.android.driver.UseDPoPNonceException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONException
import org.json.JSONObject

/**
 * The provider is called once per request, and each connection is disconnected when that request
 * ends.
 */
internal class InternalClient(
    private val provider: (URL) -> HttpURLConnection,
    private val authenticationMethod: AuthenticationMethod?,
    private val responseInfoInterceptor: ResponseInfoInterceptor?
)
{
    internal data class ResponseInfo constructor(
        val statusCode: Int,
        val headers: Map<String, List<String>>
    )

    internal fun interface ResponseInfoInterceptor
    {
        fun interceptResponseInfo(responseInfo: ResponseInfo)
    }

    /**
     * Returns the JSON body of a 200 response. Duplicate header names keep the last value, because
     * associate overwrites earlier keys. The authentication method gets an empty form map here,
     * and anything it adds to that map is dropped.
     */
    fun getString(url: URL, headers: Sequence<Pair<String, String>>): String
    {
        val conn = provider.invoke(url)

        try
        {
            val toAdd = headers.associate { it }.toMutableMap()

            if (this.authenticationMethod != null)
            {
                this.authenticationMethod.applyCredentialsTo(conn, toAdd, mutableMapOf())
            }

            for (header in toAdd)
            {
                conn.setRequestProperty(header.key, header.value)
            }

            conn.connect()

            // The interceptor runs before the status check, so it also sees error responses.
            if (this.responseInfoInterceptor != null)
            {
                this.responseInfoInterceptor.interceptResponseInfo(
                    ResponseInfo(
                        conn.responseCode,
                        conn.headerFields
                    )
                )
            }

            if (conn.responseCode != 200)
            {
                throw extractError(conn)
            }

            // A value such as 'application/json; charset=utf-8' passes the prefix test, while a
            // missing header gives null and fails it.
            if (conn.getHeaderField("Content-Type")?.startsWith("application/json") != true)
            {
                throw UnexpectedTokenAccessException(
                    "Challenge response has content-type '" + conn.getHeaderField(
                        "Content-Type"
                    ) + "', expected 'application/json'"
                )
            }

            return conn.inputStream.getStringFrom()
        }
        finally
        {
            // Runs after a return or any throw, so each connection is released.
            conn.disconnect()
        }
    }

    fun postAndGetResponse(
        url: URL,
        headers: Sequence<Pair<String, String>>,
        form: Sequence<Pair<String, String>>
    ): InternalClientResponse
    {
        val conn = provider.invoke(url)

        try
        {
            conn.requestMethod = "POST"
            conn.doOutput = true

            val toAdd = headers.associate { it }.toMutableMap()
            // LinkedHashMap keeps form fields in the given order, and the Any values let the
            // authentication method add non-string values, which are written with toString.
            val toAddForm = LinkedHashMap<String, Any>(form.associate { it })

            if (this.authenticationMethod != null)
            {
                // Credentials may add headers or form fields, so this has to run before the
                // headers are set and the body is written.
                this.authenticationMethod.applyCredentialsTo(conn, toAdd, toAddForm)
            }

            for (header in toAdd)
            {
                conn.setRequestProperty(header.key, header.value)
            }

            // The body is encoded and its stream closed before the response is read.
            toAddForm.map { it.key to it.value.toString() }.asSequence().writeFormEncoded(conn.outputStream)

            conn.connect()

            if (this.responseInfoInterceptor != null)
            {
                this.responseInfoInterceptor.interceptResponseInfo(
                    ResponseInfo(
                        conn.responseCode,
                        conn.headerFields
                    )
                )
            }

            if (conn.responseCode != 200)
            {
                throw extractError(conn)
            }

            if (conn.getHeaderField("Content-Type")?.startsWith("application/json") != true)
            {
                throw UnexpectedTokenAccessException(
                    "Challenge-reply response has content-type '" + conn.getHeaderField(
                        "Content-Type"
                    ) + "', expected 'application/json'"
                )
            }

            return InternalClientResponse(
                conn.responseCode,
                conn.headerFields,
                conn.contentType,
                conn.inputStream.getStringFrom()
            )
        }
        finally
        {
            conn.disconnect()
        }
    }

    /**
     * Maps an error response to an exception. An empty or absent error body, or a body that is not
     * JSON, gives an empty error code and so the generic exception at the end.
     */
    private fun extractError(conn: HttpURLConnection): HaapiException
    {
        // try and parse an oauth error from the result
        val resultString = conn.errorStream?.getStringFrom() ?: ""

        if (resultString.isNotEmpty())
        {
            // use to generate oauth exception to propagate to callers
            val json = resultString.toJson()

            val error = if (json.has("error")) json["error"].toString() else ""

            when (error)
            {
                "use_dpop_nonce" ->
                {
                    // The server asked for a DPoP nonce, which the caller can only use if the
                    // response carried one in the DPoP-Nonce header.
                    val nonce = dpopNonce(conn.headerFields)
                    return if (nonce != null)
                    {
                        UseDPoPNonceException(nonce)
                    }
                    else
                    {
                        UnexpectedTokenAccessException("Missing DPoP-Nonce in headerFields.")
                    }
                }

                "unsupported_device", "access_denied" ->
                {
                    // Both error codes map to the same exception, using the server's description
                    // when the body has one.
                    return UnsupportedDeviceException(
                        if (json.has("error_description")) "${json["error_description"]}" else "Unsupported device"
                    )
                }
            }
        }

        // Used for every other case, e.g. status 400 with body '{"error":"invalid_grant"}' gives a
        // message holding both.
        return UnexpectedTokenAccessException(
            "Challenge-reply response has status '" + conn.responseCode + "', expected 200: " + resultString
        )
    }
}

private val UTF_8 = StandardCharsets.UTF_8

/**
 * One shared instance is returned for every string that fails to parse.
 */
private val EMPTY_JSON = JSONObject("{}")

internal fun String.toJson(): JSONObject
{
    return try
    {
        JSONObject(this)
    }
    catch (_: JSONException)
    {
        EMPTY_JSON
    }
}

/**
 * Reads the whole stream as UTF-8 and closes it.
 */
internal fun InputStream.getStringFrom(): String =
    this.bufferedReader(UTF_8).use { it.readText() }

/**
 * Encodes names and values with URLEncoder, e.g. ("a b", "c&d") becomes 'a+b=c%26d', joins pairs
 * with '&' and closes the stream; an empty sequence writes an empty body.
 */
internal fun Sequence<Pair<String, String>>.writeFormEncoded(outputStream: OutputStream)
{
    outputStream.bufferedWriter(UTF_8).use {
        it.append(this.joinToString(separator = "&") { form ->
            "${URLEncoder.encode(form.first, UTF_8.name())}=${
                URLEncoder.encode(
                    form.second,
                    UTF_8.name()
                )
            }"
        })
    }
}

/**
 * Returns the first DPoP-Nonce value, or null when the header is absent or has no values.
 */
internal fun dpopNonce(headerFields: Map<String, MutableList<String>>): String?
{
    return headerFields["DPoP-Nonce"]?.firstOrNull()
}
