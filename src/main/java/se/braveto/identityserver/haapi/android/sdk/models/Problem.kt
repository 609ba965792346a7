/*
 * Holds a problem response, made of its type, optional metadata and title, messages and links.
 * JSON rendering is inherited from ProblemRepresentation, and equality and hashing cover all five
 * fields.
 */
package se.braveto.identityserver.haapi.android.sdk.models

class Problem(

    override val type: ProblemType,
    override val metadata: Metadata?,
    override val title: Message?,
    override val messages: List<UserMessage>,
    override val links: List<Link>

) : ProblemRepresentation {

    override fun toString() = toJsonString()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Problem) return false

        if (type != other.type) return false
        if (metadata != other.metadata) return false
        if (title != other.title) return false
        if (messages != other.messages) return false
        if (links != other.links) return false

        return true
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + (metadata?.hashCode() ?: 0)
        // A null metadata or title adds 0 to the hash, which keeps it consistent with equals,
        // where two nulls compare equal.
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + messages.hashCode()
        result = 31 * result + links.hashCode()
        return result
    }
}
