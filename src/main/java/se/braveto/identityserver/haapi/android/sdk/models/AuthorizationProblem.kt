/*
 * Describes an authorization error response as a problem representation, holding an error code, an
 * optional description and the shared title, messages, links and metadata. Its JSON extends the
 * shared problem JSON with the two error fields, and equality and hashing cover all six
 * constructor values.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import org.json.JSONObject

class AuthorizationProblem(
    private val error: String,
    val errorDescription: String?,
    override val metadata: Metadata?,
    override val title: Message?,
    override val messages: List<UserMessage>,
    override val links: List<Link>
) : ProblemRepresentation {

    override val type: ProblemType = ProblemType.ErrorAuthorizationResponseProblem

    /**
     * org.json removes a key when put is given null, so a null errorDescription leaves that key
     * out rather than writing a null value.
     */
    override fun toJsonObject(): JSONObject =
        super.toJsonObject()
            .put("error", this.error)
            .put("errorDescription", this.errorDescription)

    override fun toString(): String = this.toJsonString()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AuthorizationProblem) return false

        if (this.error != other.error) return false
        if (this.errorDescription != other.errorDescription) return false
        if (this.metadata != other.metadata) return false
        if (this.title != other.title) return false
        if (this.messages != other.messages) return false
        if (this.links != other.links) return false

        return true
    }

    override fun hashCode(): Int {
        var result = this.error.hashCode()
        // The nullable fields use Kotlin's hashCode on Any?, which gives 0 for null, so equal
        // objects with absent values hash alike.
        result = 31 * result + this.errorDescription.hashCode()
        result = 31 * result + this.metadata.hashCode()
        result = 31 * result + this.title.hashCode()
        result = 31 * result + this.messages.hashCode()
        result = 31 * result + this.links.hashCode()
        return result
    }
}
