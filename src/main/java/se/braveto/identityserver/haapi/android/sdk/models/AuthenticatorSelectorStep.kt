/*
 * Models an authentication step that offers a list of authenticators to choose from, each option
 * being a titled form action. The step holds a title plus the shared metadata, actions, messages
 * and links of a representation, and can be turned into JSON or written to and rebuilt from an
 * Android Parcel. A Parcel has no field names, only a stream of values, so writeToParcel and the
 * nested Creator must handle fields in exactly the same order. Equality and hashing cover every
 * constructor field.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

import se.braveto.identityserver.haapi.android.sdk.internal.toJsonArray
import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action

class AuthenticatorSelectorStep(
    val title: Message,
    val authenticators: List<AuthenticatorOption>,
    override val metadata: Metadata?,
    override val actions: List<Action>,
    override val messages: List<UserMessage>,
    override val links: List<Link>
) : HaapiRepresentation {

    /**
     * The type is fixed here rather than passed in, so it is neither compared in equals nor
     * written to the Parcel.
     */
    override val type = RepresentationType.AUTHENTICATION_STEP

    /**
     * One selectable authenticator, pairing a display title and an optional type string with the
     * form action attached to it.
     */
    class AuthenticatorOption(
        val title: Message,
        val type: String?,
        val action: Action.Form
    ) : Parcelable, JsonObjectable {

        /**
         * org.json removes a key when put is given null, so an option with a null type produces
         * JSON holding only title and action.
         */
        override fun toJsonObject(): JSONObject =
            JSONObject()
                .put("title", this.title.toJsonObject())
                .put("type", this.type)
                .put("action", this.action.toJsonObject())

        override fun toString(): String = this.toJsonString()

        override fun describeContents(): Int = 0

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is AuthenticatorOption) return false

            if (this.title != other.title) return false
            if (this.type != other.type) return false
            if (this.action != other.action) return false

            return true
        }

        override fun hashCode(): Int {
            var result = this.title.hashCode()
            // Kotlin's hashCode on a nullable value returns 0 for null, so a missing type hashes
            // the same way as the explicit ?: 0 used in the outer class.
            result = 31 * result + this.type.hashCode()
            result = 31 * result + this.action.hashCode()
            return result
        }

        /**
         * The order is title, type, action, and Creator.createFromParcel reads the same three in
         * the same order; writeString accepts a null type, which readString gives back as null.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            this.title.writeToParcel(dest, flags)
            dest.writeString(this.type)
            this.action.writeToParcel(dest, flags)
        }

        class Creator : Parcelable.Creator<AuthenticatorOption> {
            override fun createFromParcel(source: Parcel): AuthenticatorOption =
                AuthenticatorOption(
                    Message.CREATOR.createFromParcel(source),
                    source.readString(),
                    Action.Form.CREATOR.createFromParcel(source)
                )

            override fun newArray(size: Int): Array<AuthenticatorOption?> = arrayOfNulls(size)
        }

        companion object {

            /**
             * Android rebuilds Parcelables through a static field named CREATOR, and JvmField
             * exposes this companion property as that static field.
             */
            @JvmField
            val CREATOR: Parcelable.Creator<AuthenticatorOption> = Creator()
        }
    }

    override var properties: Properties? = null
        private set

    /**
     * Adds the title and the authenticators, as a JSON array, to whatever the shared
     * representation's default JSON already holds.
     */
    override fun toJsonObject(): JSONObject =
        super.toJsonObject()
            .put("title", this.title.toJsonObject())
            .put("authenticators", this.authenticators.toJsonArray())

    override fun toString(): String = this.toJsonString()

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AuthenticatorSelectorStep) return false

        if (this.title != other.title) return false
        if (this.authenticators != other.authenticators) return false
        if (this.metadata != other.metadata) return false
        if (this.actions != other.actions) return false
        if (this.messages != other.messages) return false
        if (this.links != other.links) return false

        return true
    }

    override fun hashCode(): Int {
        var result = this.title.hashCode()
        result = 31 * result + this.authenticators.hashCode()
        result = 31 * result + (this.metadata?.hashCode() ?: 0)
        result = 31 * result + this.actions.hashCode()
        result = 31 * result + this.messages.hashCode()
        result = 31 * result + this.links.hashCode()
        return result
    }

    /**
     * Lists are written as a count followed by each element, and metadata as a 1 or 0 presence
     * flag followed by the object only when present; with two authenticators and no metadata the
     * stream runs title, 2, option, option, 0, then the actions count.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        this.title.writeToParcel(dest, flags)
        dest.writeInt(this.authenticators.size)
        for (authenticator in this.authenticators) {
            authenticator.writeToParcel(dest, flags)
        }
        if (this.metadata == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            this.metadata.writeToParcel(dest, flags)
        }
        dest.writeInt(this.actions.size)
        for (action in this.actions) {
            // writeParcelable also records the concrete class name, so the reader can restore
            // whichever Action subtype was stored rather than one fixed type.
            dest.writeParcelable(action, flags)
        }
        dest.writeInt(this.messages.size)
        for (message in this.messages) {
            message.writeToParcel(dest, flags)
        }
        dest.writeInt(this.links.size)
        for (link in this.links) {
            link.writeToParcel(dest, flags)
        }
    }

    /**
     * Reads fields strictly in the order writeToParcel wrote them; a change on one side must be
     * mirrored on the other, or every later value is misread.
     */
    class Creator : Parcelable.Creator<AuthenticatorSelectorStep> {
        override fun createFromParcel(source: Parcel): AuthenticatorSelectorStep {
            val title = Message.CREATOR.createFromParcel(source)

            val authenticatorsSize = source.readInt()
            val authenticators = mutableListOf<AuthenticatorOption>()
            repeat(authenticatorsSize) {
                authenticators.add(AuthenticatorOption.CREATOR.createFromParcel(source))
            }

            // A 0 flag means metadata was null and nothing more was written for it; any other
            // value means a Metadata follows.
            val metadata =
                if (source.readInt() == 0) {
                    null
                } else {
                    Metadata.CREATOR.createFromParcel(source)
                }

            val actionsSize = source.readInt()
            val actions = mutableListOf<Action>()
            repeat(actionsSize) {
                // This class's class loader resolves the Action class names stored by
                // writeParcelable, and the !! makes a null entry fail at once instead of entering
                // the list.
                actions.add(source.readParcelable(AuthenticatorSelectorStep::class.java.classLoader)!!)
            }

            val messagesSize = source.readInt()
            val messages = mutableListOf<UserMessage>()
            repeat(messagesSize) {
                messages.add(UserMessage.CREATOR.createFromParcel(source))
            }

            val linksSize = source.readInt()
            val links = mutableListOf<Link>()
            repeat(linksSize) {
                links.add(Link.CREATOR.createFromParcel(source))
            }

            return AuthenticatorSelectorStep(title, authenticators, metadata, actions, messages, links)
        }

        /**
         * Parcelable.Creator needs this to build typed arrays; every slot starts as null.
         */
        override fun newArray(size: Int): Array<out AuthenticatorSelectorStep?> = arrayOfNulls(size)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<AuthenticatorSelectorStep> = Creator()
    }
}
