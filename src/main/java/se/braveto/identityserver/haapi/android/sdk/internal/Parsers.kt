/*
 * Turns the JSON of HAAPI responses and of the token endpoint into the SDK's model types.
 * RepresentationParser and ProblemParser are the entry points for the two HAAPI media types, and
 * TokensParser reads token responses. RepresentationParser hands each step to Parser, while
 * ProblemParser builds its model here, using MetadataParser, UserMessageParser and LinkParser for
 * the shared members. ActionParser calls its own parse again for selector options and for continue
 * and error actions, so actions can nest to any depth. Required members are read with getString,
 * getJSONObject or getLong, which throw when the member is absent. Optional ones are read with
 * stringOpt, message or opt* calls, which give null, false or a default.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

import java.time.Duration
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.models.AuthorizationProblem
import se.braveto.identityserver.haapi.android.sdk.models.HaapiRepresentation
import se.braveto.identityserver.haapi.android.sdk.models.InvalidInputProblem
import se.braveto.identityserver.haapi.android.sdk.models.Link
import se.braveto.identityserver.haapi.android.sdk.models.Message
import se.braveto.identityserver.haapi.android.sdk.models.Metadata
import se.braveto.identityserver.haapi.android.sdk.models.PollingStatus
import se.braveto.identityserver.haapi.android.sdk.models.Problem
import se.braveto.identityserver.haapi.android.sdk.models.ProblemRepresentation
import se.braveto.identityserver.haapi.android.sdk.models.ProblemType
import se.braveto.identityserver.haapi.android.sdk.models.Properties
import se.braveto.identityserver.haapi.android.sdk.models.RepresentationType
import se.braveto.identityserver.haapi.android.sdk.models.UserMessage
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.sdk.models.actions.ActionKind
import se.braveto.identityserver.haapi.android.sdk.models.actions.ActionTemplate
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationName
import se.braveto.identityserver.haapi.android.sdk.models.actions.FormActionModel
import se.braveto.identityserver.haapi.android.sdk.models.actions.FormField
import se.braveto.identityserver.haapi.android.sdk.models.actions.SelectorActionModel
import se.braveto.identityserver.haapi.android.sdk.models.oauth.ErrorTokenResponse
import se.braveto.identityserver.haapi.android.sdk.models.oauth.SuccessfulTokenResponse
import se.braveto.identityserver.haapi.android.sdk.models.oauth.TokenResponse

/*
 * Readers of the HAAPI media types (application/vnd.auth+json and application/problem+json) and
 * of the token endpoint's JSON. The representations have the shape of the models' toJsonObject;
 * a text (title, label, ...) is a plain string or an object with "key" and "literal".
 */

/** The text under [key], or null when it is absent. */
internal fun JSONObject.message(key: String): Message? = when (val value = opt(key)) {
    is String -> Message(null, value)
    is JSONObject -> Message(value.stringOpt("key"), value.getString("literal"))
    else -> null
}

/**
 * Reads the array under key as strings, giving an empty list when the array is absent;
 * UserMessageParser uses it for a message's classList.
 */
private fun JSONObject.strings(key: String): List<String> =
    optJSONArray(key)?.let { array -> List(array.length()) { array.getString(it) } } ?: emptyList()

/**
 * Chooses a step parser by the representation's "type"; four types have their own parser and every
 * other type is read as an interactive step.
 */
internal object RepresentationParser {
    fun parse(jsonObject: JSONObject): HaapiRepresentation = parsing("representation") {
        // Only the continue-same-step parser is called without the type; the other three receive
        // the RepresentationType that was read here.
        when (val type = RepresentationType.from(jsonObject.getString("type"))) {
            RepresentationType.REDIRECTION_STEP -> Parser.parseRedirectionStep(jsonObject, type)
            RepresentationType.POLLING_STEP -> Parser.parsePollingStep(jsonObject, type)
            RepresentationType.CONTINUE_SAME_STEP -> Parser.parseContinueSameStep(jsonObject)
            RepresentationType.OAUTH_AUTHORIZATION_RESPONSE -> Parser.parseOauthAuthorizationResponse(jsonObject, type)
            else -> Parser.parseInteractiveStep(jsonObject, type)
        }
    }
}

/**
 * Reads an application/problem+json body; the InvalidInputProblem and
 * ErrorAuthorizationResponseProblem types get their own models and all others become a plain
 * Problem.
 */
internal object ProblemParser {
    /**
     * These discriminators are compared with the wire "type" in list order; the first match wins.
     */
    private val knownTypes = listOf(
        ProblemType.AuthenticationFailedProblem, ProblemType.InvalidInputProblem,
        ProblemType.IncorrectCredentialsProblem, ProblemType.ErrorAuthorizationResponseProblem,
        ProblemType.UnexpectedProblem, ProblemType.TooManyAttemptsProblem, ProblemType.GenericUserProblem,
        ProblemType.SessionAndAccessTokenMismatchProblem
    )

