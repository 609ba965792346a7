/*
 * Declares the fields shared by problem responses and adds them to the parent JSON object.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import se.braveto.identityserver.haapi.android.sdk.internal.toJsonArray

interface ProblemRepresentation : HaapiResponse {

    val type: ProblemType
    val title: Message?
    val messages: List<UserMessage>
    val links: List<Link>

    /**
     * The type is written as its discriminator string, and a null title removes the "title" key
     * instead of storing a JSON null.
     */
    override fun toJsonObject() = super.toJsonObject()
        .put("type", type.discriminator)
        .put("title", title?.toJsonObject())
        .put("messages", messages.toJsonArray())
        .put("links", links.toJsonArray())
}
