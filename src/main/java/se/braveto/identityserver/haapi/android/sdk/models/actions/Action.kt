/*
 * Defines the closed set of actions a representation can offer: a form, a selector and a client
 * operation. Each wraps its own model plus the shared kind and an optional title. The base
 * toJsonObject writes kind and title, and each subclass extends that object with its model, plus
 * properties for forms. Every subclass is Parcelable, with a hand-written writeToParcel and a
 * CREATOR that reads the same fields back in the same order, using 0/1 flags before nullable
 * values. equals and hashCode in each subclass cover exactly its constructor values.
 */
package se.braveto.identityserver.haapi.android.sdk.models.actions

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable
import se.braveto.identityserver.haapi.android.sdk.models.Message

sealed class Action : Parcelable, JsonObjectable {

    abstract val kind: ActionKind

    abstract val title: Message?

    override fun toString() = toJsonString()

    /**
     * org.json's put removes the key when the value is null, so an action without a title gives
     * JSON with only "kind".
     */
    override fun toJsonObject() = JSONObject()
        .put("kind", kind.discriminator)
        .put("title", title?.toJsonObject())

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents() = 0

    class Form(
        val properties: Properties?,
        val model: FormActionModel,
        override val kind: ActionKind,
        override val title: Message?
    ) : Action() {

        /**
         * True when the form has a field that the user (or the app) must fill in, so it can't be
         * submitted on its own.
         */
        fun requiresInteraction() = model.fields.any { it !is FormField.Hidden }

        /**
         * properties is put as the Properties object itself, not as nested JSON. When it is null,
         * the key is dropped.
         */
        override fun toJsonObject() =
            super.toJsonObject()
                .put("properties", properties)
                .put("model", model.toJsonObject())

        /**
         * The write order is: properties flag and payload, model, kind, then title flag and
         * payload. CREATOR.createFromParcel reads in exactly this order.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {

            if (properties == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                properties.writeToParcel(dest, flags)
            }
            model.writeToParcel(dest, flags)
            // kind goes through writeParcelable, which stores its class name. It is read back with
            // readParcelable and !!, which holds because kind is non-null when written.
            dest.writeParcelable(kind, flags)
            if (title == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                title.writeToParcel(dest, flags)
            }
        }

        companion object {

            @JvmField
            val CREATOR = object : Parcelable.Creator<Form> {

                // Kotlin evaluates the constructor arguments left to right, which keeps the reads
                // in the order writeToParcel wrote them.
                override fun createFromParcel(parcel: Parcel) = Form(
                    if (parcel.readInt() == 0) null else Properties.CREATOR.createFromParcel(parcel),
                    FormActionModel.CREATOR.createFromParcel(parcel),
                    parcel.readParcelable(javaClass.classLoader)!!,
                    if (parcel.readInt() == 0) null else Message.CREATOR.createFromParcel(parcel)
                )

                // Required by Parcelable.Creator for building typed arrays; the slots start as
                // null.
                override fun newArray(size: Int) = arrayOfNulls<Form>(size)
            }
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Form) return false

            if (properties != other.properties) return false
            if (model != other.model) return false
            if (kind != other.kind) return false
            if (title != other.title) return false

            return true
        }

        override fun hashCode(): Int {
            // Mixes the fields that equals compares, using 31 as the multiplier. A null properties
            // or title contributes 0.
            var result = properties?.hashCode() ?: 0
            result = 31 * result + model.hashCode()
            result = 31 * result + kind.hashCode()
            result = 31 * result + (title?.hashCode() ?: 0)
            return result
        }

        /**
         * Form properties carry only the authenticator type string. It is parcelled as a single
         * string and read back with !!, since the field is non-null when written.
         */
        class Properties(val authenticatorType: String) : Parcelable {

            /**
             * Form.toJsonObject puts this object as-is. When that JSON is rendered as text, a
             * non-JSON value appears through its toString, so it shows as the bare authenticator
             * type.
             */
            override fun toString() = authenticatorType

            override fun describeContents() = 0

            override fun writeToParcel(dest: Parcel, flags: Int) {
                dest.writeString(authenticatorType)
            }

            companion object {

                @JvmField
                val CREATOR = object : Parcelable.Creator<Properties> {

                    override fun createFromParcel(parcel: Parcel) =
                        Properties(parcel.readString()!!)


                    override fun newArray(size: Int) = arrayOfNulls<Properties>(size)
                }
            }

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is Properties) return false

                if (authenticatorType != other.authenticatorType) return false

                return true
            }

