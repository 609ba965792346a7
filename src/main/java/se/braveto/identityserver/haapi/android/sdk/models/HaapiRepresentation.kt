package se.braveto.identityserver.haapi.android.sdk.models

import android.os.Parcelable
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.toJsonArray
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action

/**
 * Interface representing a HAAPI UI Metadata
 */
interface HaapiRepresentation : HaapiResponse, Parcelable {

    /**
     * Type of HAAPI representation.
     */
    val type: RepresentationType

    /**
     * Key value data of the representation.
     */
    val properties: Properties?

    /**
     * Path to a resource that’s part of the authentication step session state.
     */
    val actions: List<Action>

    /**
     * Link to another resource that’s allowed based on the user’s current level of authentication.
     */
    val links: List<Link>

    /**
     * Information relevant to the request.
     */
    val messages: List<UserMessage>

    /**
     * Builds on the object from HaapiResponse, which already holds "metadata". With org.json,
     * putting a null value removes the key, so a null properties value leaves "properties" out
     * entirely.
     */
    override fun toJsonObject(): JSONObject {
        return super.toJsonObject()
            .put("type", type.name)
            .put("properties", properties?.toJsonObject())
            .put("actions", actions.toJsonArray())
            .put("links", links.toJsonArray())
            .put("messages", messages.toJsonArray())
    }
}
