package se.braveto.identityserver.haapi.android.sdk.models.oauth

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

/**
 * Token response describing an error.
 */
class ErrorTokenResponse constructor(
    /**
     * The error that has occurred.
     */
    val error: String,
    /**
     * A description of the error that took place.
     */
    val errorDescription: String
) : Parcelable, TokenResponse {

    /**
     * See [JsonObjectable.toJsonObject].
     */
    override fun toJsonObject(): JSONObject =
        JSONObject()
            .put("error", error)
            .put("errorDescription", errorDescription)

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
        if (other !is ErrorTokenResponse) return false

        // Both fields take part in equality, matching hashCode. hashCode combines them as 31 *
        // error hash + description hash.
        if (error != other.error) return false
        if (errorDescription != other.errorDescription) return false

        return true
    }

    /**
     * See [Any.hashCode].
     */
    override fun hashCode(): Int =
        31 * error.hashCode() +
                errorDescription.hashCode()

    /**
     * See [Parcelable.writeToParcel].
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The write order is error, then errorDescription. createFromParcel reads them back
        // positionally in the same order.
        dest.writeString(error)
        dest.writeString(errorDescription)
    }

    companion object {

        /**
         * Default [Creator] instance for Parcelable.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ErrorTokenResponse> =
            Creator()
    }

    /**
     * [Parcelable.Creator] for [ErrorTokenResponse].
     */
    class Creator : Parcelable.Creator<ErrorTokenResponse> {

        /**
         * See [Parcelable.Creator.createFromParcel].
         */
        override fun createFromParcel(source: Parcel): ErrorTokenResponse =
            ErrorTokenResponse(source.readString()!!, source.readString()!!)

        /**
         * See [Parcelable.Creator.newArray].
         */
        override fun newArray(size: Int): Array<ErrorTokenResponse?> =
            arrayOfNulls(size)
    }
}