            /**
             * Equal authenticator types give equal hashes, which matches equals.
             */
            override fun hashCode(): Int {
                return authenticatorType.hashCode()
            }
        }
    }

    class Selector(
        val model: SelectorActionModel,
        override val kind: ActionKind,
        override val title: Message?
    ) : Action() {

        override fun toJsonObject() =
            super.toJsonObject()
                .put("model", model.toJsonObject())

        override fun writeToParcel(dest: Parcel, flags: Int) {

            // The model is written raw and read with SelectorActionModel's creator, so the stored
            // data carries no class name and only that exact type round-trips.
            model.writeToParcel(dest, flags)
            dest.writeParcelable(kind, flags)
            if (title == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                title.writeToParcel(dest, flags)
            }
        }

        companion object {

            @JvmField
            val CREATOR = object : Parcelable.Creator<Selector> {

                // The reads follow writeToParcel's order: model, kind, then the title flag and
                // payload.
                override fun createFromParcel(parcel: Parcel) = Selector(
                    SelectorActionModel.CREATOR.createFromParcel(parcel),
                    parcel.readParcelable(javaClass.classLoader)!!,
                    if (parcel.readInt() == 0) null else Message.CREATOR.createFromParcel(parcel)
                )

                override fun newArray(size: Int) = arrayOfNulls<Selector>(size)
            }
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Selector) return false

            if (model != other.model) return false
            if (kind != other.kind) return false
            if (title != other.title) return false

            return true
        }

        /**
         * The same 31-based mix over model, kind and title that equals checks; a null title adds
         * 0.
         */
        override fun hashCode(): Int {
            var result = model.hashCode()
            result = 31 * result + kind.hashCode()
            result = 31 * result + (title?.hashCode() ?: 0)
            return result
        }
    }

    class ClientOperation(
        val model: ClientOperationActionModel,
        override val kind: ActionKind,
        override val title: Message?
    ) : Action() {

        override fun toJsonObject() =
            super.toJsonObject()
                .put("model", model.toJsonObject())

        override fun writeToParcel(dest: Parcel, flags: Int) {

            // Unlike the other subclasses, the model goes through writeParcelable, so its concrete
            // class name is stored and readParcelable can rebuild whichever
            // ClientOperationActionModel subtype was written.
            dest.writeParcelable(model, flags)
            dest.writeParcelable(kind, flags)
            if (title == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                title.writeToParcel(dest, flags)
            }
        }

        companion object {

            @JvmField
            val CREATOR = object : Parcelable.Creator<ClientOperation> {

                // Both readParcelable calls use the class loader of the creator object's class.
                // They are forced non-null to fit the non-null model and kind parameters.
                override fun createFromParcel(parcel: Parcel) =
                    ClientOperation(
                        parcel.readParcelable(javaClass.classLoader)!!,
                        parcel.readParcelable(javaClass.classLoader)!!,
                        if (parcel.readInt() == 0) null else Message.CREATOR.createFromParcel(parcel)
                    )

                override fun newArray(size: Int) = arrayOfNulls<ClientOperation>(size)
            }
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ClientOperation) return false

            if (model != other.model) return false
            if (kind != other.kind) return false
            if (title != other.title) return false

            return true
        }

        /**
         * Hashes the same three fields that equals compares, so equal client operations hash
         * alike.
         */
        override fun hashCode(): Int {
            var result = model.hashCode()
            result = 31 * result + kind.hashCode()
            result = 31 * result + (title?.hashCode() ?: 0)
            return result
        }
    }
}
