/*
 * Models the input fields of a form action as a sealed family of types, each of which can be
 * turned into JSON and passed through an Android Parcel. Every subclass supplies name, value,
 * label and placeholder, and the base JSON writer emits those four keys; Text, Select and Checkbox
 * add keys of their own. Each subclass has a CREATOR that must read values in exactly the order
 * its writeToParcel wrote them. A nullable Message is always preceded by an int flag, 0 for absent
 * or 1 for present. Because org.json's put drops a key whose value is null, absent values leave no
 * key in the JSON.
 */
package se.braveto.identityserver.haapi.android.sdk.models.actions

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable
import se.braveto.identityserver.haapi.android.sdk.internal.ModelException
import se.braveto.identityserver.haapi.android.sdk.internal.toJsonArray
import se.braveto.identityserver.haapi.android.sdk.models.EnumLike
import se.braveto.identityserver.haapi.android.sdk.models.Message

/**
 * The sealed class fixes the set of field kinds, so a `when` over a FormField can cover every case
 * without an else branch.
 */
sealed class FormField : Parcelable, JsonObjectable {

    /** The type of this field. */
    enum class Type(val value: String) {
        HIDDEN("hidden"),
        TEXT("text"),

        /** `input[type="password"]` */
        PASSWORD("password"),

        /** `input[type="username"]` */
        USERNAME("username"),

        /** `select` */
        SELECT("select"),

        CONTEXT("context"),

        /** `input[type="checkbox"]` */
        CHECKBOX("checkbox");

        /**
         * from does a linear, case-sensitive search of the entries: from("text") returns TEXT,
         * while from("Text") or from("") throws ModelException.
         */
        companion object {
            /** Returns [FormField.Type] with [FormField.Type.value] equal to the given [value].
             * @throws ModelException If there is no type for the given [value].
             */
            fun from(value: String) =
                values().firstOrNull { it.value == value }
                    ?: throw ModelException("No type for: $value")
        }
    }

    /** The [name] of the field. */
    abstract val name: String

    /** The value of the field. */
    abstract val value: String?

    /** The label for this field. */
    abstract val label: Message?

    /** The placeholder value for this field. */
    abstract val placeholder: Message?

    override fun toJsonObject(): JSONObject =
        JSONObject()
            .put("name", name)
            .put("value", value)
            .put("label", label?.toJsonObject())
            .put("placeholder", placeholder?.toJsonObject())

    /**
     * The string form is the JSON form, so subclasses that override toJsonObject also change what
     * toString prints.
     */
    override fun toString() = toJsonString()

    /** A field that only carries a [name]; its [value] is always `null`. */
    class Context(override val name: String) : FormField() {
        // Context supplies only a name: value, label and placeholder are all null, so its JSON
        // object has just the "name" key.
        override val value: String?
            get() = null
        override val label: Message?
            get() = null
        override val placeholder: Message?
            get() = null

        override fun describeContents() = 0

        // The parcel holds only the name, because the other three properties are fixed nulls that
        // need no storage.
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(name)
        }

