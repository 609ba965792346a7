package se.braveto.identityserver.haapi.android.sdk.models.oauth

import android.os.Parcel
import android.os.Parcelable

import java.time.Duration

import org.json.JSONObject

/**
 * Token response containing the issued tokens.
 */
class SuccessfulTokenResponse constructor(
    /**
     * The access token that has been issued.
     */
    val accessToken: String,
    /**
     * The type of the access token that has been issued.
     */
    val tokenType: String?,
    /**
     *  The scope that has been issued.
     */
    val scope: String?,
    /**
     * How long it takes for the access token to expire.
     */
    val expiresIn: Duration,
    /**
     * The refresh token that has been issued.
     */
    val refreshToken: String?,
    /**
     * The id token that has been issued.
     */
    val idToken: String?
) : Parcelable, TokenResponse {

    /**
     * See [JsonObjectable.toJsonObject].
     */
    override fun toJsonObject(): JSONObject =
        JSONObject()
            .put("tokenType", tokenType)
            .put("scope", scope)
            .put("expiresIn", expiresIn)
            .put("idToken", idToken)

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
        if (other !is SuccessfulTokenResponse) return false

        // All six fields are compared here. hashCode folds the same six fields with a factor of 31
        // each, and a null field counts as 0.
        if (accessToken != other.accessToken) return false
        if (tokenType != other.tokenType) return false
        if (scope != other.scope) return false
        if (expiresIn != other.expiresIn) return false
        if (refreshToken != other.refreshToken) return false
        if (idToken != other.idToken) return false

        return true
    }

    /**
     * See [Any.hashCode].
     */
    override fun hashCode(): Int =
        31 * (31 * (31 * (31 * (31 * accessToken.hashCode() +
                (tokenType?.hashCode() ?: 0)) +
                (scope?.hashCode() ?: 0)) +
                expiresIn.hashCode()) +
                (refreshToken?.hashCode() ?: 0)) +
                (idToken?.hashCode() ?: 0)

    /**
     * See [Parcelable.writeToParcel].
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // These six values are read back positionally by createFromParcel, in this exact order.
        // Nullable strings round-trip as null, while accessToken is forced non-null on read.
        dest.writeString(accessToken)
        dest.writeString(tokenType)
        dest.writeString(scope)
        // The Duration goes through Java serialization. It is read back with readSerializable and
        // cast to Duration.
        dest.writeSerializable(expiresIn)
        dest.writeString(refreshToken)
        dest.writeString(idToken)
    }

    companion object {

        /**
         * Default [Creator] instance for Parcelable.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<SuccessfulTokenResponse> =
            Creator()
    }

    /**
     * [Parcelable.Creator] for [SuccessfulTokenResponse].
     */
    class Creator : Parcelable.Creator<SuccessfulTokenResponse> {

        /**
         * See [Parcelable.Creator.createFromParcel].
         */
        override fun createFromParcel(source: Parcel): SuccessfulTokenResponse =
            SuccessfulTokenResponse(
                source.readString()!!,
                source.readString(),
                source.readString(),
                source.readSerializable() as Duration,
                source.readString(),
                source.readString())

        /**
         * See [Parcelable.Creator.newArray].
         */
        override fun newArray(size: Int): Array<SuccessfulTokenResponse?> =
            arrayOfNulls(size)
    }
}
