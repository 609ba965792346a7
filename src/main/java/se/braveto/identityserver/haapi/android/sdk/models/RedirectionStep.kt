/*
 * Represents a redirection step, carrying one form action to follow along with metadata and the
 * usual action list. Links, messages and properties are fixed empty or null.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import kotlinx.parcelize.Parcelize

import org.json.JSONObject

import se.braveto.identityserver.haapi.android.sdk.models.actions.Action

@Parcelize
data class RedirectionStep(val redirectAction: Action.Form, override val metadata: Metadata?, override val actions: List<Action>) : HaapiRepresentation {
    /**
     * These constant members give the shared HaapiRepresentation serialization empty or null
     * content for this step type.
     */
    override val properties: Properties? = null
    override val links = emptyList<Link>()
    override val messages = emptyList<UserMessage>()
    override val type = RepresentationType.REDIRECTION_STEP

    override fun toString() = toJsonString()

    /**
     * super<HaapiRepresentation> selects that interface's default serialization, and the redirect
     * form is then added as a nested JSON object.
     */
    override fun toJsonObject(): JSONObject = super<HaapiRepresentation>.toJsonObject().put("redirectAction", redirectAction.toJsonObject())
}