    fun parse(jsonObject: JSONObject): ProblemRepresentation = parsing("problem") {
        val typeName = jsonObject.getString("type")
        // An unlisted type does not fail the parse: for example, a type string that no listed
        // discriminator matches becomes ProblemType.Other holding that string, and it then falls
        // to the plain Problem branch.
        val type = knownTypes.firstOrNull { it.discriminator == typeName } ?: ProblemType.Other(typeName)
        val metadata = MetadataParser.parse(jsonObject)
        val title = jsonObject.message("title")
        val messages = jsonObject.list("messages", UserMessageParser::parse)
        val links = jsonObject.list("links", LinkParser::parse)
        when (type) {
            ProblemType.InvalidInputProblem -> InvalidInputProblem(
                jsonObject.list("invalidFields") {
                    // Each invalid field needs a name and a detail text, and its reason may be
                    // absent. A field without "detail" makes the `!!` throw, which ends the parse.
                    InvalidInputProblem.InvalidField(it.getString("name"), it.stringOpt("reason"), it.message("detail")!!)
                },
                jsonObject.stringOpt("error_description"), metadata, title, messages, links
            )
            // The OAuth "error" code is required here, while error_description may be absent.
            ProblemType.ErrorAuthorizationResponseProblem -> AuthorizationProblem(
                jsonObject.getString("error"), jsonObject.stringOpt("error_description"), metadata, title, messages, links
            )
            else -> Problem(type, metadata, title, messages, links)
        }
    }
}

/**
 * Reads one action: the "kind" names what it does and the "template" picks the model shape (form,
 * selector or client operation).
 */
internal object ActionParser {
    private val knownKinds = listOf(
        ActionKind.Cancel, ActionKind.Continue, ActionKind.Redirect, ActionKind.AuthenticatorSelector,
        ActionKind.Poll, ActionKind.Form
    )

    fun parse(jsonObject: JSONObject): Action = parsing("action") {
        val kindName = jsonObject.getString("kind")
        // As with problem types, an unknown kind is kept as ActionKind.Other instead of being
        // rejected.
        val kind = knownKinds.firstOrNull { it.discriminator == kindName } ?: ActionKind.Other(kindName)
        val title = jsonObject.message("title")
        val model = jsonObject.getJSONObject("model")
        when (ActionTemplate.from(jsonObject.getString("template"))) {
            ActionTemplate.FORM -> Action.Form(
                jsonObject.optJSONObject("properties")?.let { Action.Form.Properties(it.getString("authenticatorType")) },
                formModel(model), kind, title
            )
            // Each selector option is itself a full action, read by calling parse again.
            ActionTemplate.SELECTOR -> Action.Selector(SelectorActionModel(model.list("options", ::parse)), kind, title)
            ActionTemplate.CLIENT_OPERATION -> Action.ClientOperation(clientOperation(model), kind, title)
        }
    }

    /**
     * The form's encoding defaults to application/x-www-form-urlencoded when "type" is absent;
     * method and href are required.
     */
    private fun formModel(model: JSONObject) = FormActionModel(
        model.message("actionTitle"),
        model.list("continueActions", ::parse),
        model.list("errorActions", ::parse),
        model.list("fields", ::field),
        model.optString("type", "application/x-www-form-urlencoded"),
        model.getString("method"),
        model.getString("href")
    )

    private fun field(json: JSONObject): FormField {
        val name = json.getString("name")
        // The value is optional for most field types, but Hidden re-reads it with getString
        // because a hidden field must carry one.
        val value = json.stringOpt("value")
        val label = json.message("label")
        val placeholder = json.message("placeholder")
        return when (FormField.Type.from(json.getString("type"))) {
            FormField.Type.HIDDEN -> FormField.Hidden(name, json.getString("value"))
            FormField.Type.TEXT -> FormField.Text(json.stringOpt("kind")?.let(::textKind), name, value, label, placeholder)
            FormField.Type.PASSWORD -> FormField.Password(name, value, label, placeholder)
            FormField.Type.USERNAME -> FormField.Username(name, value, label, placeholder)
            FormField.Type.SELECT -> FormField.Select(
                json.list("options") {
                    // An option needs a label and a value; "selected" is false when absent.
                    FormField.Select.Option(it.message("label")!!, it.getString("value"), it.optBoolean("selected"))
                },
                name, label
            )
            FormField.Type.CONTEXT -> FormField.Context(name)
            FormField.Type.CHECKBOX ->
                FormField.Checkbox(json.optBoolean("checked"), json.optBoolean("readonly"), name, value, label)
        }
    }

