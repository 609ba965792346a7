/*
 * Models a client operation step with the generic action model. Unlike the Encap and external
 * browser steps, it takes links and messages from the caller, and only properties is fixed to
 * null. Equality and hashing compare all six constructor values. The JSON is the interface's
 * default object with the action model added under actionModel, and toString returns that JSON
 * string.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import kotlinx.parcelize.Parcelize

import org.json.JSONObject

import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel

/**
 * The Generic Client Operation Step representation.
 */
@Parcelize
class GenericClientOperationStep internal constructor(
    val actionModel: ClientOperationActionModel.Generic,
    override val metadata: Metadata?,
    override val type: RepresentationType,
    override val actions: List<Action>,
    override val links: List<Link>,
    override val messages: List<UserMessage>
) : HaapiRepresentation, ClientOperationStep {

    override val properties: Properties? = null
    override fun toJsonString(): String = super<HaapiRepresentation>.toJsonString()
    /**
     * put returns the same JSONObject, so the expression yields the base object with actionModel
     * added.
     */
    override fun toJsonObject(): JSONObject = super<HaapiRepresentation>.toJsonObject()
        .put("actionModel", actionModel.toJsonObject())

    override fun toString(): String {
        return toJsonString()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Links and messages take part here, because in this class they come from the caller rather
     * than being fixed empty lists.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GenericClientOperationStep) return false
        if (actionModel != other.actionModel) return false
        if (metadata != other.metadata) return false
        if (type != other.type) return false
        if (actions != other.actions) return false
        if (links != other.links) return false
        if (messages != other.messages) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds the six values in constructor order with multiplier 31, and a null metadata adds
        // 0. This matches the fields that equals compares, so equal steps hash the same.
        var result = actionModel.hashCode()
        result = 31 * result + metadata.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + actions.hashCode()
        result = 31 * result + links.hashCode()
        result = 31 * result + messages.hashCode()
        return result
    }
}
