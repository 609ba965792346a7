package se.braveto.identityserver.haapi.android.sdk.internal

import java.util.Base64
import org.json.JSONObject

/**
 * The objects of the array under [key], each read by [parse]; an absent array gives an empty list.
 */
internal fun <T> JSONObject.list(key: String, parse: (JSONObject) -> T): List<T> {
    val array = optJSONArray(key) ?: return emptyList()
    return List(array.length()) { parse(array.getJSONObject(it)) }
}

/**
 * The string under [key], or null when it is absent or JSON null.
 */
internal fun JSONObject.stringOpt(key: String): String? = if (isNull(key)) null else getString(key)

internal fun String.decodeBase64Url(): ByteArray = Base64.getUrlDecoder().decode(this)

internal fun ByteArray.encodeBase64Url(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(this)

internal fun jsonObject(map: Map<String, Any>): JSONObject = JSONObject(map)
