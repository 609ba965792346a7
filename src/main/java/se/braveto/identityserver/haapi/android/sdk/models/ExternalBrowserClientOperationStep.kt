/*
 * Models a client operation step that sends the user to an external browser and later resumes from
 * the intent that comes back. uriToLaunch asks the action model for the URI to open.
 * buildParameters reads the returned intent and keeps only the values named by the context fields
 * of the first form among the action model's continue actions. actionsToPresent hides client
 * operations from the list shown to the user. JSON, equality and hashing follow the other step
 * models and are keyed on the constructor values.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import android.content.Intent
import android.net.Uri

import kotlinx.parcelize.Parcelize

import org.json.JSONObject

import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.sdk.internal.SdkFollowUpTag
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel
import se.braveto.identityserver.haapi.android.sdk.models.actions.FormActionModel
import se.braveto.identityserver.haapi.android.sdk.models.actions.FormField
import se.braveto.identityserver.haapi.android.sdk.util.extractParameters

@Parcelize
class ExternalBrowserClientOperationStep internal constructor(
    val actionModel: ClientOperationActionModel.ExternalBrowser,
    override val metadata: Metadata?,
    override val type: RepresentationType,
    override val actions: List<Action>,
) : HaapiRepresentation, ClientOperationStep {

    override val links: List<Link> = emptyList()
    override val messages: List<UserMessage> = emptyList()
    override val properties: Properties? = null
    override fun toJsonString(): String = super<HaapiRepresentation>.toJsonString()

    /**
     * Passes redirectTo straight to the action model, which builds the URI to open in the browser.
     */
    fun uriToLaunch(redirectTo: String): Uri {
        return actionModel.uriToLaunch(redirectTo)
    }

    /**
     * Collects the values of the continue form's context fields from the given [intent].
     * Fields without a value are left out.
     */
    fun buildParameters(intent: Intent): Map<String, Any> {
        val parameters = mutableMapOf<String, Any>()
        val actualParameters = intent.extractParameters()
        val expectedParameters =
            continueFormActionModel.fields.filterIsInstance<FormField.Context>()

        // Only context fields drive the result, so extra intent parameters are ignored. For
        // example, with context fields code and state and an intent carrying code=abc and a blank
        // state, the map is {code=abc} and a debug line is logged for state.
        for (field in expectedParameters) {
            val value = actualParameters[field.name]
            // Null, empty and whitespace-only values all count as missing.
            if (!value.isNullOrBlank()) {
                parameters.put(field.name, value)
            } else {
                HaapiLogger.debug(
                    ExternalBrowserClientOperationStep::class.java,
                    SdkFollowUpTag.HAAPI_SDK_FLOW,
                    "There is no value for ${field.name}."
                )
            }
        }

        return parameters
    }

    /**
     * The actions of this step, without the client operations.
     */
    val actionsToPresent: List<Action>
        get() {
            // Recomputed on every access, so it reflects the actions list as it is at that moment.
            return actions.filter { it !is Action.ClientOperation }
        }

    /**
     * Uses the first Form action among the continue actions. first() throws NoSuchElementException
     * when there is none, and buildParameters inherits that.
     */
    val continueFormActionModel: FormActionModel get() = actionModel.continueActions
        .filterIsInstance<Action.Form>()
        .first()
        .model

    /**
     * The actionModel entry is appended to the interface's default JSON.
     */
    override fun toJsonObject(): JSONObject = super<HaapiRepresentation>.toJsonObject()
        .put("actionModel", actionModel.toJsonObject())

    override fun toString(): String {
        return toJsonString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ExternalBrowserClientOperationStep) return false
        if (actionModel != other.actionModel) return false
        if (metadata != other.metadata) return false
        if (type != other.type) return false
        if (actions != other.actions) return false

        return true
    }

    /**
     * Folds the four constructor values with multiplier 31, and a null metadata contributes 0,
     * which keeps hashing consistent with equals.
     */
    override fun hashCode(): Int {
        var result = actionModel.hashCode()
        result = 31 * result + metadata.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + actions.hashCode()
        return result
    }
}
