/*
 * Holds one form action (an optional title, continue and error actions, form fields, and type,
 * method and href strings) and converts it to an Android parcel or a JSON object. writeToParcel
 * and CREATOR.createFromParcel share one fixed order: a title presence flag, then each list as a
 * count followed by its elements, then the three strings. toString returns the JSON form. equals
 * and hashCode cover all seven properties.
 */
package se.braveto.identityserver.haapi.android.sdk.models.actions

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable
import se.braveto.identityserver.haapi.android.sdk.internal.toJsonArray
import se.braveto.identityserver.haapi.android.sdk.models.Message

class FormActionModel(
    val actionTitle: Message?,
    private val continueActions: List<Action>,
    private val errorActions: List<Action>,
    val fields: List<FormField>,
    val type: String,
    val method: String,
    val href: String
) :
    Parcelable, JsonObjectable {
    /**
     * createFromParcel must read in exactly the order writeToParcel writes, because changing
     * either one alone shifts every later read.
     */
    companion object CREATOR : Parcelable.Creator<FormActionModel> {
        // List elements are taken as read from the parcel, without a null check
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel): FormActionModel {
            // Each List(n) takes its size from the count written just before the elements, so a
            // zero count gives an empty list; type, method and href are written from non-null
            // properties, so the !! reads hold for parcels produced by writeToParcel.
            return FormActionModel(
                if (parcel.readInt() == 0) null else Message.CREATOR.createFromParcel(parcel),
                List(parcel.readInt()) { parcel.readParcelable<Action>(FormActionModel::class.java.classLoader) } as List<Action>,
                List(parcel.readInt()) { parcel.readParcelable<Action>(FormActionModel::class.java.classLoader) } as List<Action>,
                List(parcel.readInt()) { parcel.readParcelable<FormField>(FormActionModel::class.java.classLoader) } as List<FormField>,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<FormActionModel?> {
            return arrayOfNulls(size)
        }
    }


    override fun toString(): String {
        return toJsonString()
    }

    override fun toJsonString(): String {
        return super<JsonObjectable>.toJsonString()
    }

    override fun toJsonObject(): JSONObject {
        // A null actionTitle is passed to JSONObject.put as null, which leaves the "actionTitle"
        // key out instead of writing a JSON null.
        return JSONObject()
            .put("actionTitle", actionTitle?.toJsonObject())
            .put("continueActions", continueActions.toJsonArray())
            .put("errorActions", errorActions.toJsonArray())
            .put("fields", fields.toJsonArray())
            .put("type", type)
            .put("method", method)
            .put("href", href)
    }

    override fun describeContents(): Int {
        // 0 means the parcel carries no file descriptors.
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The 1/0 flag tells the reader whether Message data follows; the Message is written
        // without a class name, so the reader calls Message.CREATOR directly.
        if (actionTitle == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            actionTitle.writeToParcel(parcel, flags)
        }
        // writeParcelable also records each element's class name, which readParcelable uses with
        // the class loader to rebuild it.
        parcel.writeInt(continueActions.size)
        continueActions.forEach { action -> parcel.writeParcelable(action, flags) }
        parcel.writeInt(errorActions.size)
        errorActions.forEach { action -> parcel.writeParcelable(action, flags) }
        parcel.writeInt(fields.size)
        fields.forEach { field -> parcel.writeParcelable(field, flags) }
        parcel.writeString(type)
        parcel.writeString(method)
        parcel.writeString(href)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FormActionModel) return false

        if (actionTitle != other.actionTitle) return false
        if (continueActions != other.continueActions) return false
        if (errorActions != other.errorActions) return false
        if (fields != other.fields) return false
        if (type != other.type) return false
        if (method != other.method) return false
        if (href != other.href) return false

        return true
    }

    override fun hashCode(): Int {
        // The 31-multiplier chain uses the same seven properties as equals, keeping the two
        // consistent; a null title contributes 0.
        var result = actionTitle?.hashCode() ?: 0
        result = 31 * result + continueActions.hashCode()
        result = 31 * result + errorActions.hashCode()
        result = 31 * result + fields.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + method.hashCode()
        result = 31 * result + href.hashCode()
        return result
    }
}