        companion object CREATOR : Parcelable.Creator<Context> {
            override fun createFromParcel(parcel: Parcel): Context {
                // The `!!` holds because writeToParcel always writes a non-null name; a parcel not
                // produced by this class could throw here.
                val name = parcel.readString()!!

                return Context(name)
            }

            override fun newArray(size: Int): Array<Context?> {
                return arrayOfNulls(size)
            }
        }
    }

    /** [type] is `"hidden"` */
    class Hidden(override val name: String, override val value: String) : FormField() {
        override val label: Message?
            get() = null
        override val placeholder: Message?
            get() = null

        override fun describeContents() = 0

        /**
         * Hidden's value is non-null, so it is written as a plain string with no presence flag.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(name)
            dest.writeString(value)
        }

        companion object CREATOR : Parcelable.Creator<Hidden> {
            override fun createFromParcel(parcel: Parcel): Hidden {
                val name = parcel.readString()!!
                // This reads the second string in the same position writeToParcel put value, and
                // `!!` matches the non-null constructor parameter.
                val value = parcel.readString()!!
                return Hidden(name, value)
            }

            override fun newArray(size: Int): Array<Hidden?> {
                return arrayOfNulls(size)
            }
        }
    }

    /** [type] is `input[type="password"]` */
    class Password(
        override val name: String,
        override val value: String?,
        override val label: Message?,
        override val placeholder: Message?
    ) : FormField() {
        override fun describeContents() = 0

        /**
         * The layout is name, then value (writeString accepts null), then for label and
         * placeholder an int 0, or an int 1 followed by that Message's own parcel data.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(name)
            dest.writeString(value)
            if (label == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                label.writeToParcel(dest, flags)
            }

            if (placeholder == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                placeholder.writeToParcel(dest, flags)
            }
        }

        companion object CREATOR : Parcelable.Creator<Password> {
            override fun createFromParcel(parcel: Parcel): Password {
                val name = parcel.readString()!!
                val value = parcel.readString()
                // Any non-zero flag counts as present; the flag must be read before Message data
                // so that later reads stay aligned.
                val label = if (parcel.readInt() == 0) null else Message.CREATOR.createFromParcel(parcel)
                val placeholder = if (parcel.readInt() == 0) null else Message.CREATOR.createFromParcel(parcel)
                return Password(name, value, label, placeholder)
            }

            override fun newArray(size: Int): Array<Password?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * [type] is `input[type="username"]`
     */
    class Username(
        override val name: String,
        override val value: String?,
        override val label: Message?,
        override val placeholder: Message?
    ) : FormField() {
        override fun describeContents() = 0

        /**
         * The layout is the same as Password's, so a parcel must be read by the CREATOR of the
         * class that wrote it. Nothing in the data tells the two apart.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(name)
            dest.writeString(value)
            if (label == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                label.writeToParcel(dest, flags)
            }

            if (placeholder == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                placeholder.writeToParcel(dest, flags)
            }
        }

        companion object CREATOR : Parcelable.Creator<Username> {
            override fun createFromParcel(parcel: Parcel): Username {
                val name = parcel.readString()!!
                val value = parcel.readString()
                val label = if (parcel.readInt() == 0) null else Message.CREATOR.createFromParcel(parcel)
                val placeholder = if (parcel.readInt() == 0) null else Message.CREATOR.createFromParcel(parcel)
                return Username(name, value, label, placeholder)
            }

            override fun newArray(size: Int): Array<Username?> {
                return arrayOfNulls(size)
            }
        }
    }

    /** [type] is `"text"` */
    class Text(
        val kind: Kind?,
        override val name: String,
        override val value: String?,
        override val label: Message?,
        override val placeholder: Message?
    ) : FormField() {

        /**
         * Adds the discriminator under "kind"; a null kind leaves the key out, as it does for the
         * base properties.
         */
        override fun toJsonObject(): JSONObject {
            return super.toJsonObject()
                .put("kind", kind?.discriminator)
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // kind goes first through writeParcelable, which records the concrete class as well as
            // its data and also accepts null, so Number, Tel, Unknown or no kind all round-trip.
            dest.writeParcelable(kind, flags)
            dest.writeString(name)
            dest.writeString(value)
            if (label == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                label.writeToParcel(dest, flags)
            }
            if (placeholder == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                placeholder.writeToParcel(dest, flags)
            }
        }

        /** The kind of text input this field represents. */
        sealed class Kind(override val discriminator: String) : EnumLike, Parcelable {

            /** [kind] is `"number"` */
            object Number : Kind("number") {
                /**
                 * Number is a singleton, so its parcel needs no real content.
                 */
                override fun describeContents() = 0
                /**
                 * A single filler int is written so that the object has a payload; its CREATOR
                 * must consume the same int.
                 */
                override fun writeToParcel(dest: Parcel, flags: Int) {
                    dest.writeInt(1)
                }

                @JvmField
                val CREATOR = object : Parcelable.Creator<Number> {
                    override fun createFromParcel(parcel: Parcel): Number {
                        // The filler int is read and discarded to keep the parcel aligned, and
                        // then the singleton is returned instead of a new instance.
                        parcel.readInt()
                        return Number
                    }

                    override fun newArray(size: Int): Array<Number?> {
                        return arrayOfNulls(size)
                    }
                }
            }

            /** [kind] is `"tel"` */
            object Tel : Kind("tel") {
                /**
                 * Tel follows the same pattern as Number: a singleton with one filler int in its
                 * parcel.
                 */
                override fun describeContents() = 0
                override fun writeToParcel(dest: Parcel, flags: Int) {
                    dest.writeInt(1)
                }

                @JvmField
                val CREATOR = object : Parcelable.Creator<Tel> {
                    override fun createFromParcel(parcel: Parcel): Tel {
                        parcel.readInt()
                        return Tel
                    }

                    override fun newArray(size: Int): Array<Tel?> {
                        return arrayOfNulls(size)
                    }
                }
            }

            /**
             * An unknown value was received from the server.
             *
             * @property[value] The invalid value.
             */
            data class Unknown(private val value: String) : Kind(value) {
                /**
                 * Unknown keeps the raw string as its discriminator, so a value from the server
                 * that has no named kind is preserved, not lost. As a data class, two Unknowns
                 * with the same string are equal.
                 */
                override fun describeContents() = 0

                /**
                 * Only the raw string is written; the discriminator is rebuilt from it by the
                 * constructor when the parcel is read.
                 */
                override fun writeToParcel(dest: Parcel, flags: Int) {
                    dest.writeString(value)
                }

                companion object CREATOR : Parcelable.Creator<Unknown> {
                    override fun createFromParcel(parcel: Parcel): Unknown {
                        val value = parcel.readString()!!
                        return Unknown(value)
                    }

                    override fun newArray(size: Int): Array<Unknown?> {
                        return arrayOfNulls(size)
                    }
                }
            }

        }

        companion object CREATOR : Parcelable.Creator<Text> {
            override fun createFromParcel(parcel: Parcel): Text {
                // Text's class loader is passed so that readParcelable can load the Kind subclass
                // that writeParcelable recorded; the result is null when no kind was written.
                val kind = parcel.readParcelable<Kind>(Text::class.java.classLoader)
                val name = parcel.readString()!!
                val value = parcel.readString()
                val label = if (parcel.readInt() == 0) null else Message.CREATOR.createFromParcel(parcel)
                val placeholder = if (parcel.readInt() == 0) null else Message.CREATOR.createFromParcel(parcel)
                return Text(kind, name, value, label, placeholder)
            }

            override fun newArray(size: Int): Array<Text?> {
                return arrayOfNulls(size)
            }
        }
    }

    /** [type] is `"select"`. Represents a `select` input. */
    class Select(
        val options: List<Option>,
        override val name: String,
        override val label: Message?
    ) : FormField() {
        /**
         * value is computed once, at construction, from the first option whose selected is true.
         * For options [a:false, b:true, c:true] it is "b"; if no option is selected it is null.
         */
        override val value = options.firstOrNull { it.selected }?.value
        override val placeholder: Message?
            get() = null

        /**
         * A select option. This is a single entry in the `select` input.
         * [selected] indicates whether the option is initially selected or not.
         */
        data class Option(val label: Message, val value: String, val selected: Boolean) : Parcelable, JsonObjectable {

            /**
             * Option's label is non-null, so all three keys are always present in its JSON.
             */
            override fun toJsonObject(): JSONObject =
                JSONObject()
                    .put("label", label.toJsonObject())
                    .put("value", value)
                    .put("selected", selected)

            override fun toString() = toJsonString()

            override fun describeContents(): Int {
                return 0
            }

            /**
             * The order is label, value, then selected as an int, and createFromParcel reads them
             * in that order. Option carries no presence flags because none of its properties is
             * nullable.
             */
            override fun writeToParcel(dest: Parcel, flags: Int) {
                label.writeToParcel(dest, flags)
                dest.writeString(value)
                dest.writeInt(if (selected) 1 else 0)
            }

            companion object CREATOR : Parcelable.Creator<Option> {
                override fun createFromParcel(parcel: Parcel): Option {
                    val label = Message.CREATOR.createFromParcel(parcel)
                    val value = parcel.readString()!!
                    // Any non-zero int reads back as true, matching the 1 written for a selected
                    // option.
                    val selected = parcel.readInt() != 0
                    return Option(label, value, selected)
                }

                override fun newArray(size: Int): Array<Option?> {
                    return arrayOfNulls(size)
                }
            }
        }

        /**
         * Adds the options array after the base keys; value in the base JSON is the derived
         * selection, not a separately stored field.
         */
        override fun toJsonObject(): JSONObject {
            return super.toJsonObject()
                .put("options", options.toJsonArray())
        }

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // A count comes first so that the reader knows how many options to read, and then each
            // option is written in list order. value is not written because the constructor
            // derives it again from the options.
            dest.writeInt(options.size)
            for (it in options)
                it.writeToParcel(dest, flags)

            dest.writeString(name)

            if (label == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                label.writeToParcel(dest, flags)
            }
        }

        companion object CREATOR : Parcelable.Creator<Select> {
            override fun createFromParcel(parcel: Parcel): Select {
                // The count sizes the list and drives the repeat; with a count of 0 the list is
                // empty and value becomes null.
                val optionsSize = parcel.readInt()
                val options = ArrayList<Option>(optionsSize)
                repeat(optionsSize) {
                    options.add(Option.CREATOR.createFromParcel(parcel))
                }
                val name = parcel.readString()!!
                val label = if (parcel.readInt() == 0) null else Message.CREATOR.createFromParcel(parcel)
                return Select(options, name, label)
            }

            override fun newArray(size: Int): Array<Select?> {
                return arrayOfNulls(size)
            }
        }
    }

    /** [type] is `"checkbox"` */
    class Checkbox(
        val checked: Boolean,
        val readonly: Boolean,
        override val name: String,
        override val value: String?,
        override val label: Message?
    ) : FormField() {
        override val placeholder: Message?
            get() = null

        /**
         * checked and readonly are non-null booleans, so both keys are always present, unlike
         * value and label.
         */
        override fun toJsonObject(): JSONObject {
            return super.toJsonObject()
                .put("checked", checked)
                .put("readonly", readonly)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The order is checked, readonly, name, value, then the label flag with its Message.
         * checked is stored apart from value, so a box can carry a submit value while unchecked.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(if (checked) 1 else 0)
            dest.writeInt(if (readonly) 1 else 0)
            dest.writeString(name)
            dest.writeString(value)
            if (label == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                label.writeToParcel(dest, flags)
            }
        }

        companion object CREATOR : Parcelable.Creator<Checkbox> {
            override fun createFromParcel(parcel: Parcel): Checkbox {
                // Booleans are read back as non-zero ints, in the same order as writeToParcel's
                // first two writes.
                val checked = parcel.readInt() != 0
                val readonly = parcel.readInt() != 0
                val name = parcel.readString()!!
                val value = parcel.readString()
                val label = if (parcel.readInt() == 0) null else Message.CREATOR.createFromParcel(parcel)
                return Checkbox(checked, readonly, name, value, label)
            }

            override fun newArray(size: Int): Array<Checkbox?> {
                return arrayOfNulls(size)
            }
        }
    }
}
