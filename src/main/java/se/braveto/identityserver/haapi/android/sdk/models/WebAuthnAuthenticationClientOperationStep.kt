/*
 * Holds a WebAuthn authentication client-operation step together with its action model, and
 * serializes it to JSON and to an Android Parcel. The JSON form adds the action model to the
 * inherited representation serialization. The parcel layout is the action model, the metadata flag
 * and metadata, the type name, count-prefixed actions, links and messages, and then properties;
 * createFromParcel reads them in exactly that order. Unlike UserConsentStep, this class carries
 * type and properties in the parcel instead of fixing them.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import android.os.Parcel
import kotlinx.parcelize.parcelableCreator
import android.os.Parcelable
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel

data class WebAuthnAuthenticationClientOperationStep(
    val actionModel: ClientOperationActionModel.WebAuthnAuthentication,
    override val metadata: Metadata?,
    override val type: RepresentationType,
    override val actions: List<Action>,
    override val links: List<Link>,
    override val messages: List<UserMessage>,
    override val properties: Properties?
) : HaapiRepresentation, ClientOperationStep {
    private val publicKey = actionModel.publicKey
    private val fallbackActions = actionModel.fallbackActions

    /**
     * The inherited serialization runs first, and then actionModel is stored under "actionModel";
     * JSONObject.put replaces any value already held under that key.
     */
    override fun toJsonObject(): JSONObject = super.toJsonObject()
        .put("actionModel", actionModel.toJsonObject())

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The action model is written first because the creator reads it before any other field.
        actionModel.writeToParcel(parcel, flags)
        if (metadata == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            metadata.writeToParcel(parcel, flags)
        }
        // The enum constant name is written, not the wire string, because the reader uses
        // RepresentationType.valueOf; for example "POLLING_STEP" is written, not "polling-step".
        parcel.writeString(type.name)
        parcel.writeInt(actions.size)
        actions.forEach { parcel.writeParcelable(it, flags) }
        parcel.writeInt(links.size)
        links.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeInt(messages.size)
        messages.forEach { it.writeToParcel(parcel, flags) }
        // When properties is null, writeParcelable writes a null marker, and readParcelable turns
        // that marker back into null.
        parcel.writeParcelable(properties, flags)
    }

    companion object CREATOR : Parcelable.Creator<WebAuthnAuthenticationClientOperationStep> {
        // Actions are read as written, without rejecting null entries
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel): WebAuthnAuthenticationClientOperationStep {
            // parcelableCreator finds the creator that the kotlinx.parcelize plugin generated for
            // the action model type.
            val actionModel = parcelableCreator<ClientOperationActionModel.WebAuthnAuthentication>().createFromParcel(parcel)
            val metadata = if (parcel.readInt() == 0) null else Metadata.createFromParcel(parcel)
            // The !! throws if no string was stored, and valueOf throws IllegalArgumentException
            // for a name that matches no constant.
            val type = RepresentationType.valueOf(parcel.readString()!!)
            val actionsLength = parcel.readInt()
            // Entries are collected as nullable because readParcelable may return null; the list
            // is then cast to List<Action> without any check.
            val actions = ArrayList<Action?>(actionsLength)
            for (i in 0 until actionsLength) {
                actions.add(
                    parcel.readParcelable<Action>(WebAuthnAuthenticationClientOperationStep::class.java.classLoader)
                )
            }
            val linksLength = parcel.readInt()
            val links = ArrayList<Link>(linksLength)
            for (i in 0 until linksLength) {
                links.add(Link.createFromParcel(parcel))
            }
            val messagesLength = parcel.readInt()
            val messages = ArrayList<UserMessage>(messagesLength)
            for (i in 0 until messagesLength) {
                messages.add(UserMessage.createFromParcel(parcel))
            }
            // The nullable type argument matches the writer, which may have stored a null
            // properties value.
            val properties = parcel.readParcelable<Properties?>(
                WebAuthnAuthenticationClientOperationStep::class.java.classLoader
            )
            return WebAuthnAuthenticationClientOperationStep(
                actionModel,
                metadata,
                type,
                actions as List<Action>,
                links,
                messages,
                properties
            )
        }

        override fun newArray(size: Int): Array<WebAuthnAuthenticationClientOperationStep?> {
            return arrayOfNulls(size)
        }
    }

    override fun toString(): String = toJsonString()
}
