/*
 * Turns a server JSON response that already carries a RepresentationType into a typed
 * HaapiRepresentation step. Each parse method reads the "actions", "messages" and "links" arrays
 * with the shared list helper and the metadata with MetadataParser, then checks whether the
 * response has the exact shape its specific step needs. When it does not, the method falls back to
 * parseGenericStep, which keeps every parsed field in a GenericRepresentationStep.
 * parseOauthAuthorizationResponse is the one method that throws its own ModelException instead of
 * falling back.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

import org.json.JSONException
import org.json.JSONObject

import se.braveto.identityserver.haapi.android.sdk.models.AuthenticatorSelectorStep
import se.braveto.identityserver.haapi.android.sdk.models.BankIdClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.ContinueSameStep
import se.braveto.identityserver.haapi.android.sdk.models.EncapClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.ExternalBrowserClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.GenericClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.GenericRepresentationStep
import se.braveto.identityserver.haapi.android.sdk.models.HaapiRepresentation
import se.braveto.identityserver.haapi.android.sdk.models.InteractiveFormStep
import se.braveto.identityserver.haapi.android.sdk.models.OAuthAuthorizationResponseStep
import se.braveto.identityserver.haapi.android.sdk.models.PollingStatus
import se.braveto.identityserver.haapi.android.sdk.models.PollingStep
import se.braveto.identityserver.haapi.android.sdk.models.Properties
import se.braveto.identityserver.haapi.android.sdk.models.RedirectionStep
import se.braveto.identityserver.haapi.android.sdk.models.RepresentationType
import se.braveto.identityserver.haapi.android.sdk.models.UserConsentStep
import se.braveto.identityserver.haapi.android.sdk.models.WebAuthnAuthenticationClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.WebAuthnRegistrationClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.sdk.models.actions.ActionKind
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel

/**
 * Holds no fields, so its methods can be called in any order and from any caller without setup.
 */
