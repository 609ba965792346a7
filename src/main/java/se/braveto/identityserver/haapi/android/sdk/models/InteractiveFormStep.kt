package se.braveto.identityserver.haapi.android.sdk.models

import android.os.Parcel
import android.os.Parcelable
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action

/**
 * Data class holding a representation of a step that requires some user input with the HAAPI
 *
 * @property type Type of HAAPI representation
 * @property metadata Data containing the status of the request
 * @property actions Path to a resource that’s part of the authentication step session state
 * @property messages Information relevant to the request
 * @property links Link to another resource that’s allowed based on the user’s current level of authentication
 */
data class InteractiveFormStep internal constructor(
    override val type: RepresentationType,
    override val metadata: Metadata?,
    override val actions: List<Action.Form>,
    override val messages: List<UserMessage>,
    override val links: List<Link>
) : HaapiRepresentation {

    /**
     * Always null and never written to the parcel, so a rebuilt step has no properties either.
     */
    override val properties: Properties? = null

    override fun toString(): String {
        return toJsonString()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Order here is type, metadata flag, actions, messages, links. Messages come before links,
     * unlike GenericRepresentationStep, and createFromParcel reads in this same order.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(type.name)
        if (metadata == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            metadata.writeToParcel(out, flags)
        }

        // Write the Actions to the parcel
        out.writeInt(actions.size)
        // Every action is an Action.Form, so no class header is written and the reader calls
        // Action.Form.createFromParcel.
        actions.forEach {
            it.writeToParcel(out, flags)
        }

        // Write the Messages to the parcel
        out.writeInt(messages.size)
        messages.forEach {
            it.writeToParcel(out, flags)
        }

        // Write the Links to the parcel
        out.writeInt(links.size)
        links.forEach {
            it.writeToParcel(out, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<InteractiveFormStep> {
        override fun createFromParcel(parcel: Parcel): InteractiveFormStep {
            // Read all the initial values from the Parcel
            val type = RepresentationType.valueOf(parcel.readString()!!)
            val metadata = if (parcel.readInt() == 0) null else {
                Metadata.createFromParcel(parcel)
            }

            // Get the list of Actions from the Parcel and put them into the field
            val actionsSize = parcel.readInt()
            // A negative count from a malformed parcel makes ArrayList throw
            // IllegalArgumentException.
            val actions = ArrayList<Action.Form>(actionsSize)
            for (i in 0 until actionsSize) {
                actions.add(Action.Form.CREATOR.createFromParcel(parcel))
            }

            // Get the list of UserMessages from the Parcel and put them into the field
            val messagesSize = parcel.readInt()
            val messages = ArrayList<UserMessage>(messagesSize)
            for (i in 0 until messagesSize) {
                messages.add(UserMessage.createFromParcel(parcel))
            }

            // Get the list of Links from the Parcel and put them into the field
            val linksSize = parcel.readInt()
            val links = ArrayList<Link>(linksSize)
            for (i in 0 until linksSize) {
                links.add(Link.createFromParcel(parcel))
            }

            return InteractiveFormStep(
                type, metadata, actions, messages, links
            )
        }

        override fun newArray(size: Int): Array<InteractiveFormStep?> {
            return arrayOfNulls(size)
        }
    }
}
