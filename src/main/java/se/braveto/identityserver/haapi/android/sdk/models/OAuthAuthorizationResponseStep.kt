/*
 * Represents the authorization-response step of a HAAPI flow: optional metadata, messages, links
 * and response properties, with a fixed type and no actions. Equality and hashing use only the
 * four constructor values, since type and actions are the same for every instance. writeToParcel
 * writes a metadata presence flag, the metadata, count-prefixed messages and links, and then the
 * properties. CREATOR reads that sequence in exactly that order, so any change to one side must be
 * mirrored in the other.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import android.os.Parcel
import kotlinx.parcelize.parcelableCreator
import android.os.Parcelable

import se.braveto.identityserver.haapi.android.sdk.models.actions.Action

class OAuthAuthorizationResponseStep(

    override val metadata: Metadata?,
    override val messages: List<UserMessage>,
    override val links: List<Link>,
    override val properties: Properties.OAuthAuthorizationResponse

) : HaapiRepresentation {

    override val type = RepresentationType.OAUTH_AUTHORIZATION_RESPONSE

    /**
     * This list is always empty and is never parcelled, so a restored instance gets a new empty
     * list.
     */
    override val actions: List<Action> = emptyList()

    override fun toString() = toJsonString()

    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OAuthAuthorizationResponseStep) return false

        if (metadata != other.metadata) return false
        if (messages != other.messages) return false
        if (links != other.links) return false
        if (properties != other.properties) return false

        return true
    }

    override fun hashCode(): Int {
        var result = metadata?.hashCode() ?: 0
        result = 31 * result + messages.hashCode()
        result = 31 * result + links.hashCode()
        result = 31 * result + properties.hashCode()
        return result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writes 0 when metadata is absent, or 1 followed by the metadata fields, so the reader
        // knows whether a Metadata follows.
        if (null == metadata) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            metadata.writeToParcel(dest, flags)
        }
        // Each list is prefixed with its size so the reader knows how many items to parse; for
        // example, two messages write 2 and then two UserMessage payloads.
        dest.writeInt(messages.size)
        for (message in messages) {
            message.writeToParcel(dest, flags)
        }
        dest.writeInt(links.size)
        for (link in links) {
            link.writeToParcel(dest, flags)
        }
        properties.writeToParcel(dest, flags)
    }

    companion object CREATOR : Parcelable.Creator<OAuthAuthorizationResponseStep> {
        override fun createFromParcel(parcel: Parcel): OAuthAuthorizationResponseStep {
            val metadata: Metadata? = if (0 == parcel.readInt()) null else {
                Metadata.CREATOR.createFromParcel(parcel)
            }
            val messageCount = parcel.readInt()
            // The list is sized to the count just read; a negative count from a corrupt parcel
            // would make ArrayList throw IllegalArgumentException.
            val messages = ArrayList<UserMessage>(messageCount)

            for (i in 0 until messageCount) {
                messages.add(UserMessage.CREATOR.createFromParcel(parcel))
            }

            val linkCount = parcel.readInt()
            val links = ArrayList<Link>(linkCount)

            for (i in 0 until linkCount) {
                links.add(Link.CREATOR.createFromParcel(parcel))
            }

            // Properties are read through the Parcelize-generated creator, which pairs with
            // properties.writeToParcel at the end of the writer.
            val properties = parcelableCreator<Properties.OAuthAuthorizationResponse>().createFromParcel(parcel)

            return OAuthAuthorizationResponseStep(
                metadata,
                messages,
                links,
                properties
            )
        }

        override fun newArray(size: Int): Array<OAuthAuthorizationResponseStep?> {
            return arrayOfNulls(size)
        }
    }
}
