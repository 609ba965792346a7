package se.braveto.identityserver.haapi.android.sdk.models.actions

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

import org.json.JSONObject

import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable
import se.braveto.identityserver.haapi.android.sdk.internal.decodeBase64Url

@Parcelize
data class Credential(
    val type: String,
    val idByteArray: ByteArray
) : Parcelable, JsonObjectable {

    override fun toJsonObject(): JSONObject =
        JSONObject()
            .put("type", type)
            .put("idByteArray", idByteArray)

    override fun toString(): String =
        toJsonString()

    companion object {
        // getString throws JSONException when "type" or "id" is absent, so both fields are
        // required.
        internal fun parse(jsonObject: JSONObject): Credential {
            val type = jsonObject.getString("type")
            val id = jsonObject.getString("id")
            // The wire "id" is base64url text; only the decoded bytes are stored.
            val idBytes = id.decodeBase64Url()

            return Credential(type, idBytes)
        }
    }
}