internal object Parser {
    fun parseInteractiveStep(jsonObject: JSONObject, type: RepresentationType): HaapiRepresentation {
        // Actions are parsed once here and the same list is reused by the selector,
        // client-operation and form branches below.
        val actions = jsonObject.list("actions", ActionParser::parse)

        // takeIf yields null unless there is exactly one action. For example, [selector, form]
        // gives null, so a selector step only comes from a response whose single action is an
        // AuthenticatorSelector selector.
        val authenticatorSelectorAction =
            actions.takeIf { it.size == 1 }
                ?.firstOrNull { it is Action.Selector && it.kind == ActionKind.AuthenticatorSelector } as Action.Selector?
        
        val clientOperation =
            actions.filterIsInstance<Action.ClientOperation>().singleOrNull()

        // The selector branch is tested before the client-operation one. clientOperation (above)
        // is null when there are zero ClientOperation actions or more than one, because
        // singleOrNull returns null in both cases.
        val interactiveStep = when {
            authenticatorSelectorAction != null -> {
                val title = authenticatorSelectorAction.title
                // Options that are not Form actions are dropped without notice, so the step may
                // list fewer authenticators than the model holds.
                val options = authenticatorSelectorAction.model.options.filterIsInstance<Action.Form>()

                // This return leaves parseInteractiveStep itself, so a selector without a title
                // becomes a generic step.
                if (title == null) return parseGenericStep(jsonObject, type)

                AuthenticatorSelectorStep(
                    title = title,
                    authenticators = options.map {
                        val optionTitle = it.title
                        val properties = it.properties

                        // map is inline, so these returns are non-local. One option missing its
                        // title or properties abandons the whole selector step, not just that
                        // option.
                        if (optionTitle == null) return parseGenericStep(jsonObject, type)
                        if (properties == null) return parseGenericStep(jsonObject, type)

                        AuthenticatorSelectorStep.AuthenticatorOption(
                            title = optionTitle,
                            type = properties.authenticatorType,
                            action = it
                        )
                    },
                    metadata = MetadataParser.parse(jsonObject),
                    actions = actions,
                    messages = jsonObject.list("messages", UserMessageParser::parse),
                    links = jsonObject.list("links", LinkParser::parse),
                )
            }
            // Each client-operation model subtype is mapped to its own step class. BankId and the
            // WebAuthn and Generic models also carry links and messages, while ExternalBrowser and
            // EncapAutoActivation get only model, metadata, type and actions.
            clientOperation != null -> when (val model = clientOperation.model) {
                is ClientOperationActionModel.BankId -> {
                    val links = jsonObject.list("links", LinkParser::parse)
                    // Takes the first link whose rel is "activation". The result is null when
                    // there is none, and the BankId step is still built.
                    val activationLink = links.firstOrNull { it.rel == "activation" }
                    val messages = jsonObject.list("messages", UserMessageParser::parse)
                    BankIdClientOperationStep(
                        activationLink, model, MetadataParser.parse(jsonObject), type, actions, links, messages
                    )
                }

                is ClientOperationActionModel.ExternalBrowser -> ExternalBrowserClientOperationStep(
                    model, MetadataParser.parse(jsonObject), type, actions
                )

                is ClientOperationActionModel.EncapAutoActivation ->
                    EncapClientOperationStep(model, MetadataParser.parse(jsonObject), type, actions)

                is ClientOperationActionModel.WebAuthnRegistration -> {
                    // properties is set to null here, not read from the JSON. The WebAuthn
                    // authentication step below does the same.
                    WebAuthnRegistrationClientOperationStep(
                        actionModel = model,
                        metadata = MetadataParser.parse(jsonObject),
                        type = type,
                        actions = actions,
                        links = jsonObject.list("links", LinkParser::parse),
                        messages = jsonObject.list("messages", UserMessageParser::parse),
                        properties = null,
                    )
                }

                is ClientOperationActionModel.WebAuthnAuthentication -> {
                    WebAuthnAuthenticationClientOperationStep(
                        actionModel = model,
                        metadata = MetadataParser.parse(jsonObject),
                        type = type,
                        actions = actions,
                        links = jsonObject.list("links", LinkParser::parse),
                        messages = jsonObject.list("messages", UserMessageParser::parse),
                        properties = null,
                    )
                }

                is ClientOperationActionModel.Generic -> {
                    GenericClientOperationStep(
                        actionModel = model,
                        metadata = MetadataParser.parse(jsonObject),
                        type = type,
                        actions = actions,
                        links = jsonObject.list("links", LinkParser::parse),
                        messages = jsonObject.list("messages", UserMessageParser::parse),
                    )
                }
            }
            else -> {
                // Used to check whether every action is a form and, if so, becomes the form step's
                // action list.
                val formActions = actions.filterIsInstance<Action.Form>()
                when {
                    // The consent type is checked first and wins whatever the action kinds are.
                    // Its actions are parsed again from the JSON rather than taken from the list
                    // above.
                    type == RepresentationType.USER_CONSENT_STEP -> UserConsentStep(
                        metadata = MetadataParser.parse(jsonObject),
                        actions = jsonObject.list("actions", ActionParser::parse),
                        messages = jsonObject.list("messages", UserMessageParser::parse),
                        links = jsonObject.list("links", LinkParser::parse)
                    )
                    // Sizes match only when no action is of another kind. An empty actions array
                    // also matches (0 == 0) and gives a form step with no actions.
                    formActions.size == actions.size -> InteractiveFormStep(
                        metadata = MetadataParser.parse(jsonObject), 
                        type = type, 
                        actions = formActions,
                        messages = jsonObject.list("messages", UserMessageParser::parse),
                        links = jsonObject.list("links", LinkParser::parse)
                    )
                    else -> parseGenericStep(jsonObject, type)
                }
            }
        }

        return interactiveStep
    }

    /**
     * Becomes a redirection only when the response holds exactly one action, that action is a
     * Form, and the form does not require interaction. Every other case goes to the generic step.
     */
    fun parseRedirectionStep(jsonObject: JSONObject, type: RepresentationType): HaapiRepresentation {
        val actions = jsonObject.list("actions", ActionParser::parse)

       if (actions.size != 1) {
           return parseGenericStep(jsonObject, type)
       }

        val action = actions.firstOrNull()
        if (action !is Action.Form) {
            return parseGenericStep(jsonObject, type)
        }

        // A form that requires interaction is not auto-followed as a redirect, so it is handed to
        // the generic step.
        if (action.requiresInteraction()) {
            return parseGenericStep(jsonObject, type)
        }

        return RedirectionStep(action, MetadataParser.parse(jsonObject), actions)
    }

