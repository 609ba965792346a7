/*
 * Represents a polling step of a HAAPI flow: a required main form, an optional cancel form, and
 * the shared metadata, actions, messages, links and polling properties. JSON output extends the
 * inherited object with both forms, and equality and hashing cover all seven fields. The parcel
 * layout is strict: main form, flagged cancel form, flagged metadata, count-prefixed actions,
 * messages and links, then properties. CREATOR must read them in exactly that order, or every
 * later field is misread.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import android.os.Parcel
import kotlinx.parcelize.parcelableCreator
import android.os.Parcelable

import se.braveto.identityserver.haapi.android.sdk.models.actions.Action

class PollingStep(

    val mainAction: Action.Form,
    val cancelAction: Action.Form?,

    override val metadata: Metadata?,
    override val actions: List<Action>,
    override val messages: List<UserMessage>,
    override val links: List<Link>,
    override val properties: Properties.Polling

) : HaapiRepresentation {

    override val type = RepresentationType.POLLING_STEP

    /**
     * A null cancelAction is passed to put as null, which removes the key, so the JSON has no
     * cancelAction entry rather than a null value.
     */
    override fun toJsonObject() = super.toJsonObject()
        .put("mainAction", mainAction.toJsonObject())
        .put("cancelAction", cancelAction?.toJsonObject())

    override fun toString() = toJsonString()

    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PollingStep) return false

        if (mainAction != other.mainAction) return false
        if (cancelAction != other.cancelAction) return false
        if (metadata != other.metadata) return false
        if (actions != other.actions) return false
        if (messages != other.messages) return false
        if (links != other.links) return false
        if (properties != other.properties) return false

        return true
    }

    override fun hashCode(): Int {
        var result = mainAction.hashCode()
        result = 31 * result + (cancelAction?.hashCode() ?: 0)
        result = 31 * result + (metadata?.hashCode() ?: 0)
        result = 31 * result + actions.hashCode()
        result = 31 * result + messages.hashCode()
        result = 31 * result + links.hashCode()
        result = 31 * result + properties.hashCode()
        return result
    }

    /**
     * Forms, metadata, messages, links and properties are written without type information, so the
     * reader fixes their class. Actions can be any Action subtype, so they go through
     * writeParcelable, which also records the class.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        mainAction.writeToParcel(dest, flags)
        // A 1 or a 0 tells the reader whether a cancel form follows; with no cancel form, only a
        // single 0 is written here.
        if (null == cancelAction) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            cancelAction.writeToParcel(dest, flags)
        }
        if (null == metadata) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            metadata.writeToParcel(dest, flags)
        }
        dest.writeInt(actions.size)
        for (action in actions) {
            dest.writeParcelable(action, flags)
        }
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

    companion object CREATOR : Parcelable.Creator<PollingStep> {
        override fun createFromParcel(parcel: Parcel): PollingStep {
            // The main form is read directly with no flag, because it can never be null.
            val mainAction = Action.Form.CREATOR.createFromParcel(parcel)
            val cancelAction: Action.Form? = if (0 == parcel.readInt()) null else {
                Action.Form.CREATOR.createFromParcel(parcel)
            }
            val metadata: Metadata? = if (0 == parcel.readInt()) null else {
                Metadata.CREATOR.createFromParcel(parcel)
            }
            val actionCount = parcel.readInt()
            val actions = ArrayList<Action>(actionCount)
            for (i in 0 until actionCount) {
                // readParcelable uses the class name stored by writeParcelable to pick the Action
                // subtype, loading it with this class's loader. The !! makes a null entry fail at
                // once.
                actions.add((parcel.readParcelable<Action>(PollingStep::class.java.classLoader)!!))
            }

            val messageCount = parcel.readInt()
            val messages = ArrayList<UserMessage>(messageCount)

            for (i in 0 until messageCount) {
                messages.add(UserMessage.CREATOR.createFromParcel(parcel))
            }

            val linkCount = parcel.readInt()
            val links = ArrayList<Link>(linkCount)

            for (i in 0 until linkCount) {
                links.add(Link.CREATOR.createFromParcel(parcel))
            }

            // Properties come last in the parcel, after every flag and count, matching the final
            // write in writeToParcel.
            val properties = parcelableCreator<Properties.Polling>().createFromParcel(parcel)

            return PollingStep(
                mainAction,
                cancelAction,
                metadata,
                actions,
                messages,
                links,
                properties
            )
        }

        override fun newArray(size: Int): Array<PollingStep?> {
            return arrayOfNulls(size)
        }
    }
}
