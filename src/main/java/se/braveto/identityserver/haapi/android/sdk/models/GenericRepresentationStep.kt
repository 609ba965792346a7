package se.braveto.identityserver.haapi.android.sdk.models

import android.os.Parcel
import android.os.Parcelable
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action

/**
 * Data class holding a representation of a non defined step from the HAAPI UI metadata
 *
 * @property type Type of HAAPI representation
 * @property metadata Data containing the status of the request
 * @property properties Key value data of the step
 * @property actions Path to a resource that’s part of the authentication step session state
 * @property links Link to another resource that’s allowed based on the user’s current level of authentication
 * @property messages Information relevant to the request
 */
data class GenericRepresentationStep internal constructor(
    override val type: RepresentationType,
    override val metadata: Metadata?,
    override val properties: Properties?,
    override val actions: List<Action>,
    override val links: List<Link>,
    override val messages: List<UserMessage>
) : HaapiRepresentation {

    override fun toString(): String {
        return toJsonString()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcel stores no field names, so the write order here (type, metadata flag, properties,
     * actions, links, messages) must match createFromParcel exactly. Reordering either side
     * corrupts every field after the change.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(type.name)
        // A 0 or 1 flag marks whether metadata is present, since Metadata is written without a
        // header that could encode null.
        if (metadata == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            metadata.writeToParcel(out, flags)
        }
        // writeParcelable records the class, so a null properties value round-trips and is read
        // back with a class loader.
        out.writeParcelable(properties, flags)

        // Write the Actions to the parcel
        out.writeInt(actions.size)
        // Actions use writeParcelable so each entry carries its concrete class. The reader can
        // then rebuild the right Action subtype.
        actions.forEach {
            out.writeParcelable(it, flags)
        }

        // Write the Links to the parcel
        out.writeInt(links.size)
        // Links are written without a class header, so the reader calls Link.createFromParcel
        // directly.
        links.forEach {
            it.writeToParcel(out, flags)
        }

        // Write the Messages to the parcel
        out.writeInt(messages.size)
        messages.forEach {
            it.writeToParcel(out, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<GenericRepresentationStep> {
        override fun createFromParcel(parcel: Parcel): GenericRepresentationStep {
            // Read all the initial values from the Parcel
            val type = RepresentationType.valueOf(parcel.readString()!!)
            val metadata = if (parcel.readInt() == 0) null else {
                Metadata.createFromParcel(parcel)
            }
            val properties: Properties? = parcel.readParcelable(GenericRepresentationStep::class.java.classLoader)

            // Get the list of Actions from the Parcel and put them into the field
            val actionsSize = parcel.readInt()
            // A negative count from a malformed parcel makes ArrayList throw
            // IllegalArgumentException.
            val actions = ArrayList<Action>(actionsSize)
            for (i in 0 until actionsSize) {
                // A null entry here throws NullPointerException instead of adding null to the
                // list.
                actions.add(parcel.readParcelable(GenericRepresentationStep::class.java.classLoader)!!)
            }

            // Get the list of Links from the Parcel and put them into the field
            val linksSize = parcel.readInt()
            val links = ArrayList<Link>(linksSize)
            for (i in 0 until linksSize) {
                links.add(Link.createFromParcel(parcel))
            }

            // Get the list of UserMessages from the Parcel and put them into the field
            val messagesSize = parcel.readInt()
            val messages = ArrayList<UserMessage>(messagesSize)
            for (i in 0 until messagesSize) {
                messages.add(UserMessage.createFromParcel(parcel))
            }

            return GenericRepresentationStep(
                type,
                metadata,
                properties,
                actions,
                links,
                messages
            )
        }

        override fun newArray(size: Int): Array<GenericRepresentationStep?> {
            return arrayOfNulls(size)
        }
    }
}