    /**
     * Only the Number and Tel discriminators are recognised; any other string, for example
     * "email", is kept as Unknown("email").
     */
    private fun textKind(value: String): FormField.Text.Kind = when (value) {
        FormField.Text.Kind.Number.discriminator -> FormField.Text.Kind.Number
        FormField.Text.Kind.Tel.discriminator -> FormField.Text.Kind.Tel
        else -> FormField.Text.Kind.Unknown(value)
    }

    /**
     * Builds the client operation model that the operation's "name" selects; unknown names become
     * Generic with the raw arguments as a JSON string.
     */
    private fun clientOperation(model: JSONObject): ClientOperationActionModel {
        val name = model.getString("name")
        // Missing arguments become an empty object, so a named operation whose arguments are read
        // with getString fails at the first required key rather than at this line.
        val arguments = model.optJSONObject("arguments") ?: JSONObject()
        val continueActions = model.list("continueActions", ::parse)
        val errorActions = model.list("errorActions", ::parse)
        return when (name) {
            ClientOperationName.ExternalBrowser.discriminator ->
                ClientOperationActionModel.ExternalBrowser(arguments.getString("href"), continueActions, errorActions)
            ClientOperationName.BankId.discriminator -> ClientOperationActionModel.BankId(
                arguments.getString("autoStartToken"), arguments.getString("redirect"), arguments.getString("href"),
                continueActions, errorActions
            )
            ClientOperationName.EncapAutoActivation.discriminator -> ClientOperationActionModel.EncapAutoActivation(
                arguments.getString("activationCode"), arguments.getString("href"), continueActions, errorActions
            )
            ClientOperationName.WebAuthnRegistration.discriminator -> ClientOperationActionModel.WebAuthnRegistration.parse(
                arguments.optJSONObject("requestPublicKey"), arguments.optJSONObject("platformPublicKey"),
                arguments.optJSONObject("crossPlatformPublicKey"), continueActions, errorActions
            )
            ClientOperationName.WebAuthnAuthentication.discriminator -> ClientOperationActionModel.WebAuthnAuthentication.parse(
                arguments.getJSONObject("credentialRequestOptions"), arguments, continueActions, errorActions
            )
            else -> ClientOperationActionModel.Generic(
                arguments.toString(), ClientOperationName.Unknown(name), continueActions, errorActions
            )
        }
    }
}

internal object LinkParser {
    /**
     * Each link needs href and rel; title and type may be absent.
     */
    fun parse(jsonObject: JSONObject): Link = parsing("link") {
        Link(jsonObject.getString("href"), jsonObject.getString("rel"), jsonObject.message("title"), jsonObject.stringOpt("type"))
    }
}

internal object MetadataParser {
    /** The representation's metadata, if it has any. */
    fun parse(jsonObject: JSONObject): Metadata? = jsonObject.optJSONObject("metadata")?.let {
        // Both metadata members are optional, so an empty metadata object gives a Metadata with
        // two nulls.
        Metadata(it.stringOpt("templateArea"), it.stringOpt("viewName"))
    }
}

internal object UserMessageParser {
    fun parse(jsonObject: JSONObject): UserMessage = parsing("message") {
        // A message without text is rejected with a ModelException instead of becoming a null
        // message.
        UserMessage(jsonObject.message("text") ?: throw ModelException("Message without text"), jsonObject.strings("classList"))
    }
}

internal object PropertiesParser {
    /** The representation's properties, for the types that have them. */
    fun parse(jsonObject: JSONObject, type: RepresentationType): Properties? {
        // Absent properties return null before any parsing.
        val properties = jsonObject.optJSONObject("properties") ?: return null
        return parsing("properties") {
            // Only polling steps and authorization responses have property models; the properties
            // of every other type are ignored and give null.
            when (type) {
                RepresentationType.POLLING_STEP -> Properties.Polling(
                    properties.stringOpt("recipientOfCommunication"), PollingStatus.from(properties.getString("status"))
                )
                RepresentationType.OAUTH_AUTHORIZATION_RESPONSE -> Properties.OAuthAuthorizationResponse(
                    properties.stringOpt("scope"), properties.stringOpt("state"), properties.getString("code"),
                    properties.stringOpt("id_token"), properties.toString()
                )
                else -> null
            }
        }
    }
}

internal object TokensParser {
    fun parse(jsonObject: JSONObject): TokenResponse = parsing("token response") {
        // The presence of "error" alone decides the branch, so a body with both "error" and
        // "access_token" is read as an error.
        if (jsonObject.has("error")) {
            // optString gives an empty string, not null, when error_description is absent.
            ErrorTokenResponse(jsonObject.getString("error"), jsonObject.optString("error_description"))
        } else {
            SuccessfulTokenResponse(
                jsonObject.getString("access_token"),
                jsonObject.stringOpt("token_type"),
                jsonObject.stringOpt("scope"),
                Duration.ofSeconds(jsonObject.getLong("expires_in")),
                jsonObject.stringOpt("refresh_token"),
                jsonObject.stringOpt("id_token")
            )
        }
    }
}
