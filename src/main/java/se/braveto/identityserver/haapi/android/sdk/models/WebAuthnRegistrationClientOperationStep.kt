/*
 * Holds a server step whose action model is a WebAuthn registration client operation, along with
 * the shared representation parts: metadata, type, actions, links, messages and properties.
 * toJsonObject builds on the HaapiRepresentation JSON by adding an actionModel entry. For Parcel
 * transport, writeToParcel and CREATOR.createFromParcel must handle the fields in the same order.
 * equals and hashCode use the same seven constructor values, so a step rebuilt from a parcel
 * equals the original when each part does.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import android.os.Parcel
import kotlinx.parcelize.parcelableCreator
import android.os.Parcelable

import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel

class WebAuthnRegistrationClientOperationStep(
    val actionModel: ClientOperationActionModel.WebAuthnRegistration,
    override val metadata: Metadata?,
    override val type: RepresentationType,
    override val actions: List<Action>,
    override val links: List<Link>,
    override val messages: List<UserMessage>,
    override val properties: Properties?
) : HaapiRepresentation,
    ClientOperationStep {

    private val requestPublicKey = actionModel.requestPublicKey
    private val platformPublicKey = actionModel.platformPublicKey
    private val crossPlatformPublicKey = actionModel.crossPlatformPublicKey
    private val fallbackActions = actionModel.fallbackActions

    override fun toString() = toJsonString()

    /**
     * The qualified super call picks HaapiRepresentation's implementation, then adds the WebAuthn
     * action model under "actionModel".
     */
    override fun toJsonObject() = super<HaapiRepresentation>.toJsonObject()
        .put("actionModel", actionModel.toJsonObject())

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {

        // The action model is written without a class name because the reader knows its exact type
        // and uses that type's creator. Everything that follows must keep this order to match
        // createFromParcel.
        actionModel.writeToParcel(dest, flags)
        // A 0 or 1 flag before the metadata tells the reader whether a Metadata payload follows.
        if (metadata == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            metadata.writeToParcel(dest, flags)
        }
        // Restored with valueOf, so the stored name must match a RepresentationType constant or
        // reading throws.
        dest.writeString(type.name)
        // Each list is prefixed by its size. Actions go through writeParcelable, which records
        // each element's class so the reader can rebuild the right Action subtype. Links and
        // messages are written raw because their types are fixed.
        dest.writeInt(actions.size)
        for (action in actions) {
            dest.writeParcelable(action, flags)
        }
        dest.writeInt(links.size)
        for (link in links) {
            link.writeToParcel(dest, flags)
        }
        dest.writeInt(messages.size)
        for (message in messages) {
            message.writeToParcel(dest, flags)
        }
        // writeParcelable also encodes null, so no presence flag is needed before properties.
        dest.writeParcelable(properties, flags)
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<WebAuthnRegistrationClientOperationStep> {

            @Suppress("UNCHECKED_CAST")
            override fun createFromParcel(parcel: Parcel): WebAuthnRegistrationClientOperationStep {

                // Each read mirrors a write in writeToParcel. A read out of order would misparse
                // every field after it.
                val actionModel =
                    parcelableCreator<ClientOperationActionModel.WebAuthnRegistration>().createFromParcel(parcel)
                val metadata =
                    if (parcel.readInt() == 0) null else Metadata.CREATOR.createFromParcel(parcel)
                val type = RepresentationType.valueOf(parcel.readString()!!)
                val actionCount = parcel.readInt()
                val actions = ArrayList<Action?>(actionCount)
                for (index in 0 until actionCount) {
                    // readParcelable resolves the recorded Action class name with the class loader
                    // of this creator object's class.
                    actions.add(parcel.readParcelable(javaClass.classLoader))
                }
                val linkCount = parcel.readInt()
                val links = ArrayList<Link>(linkCount)
                for (index in 0 until linkCount) {
                    links.add(Link.CREATOR.createFromParcel(parcel))
                }
                val messageCount = parcel.readInt()
                val messages = ArrayList<UserMessage>(messageCount)
                for (index in 0 until messageCount) {
                    messages.add(UserMessage.CREATOR.createFromParcel(parcel))
                }
                val properties = parcel.readParcelable<Properties>(javaClass.classLoader)

                return WebAuthnRegistrationClientOperationStep(
                    actionModel,
                    metadata,
                    type,
                    actions as List<Action>,
                    links,
                    messages,
                    properties
                )
            }

            override fun newArray(size: Int) = arrayOfNulls<WebAuthnRegistrationClientOperationStep>(size)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WebAuthnRegistrationClientOperationStep) return false

        if (actionModel != other.actionModel) return false
        if (metadata != other.metadata) return false
        if (type != other.type) return false
        if (actions != other.actions) return false
        if (links != other.links) return false
        if (messages != other.messages) return false
        if (properties != other.properties) return false

        return true
    }

    override fun hashCode(): Int {
        // Mixes the same fields that equals compares, multiplying by 31 at each step. A null
        // metadata or properties adds 0, so with metadata null the second step is just 31 times
        // the actionModel hash.
        var result = actionModel.hashCode()
        result = 31 * result + (metadata?.hashCode() ?: 0)
        result = 31 * result + type.hashCode()
        result = 31 * result + actions.hashCode()
        result = 31 * result + links.hashCode()
        result = 31 * result + messages.hashCode()
        result = 31 * result + (properties?.hashCode() ?: 0)
        return result
    }
}
