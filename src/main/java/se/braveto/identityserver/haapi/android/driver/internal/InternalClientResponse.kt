/*
 * Holds a successful POST result from InternalClient: status, headers, content type and body text,
 * with the DPoP nonce read from the headers once at construction. Equality and hashing cover the
 * four constructor values; dpopNonce is left out because it follows from headerFields.
 */
package se.braveto.identityserver.haapi.android.driver.internal

internal class InternalClientResponse(
    private val responseCode: Int,
    private val headerFields: Map<String, MutableList<String>>,
    private val contentType: String?,
    val response: String,
) {

    val dpopNonce = dpopNonce(headerFields)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InternalClientResponse) return false

        if (responseCode != other.responseCode) return false
        if (headerFields != other.headerFields) return false
        if (contentType != other.contentType) return false
        if (response != other.response) return false

        return true
    }

    override fun hashCode(): Int {
        var result = responseCode
        result = 31 * result + headerFields.hashCode()
        result = 31 * result + (contentType?.hashCode() ?: 0)
        result = 31 * result + response.hashCode()
        return result
    }

    override fun toString(): String {
        // The text includes the full response body.
        return "InternalClientResponse(responseCode=$responseCode, headerFields=$headerFields, contentType=$contentType, response=$response)"
    }
}
