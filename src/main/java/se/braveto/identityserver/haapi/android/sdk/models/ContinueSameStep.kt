/*
 * Models a server response that keeps the user on the current step, carrying only optional
 * metadata and user messages. Actions, links and properties are fixed to empty or null, so
 * equality and hashing look only at metadata and messages, and the JSON comes from the interface's
 * default serialization.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import kotlinx.parcelize.Parcelize

import org.json.JSONObject

import se.braveto.identityserver.haapi.android.sdk.models.actions.Action

/**
 * The Continue Same Step representation.
 */
@Parcelize
class ContinueSameStep internal constructor(
    override val metadata: Metadata?,
    override val messages: List<UserMessage>
) : HaapiRepresentation {

    /**
     * The type is fixed rather than passed in, so every instance reports the continue-same-step
     * kind.
     */
    override val type: RepresentationType = RepresentationType.CONTINUE_SAME_STEP
    override val actions: List<Action> = emptyList()
    override val links: List<Link> = emptyList()
    override val properties: Properties? = null
    override fun toJsonObject(): JSONObject = super<HaapiRepresentation>.toJsonObject()
    override fun toJsonString(): String = super<HaapiRepresentation>.toJsonString()
    override fun toString(): String {
        return toJsonString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ContinueSameStep) return false
        if (metadata != other.metadata) return false
        if (messages != other.messages) return false

        return true
    }

    override fun hashCode(): Int {
        // A null metadata hashes to 0 through Kotlin's nullable hashCode, so steps without
        // metadata still hash consistently.
        var result = metadata.hashCode()
        result = 31 * result + messages.hashCode()
        return result
    }
}
