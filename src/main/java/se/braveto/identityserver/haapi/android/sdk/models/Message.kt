/*
 * Holds an optional key and a required literal text, and exposes them as JSON, as a Parcel and
 * through value equality. writeToParcel writes the key and then the literal, and CREATOR reads
 * them back in that same order, so the two must change together.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable

class Message(
    private val key: String?,
    private val literal: String
) : Parcelable, JsonObjectable {

    fun getLiteral(): String {
        return literal
    }

    /**
     * A null key leaves no "key" entry in the JSON, because JSONObject.put with a null value
     * removes the mapping.
     */
    override fun toJsonObject() = JSONObject()
        .put("key", key)
        .put("literal", literal)

    override fun toString() = toJsonString()

    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Message) return false

        if (key != other.key) return false
        if (literal != other.literal) return false

        return true
    }

    override fun hashCode(): Int {
        var result = key?.hashCode() ?: 0
        result = 31 * result + literal.hashCode()
        return result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(key)
        dest.writeString(literal)
    }

    companion object CREATOR : Parcelable.Creator<Message> {
        override fun createFromParcel(parcel: Parcel): Message {
            return Message(
                parcel.readString(),
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<Message?> {
            return arrayOfNulls(size)
        }
    }
}
