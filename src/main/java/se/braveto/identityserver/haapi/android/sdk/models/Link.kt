package se.braveto.identityserver.haapi.android.sdk.models

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable

/**
 * Data class holding a link to another HAAPI resource
 *
 * @property href HREF containing an Uri
 * @property rel Link relation to the current resource
 * @property title Title describing the link
 * @property type Optional type of the linked resource
 */
data class Link internal constructor(
    val href: String,
    val rel: String,
    val title: Message?,
    val type: String?
): Parcelable, JsonObjectable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Write order is href, rel, title flag, then type, and it must match the argument order in
     * createFromParcel.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(href)
        out.writeString(rel)
        if (title == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            title.writeToParcel(out, flags)
        }
        // writeString accepts null, and readString returns it, so a missing type round-trips as
        // null.
        out.writeString(type)
    }

    override fun toJsonObject(): JSONObject {
        return JSONObject()
            .put("href", href)
            .put("rel", rel)
            .put("title", title?.toJsonObject())
            .put("type", type)
    }

    override fun toString(): String {
        return toJsonString()
    }

    companion object CREATOR : Parcelable.Creator<Link> {
        override fun createFromParcel(parcel: Parcel): Link {
            // Kotlin evaluates arguments left to right, so the reads follow the write order. A
            // null href or rel throws at the non-null assertion.
            return Link(
                parcel.readString()!!,
                parcel.readString()!!,
                if (parcel.readInt() == 0) null else Message.createFromParcel(parcel),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<Link?> {
            return arrayOfNulls(size)
        }
    }
}
