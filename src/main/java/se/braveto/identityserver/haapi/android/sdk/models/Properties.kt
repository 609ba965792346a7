/*
 * Models typed property payloads that are both Parcelable and serializable to an org.json
 * JSONObject. Each subclass builds its JSON by starting from the base object and chaining put
 * calls, and its toString returns that JSON as text.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

import org.json.JSONObject

import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable

@Parcelize
sealed class Properties : Parcelable, JsonObjectable {
    /**
     * Subclasses call this to get a fresh empty object and add their own fields to it.
     */
    override fun toJsonObject(): JSONObject = JSONObject()

    @Parcelize
    data class OAuthAuthorizationResponse(
        val scope: String?,
        val state: String?,
        val code: String,
        val idToken: String?,
        val rawJsonString: String,
    ) : Properties() {
        override fun toString() = toJsonString()

        // With org.json, put with a null value removes the key, so a null scope, state or idToken
        // is left out of the output rather than written as null.
        override fun toJsonObject(): JSONObject = super.toJsonObject()
            .put("scope", scope)
            .put("state", state)
            .put("code", code)
            .put("idToken", idToken)
            .put("rawJsonString", rawJsonString)
    }

    @Parcelize
    data class Polling(val recipientOfCommunication: String?, val status: PollingStatus) : Properties() {
        override fun toString() = toJsonString()

        /**
         * The status is written as its value property, not as the PollingStatus object.
         */
        override fun toJsonObject(): JSONObject = super.toJsonObject()
            .put("recipientOfCommunication", recipientOfCommunication)
            .put("status", status.value)
    }
}
