/*
 * Pairs a message text with a list of class names and gives both a JSON form and a Parcel form.
 * The parcel holds the text record followed by the string list, and the creator reads them back in
 * that order.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONArray
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable

data class UserMessage(val text: Message, val classList: List<String>) : Parcelable, JsonObjectable {
    override fun toJsonObject(): JSONObject = JSONObject()
        .put("text", text.toJsonObject())
        .put("classList", JSONArray(classList))

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        text.writeToParcel(parcel, flags)
        // The list is written with its length so that createStringArrayList can rebuild it; an
        // empty list comes back empty.
        parcel.writeStringList(classList)
    }

    companion object CREATOR : Parcelable.Creator<UserMessage> {
        override fun createFromParcel(parcel: Parcel): UserMessage {
            // The !! throws only if the slot holds a null-list marker, and writeStringList writes
            // that marker only for a null list.
            return UserMessage(Message.CREATOR.createFromParcel(parcel), parcel.createStringArrayList()!!)
        }

        override fun newArray(size: Int): Array<UserMessage?> {
            return arrayOfNulls(size)
        }
    }

    override fun toString(): String = toJsonString()
}
