/*
 * Carries an optional template area and view name, used only for JSON output, value equality and
 * Parcelable round trips. writeToParcel writes the two strings in field order, and CREATOR reads
 * them in that same order. No presence marker is needed, because writeString and readString carry
 * nulls themselves.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable

class Metadata(
    private val templateArea: String?,
    private val viewName: String?
) : Parcelable, JsonObjectable {

    override fun toJsonObject() = JSONObject()
        .put("templateArea", templateArea)
        .put("viewName", viewName)

    override fun toString() = toJsonString()

    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Metadata) return false

        if (templateArea != other.templateArea) return false
        if (viewName != other.viewName) return false

        return true
    }

    override fun hashCode(): Int {
        var result = templateArea?.hashCode() ?: 0
        // Each null field adds 0, so an instance with both fields null hashes to 0, since 31 * 0 +
        // 0 = 0.
        result = 31 * result + (viewName?.hashCode() ?: 0)
        return result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(templateArea)
        dest.writeString(viewName)
    }

    companion object CREATOR : Parcelable.Creator<Metadata> {
        override fun createFromParcel(parcel: Parcel): Metadata {
            return Metadata(
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<Metadata?> {
            return arrayOfNulls(size)
        }
    }
}
