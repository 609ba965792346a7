/*
 * Parcelable credential made of a type string and raw id bytes. parse reads the id as a string and
 * decodes it with decodeBase64Url. toJsonObject encodes the bytes again with encodeBase64Url.
 */
package se.braveto.identityserver.haapi.android.sdk.models.actions

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

import org.json.JSONObject

import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable
import se.braveto.identityserver.haapi.android.sdk.internal.decodeBase64Url
import se.braveto.identityserver.haapi.android.sdk.internal.encodeBase64Url

@Parcelize
data class Credential(
    val type: String,
    val idByteArray: ByteArray
) : Parcelable, JsonObjectable {

    override fun toJsonObject(): JSONObject =
        JSONObject()
            .put("type", type)
            .put("id", idByteArray.encodeBase64Url())

    override fun toString(): String =
        toJsonString()

    // The id is compared by content, as a ByteArray's own equals compares identity.
    override fun equals(other: Any?): Boolean =
        other is Credential && type == other.type && idByteArray.contentEquals(other.idByteArray)

    /**
     * This uses contentHashCode to match the contentEquals used in equals, so two credentials with
     * the same type and equal id bytes always hash alike.
     */
    override fun hashCode(): Int = 31 * type.hashCode() + idByteArray.contentHashCode()

    companion object {
        // getString throws JSONException when "type" or "id" is absent, so a Credential is never
        // built with missing fields.
        internal fun parse(jsonObject: JSONObject): Credential {
            val type = jsonObject.getString("type")
            val id = jsonObject.getString("id")
            val idBytes = id.decodeBase64Url()

            return Credential(type, idBytes)
        }
    }
}
