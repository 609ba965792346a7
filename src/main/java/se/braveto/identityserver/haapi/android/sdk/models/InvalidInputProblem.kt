package se.braveto.identityserver.haapi.android.sdk.models

import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable
import se.braveto.identityserver.haapi.android.sdk.internal.toJsonArray

/**
 * Data class holding the representation of an error response,
 * indicating the user provided invalid input to an interactive form step.
 *
 * @property invalidFields List of fields where the user provided invalid data
 * @property errorDescription Reason why the user provided invalid data
 * @property metadata Data containing the status of the request
 * @property title Title describing the error
 * @property messages Information relevant to the request
 * @property links Link to another resource that’s allowed based on the user’s current level of authentication
 */
data class InvalidInputProblem internal constructor(
    val invalidFields: List<InvalidField>,
    val errorDescription: String?,
    override val metadata: Metadata?,
    override val title: Message?,
    override val messages: List<UserMessage>,
    override val links: List<Link>
) : ProblemRepresentation {

    /**
     * Declared in the body rather than the constructor, so the type is excluded from the generated
     * equals, hashCode and copy.
     */
    override val type: ProblemType = ProblemType.InvalidInputProblem

    /**
     * Fields are private, so outside code sees them only through toJsonObject and toString, while
     * equals still compares them.
     */
    data class InvalidField(private val name: String,
                            private val reason: String?,
                            private val detail: Message) : JsonObjectable {
        /**
         * A null reason removes the "reason" key, because org.json drops null values.
         */
        override fun toJsonObject(): JSONObject {
            return JSONObject()
                .put("name", name)
                .put("reason", reason)
                .put("detail", detail.toJsonObject())
        }

        override fun toString(): String {
            return toJsonString()
        }
    }

    /**
     * Adds to the object built by ProblemRepresentation. A null errorDescription leaves its key
     * out.
     */
    override fun toJsonObject(): JSONObject {
        return super.toJsonObject()
            .put("invalidFields", invalidFields.toJsonArray())
            .put("errorDescription", errorDescription)
    }

    override fun toString(): String {
        return toJsonString()
    }
}
