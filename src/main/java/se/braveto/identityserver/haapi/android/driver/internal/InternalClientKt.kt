package se.braveto.identityserver.haapi.android.driver.internal

import org.json.JSONException
import org.json.JSONObject
import java.io.InputStream
import java.io.OutputStream
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

private val UTF_8 = StandardCharsets.UTF_8

/**
 * This is a single shared instance returned for every parse failure, so callers must not mutate
 * it.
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

internal fun InputStream.getStringFrom(): String =
    this.bufferedReader(UTF_8).use { it.readText() }

/**
 * Values are URL-encoded, with spaces encoded as "+". For example, ("a b", "x&y") becomes
 * "a+b=x%26y". Closing the writer also closes outputStream.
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
 * Returns only the first value. It returns null if the header is absent or has no values.
 */
internal fun dpopNonce(headerFields: Map<String, MutableList<String>>): String?
{
    return headerFields["DPoP-Nonce"]?.firstOrNull()
}
