package se.braveto.identityserver.haapi.android.sdk.internal

import org.json.JSONArray
import org.json.JSONObject

/**
 * A model that can be written as JSON.
 */
interface JsonObjectable {
    fun toJsonObject(): JSONObject

    fun toJsonString(): String = toJsonObject().toString()
}

fun List<JsonObjectable>.toJsonArray(): JSONArray = JSONArray(map { it.toJsonObject() })