    fun parsePollingStep(jsonObject: JSONObject, type: RepresentationType): HaapiRepresentation {
        // Polling needs Polling properties. If they are missing or of another subtype, the
        // response is parsed as a generic step.
        val properties = PropertiesParser.parse(jsonObject, type)

        if (properties == null || properties !is Properties.Polling) {
            return parseGenericStep(jsonObject, type)
        }

        val actions = jsonObject.list("actions", ActionParser::parse)

        // The polling status picks which form kinds can serve as the main action. A status whose
        // expected form is absent falls back to the generic step.
        return when (properties.status) {
            PollingStatus.PENDING -> {
                // PENDING requires a Poll form. The cancel form is optional and is null when no
                // Cancel form exists.
                val pollAction = actions.findForm { it.kind is ActionKind.Poll }
                    ?: return parseGenericStep(jsonObject, type)
                val cancelAction = actions.findForm { it.kind is ActionKind.Cancel }

                PollingStep(
                    mainAction = pollAction,
                    cancelAction = cancelAction,
                    metadata = MetadataParser.parse(jsonObject),
                    actions = actions,
                    messages = jsonObject.list("messages", UserMessageParser::parse),
                    links = jsonObject.list("links", LinkParser::parse),
                    properties = properties
                )
            }
            PollingStatus.DONE -> {
                // For DONE, the first form of kind Form or Redirect is taken, in list order. No
                // cancel action is offered.
                val pollAction = actions.findForm { it.kind is ActionKind.Form || it.kind is ActionKind.Redirect }
                    ?: return parseGenericStep(jsonObject, type)

                PollingStep(
                    mainAction = pollAction,
                    cancelAction = null,
                    metadata = MetadataParser.parse(jsonObject),
                    actions = actions,
                    messages = jsonObject.list("messages", UserMessageParser::parse),
                    links = jsonObject.list("links", LinkParser::parse),
                    properties = properties
                )
            }
            PollingStatus.FAILED -> {
                // For FAILED, the first Continue or Redirect form becomes the main action, and
                // there is again no cancel action.
                val pollAction = actions.findForm { it.kind is ActionKind.Continue || it.kind is ActionKind.Redirect }
                    ?: return parseGenericStep(jsonObject, type)

                PollingStep(
                    mainAction = pollAction,
                    cancelAction = null,
                    metadata = MetadataParser.parse(jsonObject),
                    actions = actions,
                    messages = jsonObject.list("messages", UserMessageParser::parse),
                    links = jsonObject.list("links", LinkParser::parse),
                    properties = properties
                )
            }
        }
    }

    /**
     * Only metadata and messages are read. Any actions or links in the JSON are ignored for this
     * step.
     */
    fun parseContinueSameStep(jsonObject: JSONObject): HaapiRepresentation = ContinueSameStep(
        metadata = MetadataParser.parse(jsonObject),
        messages = jsonObject.list("messages", UserMessageParser::parse),
    )

    fun parseOauthAuthorizationResponse(jsonObject: JSONObject, type: RepresentationType): HaapiRepresentation {
        val properties = PropertiesParser.parse(jsonObject, type)

        // Unlike the other parsers, this one throws rather than falling back to a generic step, so
        // the caller must handle ModelException.
        if (properties == null || properties !is Properties.OAuthAuthorizationResponse) {
            throw ModelException("Invalid OauthAuthorizationResponse - incorrect properties")
        }

        return OAuthAuthorizationResponseStep(
            metadata = MetadataParser.parse(jsonObject),
            messages = jsonObject.list("messages", UserMessageParser::parse),
            links = jsonObject.list("links", LinkParser::parse),
            properties = properties,
        )
    }

    /**
     * This is the end of every fallback path. Properties may be null here, and a JSONException
     * from any field is rethrown as a ModelException with the message "Invalid Unknown: …".
     */
    fun parseGenericStep(jsonObject: JSONObject, type: RepresentationType): HaapiRepresentation = parsing("Unknown") {
        GenericRepresentationStep(
            type = type,
            metadata = MetadataParser.parse(jsonObject),
            properties = PropertiesParser.parse(jsonObject, type),
            actions = jsonObject.list("actions", ActionParser::parse),
            links = jsonObject.list("links", LinkParser::parse),
            messages = jsonObject.list("messages", UserMessageParser::parse)
        )
    }
}

/**
 * Non-form actions are skipped, and the first form matching the predicate in list order is
 * returned, or null when none matches.
 */
internal fun List<Action>.findForm(predicate: (Action.Form) -> Boolean): Action.Form? =
    filterIsInstance<Action.Form>().firstOrNull(predicate)

/**
 * Runs [block], turning a response that lacks what it reads into a [ModelException] about [what].
 */
internal inline fun <T> parsing(what: String, block: () -> T): T = try {
    // Only JSONException is converted. Other exceptions thrown by block pass through unchanged.
    block()
} catch (e: JSONException) {
    // The original JSONException is kept as the cause. For example, what = "Unknown" yields
    // "Invalid Unknown: " followed by the JSON error text.
    throw ModelException("Invalid $what: ${e.message}", e)
}
