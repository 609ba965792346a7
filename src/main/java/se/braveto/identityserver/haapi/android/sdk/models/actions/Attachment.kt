/*
 * Parcelable value type for an attachment name, serialised as a JSON object whose only key is
 * "name".
 */
package se.braveto.identityserver.haapi.android.sdk.models.actions

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

import org.json.JSONObject

import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable

@Parcelize
data class Attachment(val name: String) : Parcelable, JsonObjectable {

    override fun toJsonObject(): JSONObject =
        JSONObject().put("name", this.name)

    /**
     * The string form delegates to toJsonString.
     */
    override fun toString(): String = toJsonString()
}
