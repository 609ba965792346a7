package se.braveto.identityserver.haapi.android.sdk

import java.net.URI

import org.json.JSONObject

import se.braveto.identityserver.haapi.android.sdk.internal.HttpSuccess
import se.braveto.identityserver.haapi.android.sdk.internal.ProblemParser
import se.braveto.identityserver.haapi.android.sdk.internal.RepresentationParser
import se.braveto.identityserver.haapi.android.sdk.models.HaapiResponse
import se.braveto.identityserver.haapi.android.sdk.models.actions.FormField

/**
 * Only strings starting with "https" are kept as they are. Anything else is appended to baseURL
 * with no separator added, so "/authn" becomes base + "/authn".
 */
internal fun String.toHaapiStringURL(baseURL: URI): String =
    if(this.startsWith("https")) this else baseURL.toString() + this

/**
 * getOrThrow rethrows a failed request. The content type must match one of the two strings
 * exactly.
 */
internal fun Result<HttpSuccess>.toHaapiResponse(): HaapiResponse {
    val httpSuccess = this.getOrThrow()
    val jsonResponse = JSONObject(httpSuccess.response)
    return when (httpSuccess.contentType) {
        "application/vnd.auth+json" -> RepresentationParser.parse(jsonResponse)
        "application/problem+json" -> ProblemParser.parse(jsonResponse)
        else -> throw HaapiManagerUnsupportedContentTypeException(httpSuccess.contentType)
    }
}

fun Map<String, Any?>.toMapStringValues(): Map<String, String>? {
    // Returns null as soon as any value, including a null one, is not a String. An empty map
    // passes.
    return if (this.values.firstOrNull { it !is String } != null)
        null
    else
        @Suppress("UNCHECKED_CAST")
        this as Map<String, String>
}

/**
 * The result holds only keys named by form fields, and other parameters are dropped. A non-null
 * supplied value wins. Otherwise an unchecked checkbox is omitted, and other fields fall back to
 * their own non-null value.
 */
fun <T> List<FormField>.curateWithParameters(
    parameters: Map<String, T>
): Map<String, T> {
    val curatedParameters: MutableMap<String, T> = mutableMapOf()
    val nonCuratedParameters: MutableMap<String, T> = parameters.toMutableMap()
    this.forEach {
        if (nonCuratedParameters[it.name] != null) {
            curatedParameters[it.name] = nonCuratedParameters[it.name]!!
            nonCuratedParameters.remove(it.name)
        } else {
            if (it is FormField.Checkbox) {
                if (it.checked) {
                    val value = it.value as? T
                    value?.let { v ->
                        curatedParameters[it.name] = v
                        nonCuratedParameters.remove(it.name)
                    }
                }
            } else {
                val value = it.value as? T
                value?.let { v ->
                    curatedParameters[it.name] = v
                    nonCuratedParameters.remove(it.name)
                }

            }
        }
    }
    return curatedParameters
}
