/*
 * Wraps a list of Action options as a model that can be turned into JSON, compared by value and
 * passed through an Android Parcel. toString reuses the JSON form, and equals and hashCode depend
 * only on the options list. The Parcel layout is a count followed by each option written as a
 * Parcelable. Creator reads that same layout back in the same order, so any change to
 * writeToParcel must be matched in createFromParcel.
 */
package se.braveto.identityserver.haapi.android.sdk.models.actions

import android.os.Parcel
import android.os.Parcelable

import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable
import se.braveto.identityserver.haapi.android.sdk.internal.toJsonArray

import org.json.JSONObject

/**
 * Model of a selector action, holding the options to select from.
 */
class SelectorActionModel constructor(
    /**
     * The options available to select from.
     */
    val options: List<Action>
) : Parcelable, JsonObjectable {

    /**
     * See [JsonObjectable.toJsonObject].
     */
    override fun toJsonObject(): JSONObject =
        JSONObject()
            .put("options",
                options.toJsonArray())

    /**
     * See [Any.toString].
     */
    override fun toString(): String =
        toJsonString()

    /**
     * See [Parcelable.describeContents].
     */
    override fun describeContents(): Int =
        0

    /**
     * See [Any.equals].
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SelectorActionModel) return false

        // List equality compares element by element in order, so the same options in a different
        // order are not equal.
        if (options != other.options) return false

        return true
    }

    /**
     * See [Any.hashCode].
     */
    override fun hashCode(): Int =
        options.hashCode()

    /**
     * See [Parcelable.writeToParcel].
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The count goes first so createFromParcel knows how many entries to read; for example,
        // three options are written as 3 followed by three parcelables.
        dest.writeInt(options.size)
        options.forEach {
            dest.writeParcelable(it, flags)
        }
    }

    companion object {

        /**
         * Default [Creator] instance for Parcelable.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<SelectorActionModel> =
            Creator()
    }

    /**
     * [Parcelable.Creator] for [SelectorActionModel].
     */
    class Creator : Parcelable.Creator<SelectorActionModel> {

        /**
         * See [Parcelable.Creator.createFromParcel].
         */
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(source: Parcel): SelectorActionModel {
            val listCount = source.readInt()
            val list = ArrayList<Action?>(listCount)

            repeat(listCount) {
                // This class's class loader is used to resolve each option's concrete type, and
                // readParcelable may return null, which is why the list is typed Action?.
                list.add(source.readParcelable(SelectorActionModel::class.java.classLoader))
            }

            return SelectorActionModel(list as List<Action>)
        }

        /**
         * See [Parcelable.Creator.newArray].
         */
        override fun newArray(size: Int): Array<SelectorActionModel?> =
            arrayOfNulls(size)
    }
}
