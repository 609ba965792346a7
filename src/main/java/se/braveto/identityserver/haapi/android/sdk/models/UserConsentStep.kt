/*
 * Holds a user-consent step representation and moves it across an Android Parcel one field at a
 * time. writeToParcel and createFromParcel must keep the same order: a presence flag and metadata,
 * then count-prefixed actions, messages and links. The type is fixed to USER_CONSENT_STEP, and
 * properties is never written, so after unparcelling it is null again.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import android.os.Parcel
import android.os.Parcelable
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action

data class UserConsentStep(
    override val metadata: Metadata?,
    override val actions: List<Action>,
    override val messages: List<UserMessage>,
    override val links: List<Link>,
) : HaapiRepresentation {

    override val type: RepresentationType = RepresentationType.USER_CONSENT_STEP

    /**
     * It can only be set inside this class, and nothing here assigns it, so it stays null.
     */
    override var properties: Properties? = null
        private set

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The 0/1 flag tells the reader whether metadata bytes follow; 1 means a Metadata record
        // comes next.
        if (metadata == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            metadata.writeToParcel(parcel, flags)
        }
        // Each list is prefixed by its size so the reader knows how many entries to read back; an
        // empty list writes only 0.
        parcel.writeInt(actions.size)
        // writeParcelable also records the concrete class, so the right Action subtype can be
        // rebuilt. Messages and links are written inline because their types are known on both
        // sides.
        actions.forEach { parcel.writeParcelable(it, flags) }
        parcel.writeInt(messages.size)
        messages.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeInt(links.size)
        links.forEach { it.writeToParcel(parcel, flags) }
    }

    companion object CREATOR : Parcelable.Creator<UserConsentStep> {
        // Actions are read as written, without rejecting null entries
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel): UserConsentStep {
            val metadata = if (parcel.readInt() == 0) null else Metadata.CREATOR.createFromParcel(parcel)
            // Reads must follow the writer's order exactly; reading links before messages, for
            // instance, would misalign every value after them.
            val actionsLength = parcel.readInt()
            val actions = ArrayList<Action?>(actionsLength)
            for (i in 0 until actionsLength) {
                // This class's loader resolves the Action subtype that writeParcelable recorded.
                val action = parcel.readParcelable<Action>(UserConsentStep::class.java.classLoader)
                actions.add(action)
            }
            val messagesLength = parcel.readInt()
            val messages = ArrayList<UserMessage>(messagesLength)
            for (i in 0 until messagesLength) {
                messages.add(UserMessage.CREATOR.createFromParcel(parcel))
            }
            val linksLength = parcel.readInt()
            val links = ArrayList<Link>(linksLength)
            for (i in 0 until linksLength) {
                links.add(Link.CREATOR.createFromParcel(parcel))
            }

            return UserConsentStep(
                metadata,
                actions as List<Action>,
                messages,
                links
            )
        }

        override fun newArray(size: Int): Array<UserConsentStep?> {
            return arrayOfNulls(size)
        }
    }

    override fun toString(): String = toJsonString()
}
