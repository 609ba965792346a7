/*
 * Collects the query parameters of an Intent's data URI into a map from name to value, which is
 * empty when the Intent has no data.
 */
package se.braveto.identityserver.haapi.android.sdk.util

import android.content.Intent

import kotlin.collections.emptyMap

/**
 * Extracts all parameters from the supplied [Intent].
 */
fun Intent.extractParameters(): Map<String, String> {
    val uri = this.data ?: return emptyMap()

    val parameters = mutableMapOf<String, String>()

    uri.queryParameterNames.forEach {
        // For a repeated name, only the first value is kept.
        uri.getQueryParameter(it)?.let { param ->
            parameters[it] = param
        }
    }

    return parameters
}
