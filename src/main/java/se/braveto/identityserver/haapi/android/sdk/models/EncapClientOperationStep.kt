/*
 * Models a client operation step whose action model is the Encap auto-activation variant, holding
 * it with metadata, type and actions. Links and messages are always empty and properties is null,
 * so equality and hashing cover only the four constructor values. The JSON extends the interface's
 * default object with an actionModel entry, and toString returns that JSON.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import kotlinx.parcelize.Parcelize

import org.json.JSONObject

import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel

@Parcelize
class EncapClientOperationStep internal constructor(
    val actionModel: ClientOperationActionModel.EncapAutoActivation,
    override val metadata: Metadata?,
    override val type: RepresentationType,
    override val actions: List<Action>
) : HaapiRepresentation, ClientOperationStep {

    override val links: List<Link> = emptyList()
    override val messages: List<UserMessage> = emptyList()
    override val properties: Properties? = null
    override fun toJsonString(): String = super<HaapiRepresentation>.toJsonString()
    /**
     * put returns the same JSONObject, so the chain yields the base fields with actionModel added.
     */
    override fun toJsonObject(): JSONObject = super<HaapiRepresentation>.toJsonObject()
        .put("actionModel", actionModel.toJsonObject())

    override fun toString(): String {
        return toJsonString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EncapClientOperationStep) return false
        if (actionModel != other.actionModel) return false
        if (metadata != other.metadata) return false
        if (type != other.type) return false
        if (actions != other.actions) return false

        return true
    }

    override fun hashCode(): Int {
        var result = actionModel.hashCode()
        // A null metadata adds 0 here, as Kotlin's nullable hashCode returns 0 for null.
        result = 31 * result + metadata.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + actions.hashCode()
        return result
    }
}
