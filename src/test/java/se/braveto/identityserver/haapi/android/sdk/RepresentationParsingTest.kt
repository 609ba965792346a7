/*
 * Robolectric tests for RepresentationParser and ProblemParser, fed JSON built from small
 * templates. form and operation produce form and client-operation actions; the steps map pairs
 * each JSON representation with the step class the parser must return, and its insertion order
 * matters because the test reaches entries by index. Each parsed step goes through a Parcel and
 * back and must keep its class and its JSON, after which chosen fields are checked for their wire
 * values. The last test lists representations that miss a required part and must fall back to
 * GenericRepresentationStep.
 */
package se.braveto.identityserver.haapi.android.sdk

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.braveto.identityserver.haapi.android.sdk.internal.ProblemParser
import se.braveto.identityserver.haapi.android.sdk.internal.RepresentationParser
import se.braveto.identityserver.haapi.android.sdk.models.AuthorizationProblem
import se.braveto.identityserver.haapi.android.sdk.models.BankIdClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.ContinueSameStep
import se.braveto.identityserver.haapi.android.sdk.models.EncapClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.GenericClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.GenericRepresentationStep
import se.braveto.identityserver.haapi.android.sdk.models.InteractiveFormStep
import se.braveto.identityserver.haapi.android.sdk.models.InvalidInputProblem
import se.braveto.identityserver.haapi.android.sdk.models.OAuthAuthorizationResponseStep
import se.braveto.identityserver.haapi.android.sdk.models.PollingStatus
import se.braveto.identityserver.haapi.android.sdk.models.PollingStep
import se.braveto.identityserver.haapi.android.sdk.models.RedirectionStep
import se.braveto.identityserver.haapi.android.sdk.models.UserConsentStep
import se.braveto.identityserver.haapi.android.sdk.models.WebAuthnAuthenticationClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.WebAuthnRegistrationClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.actions.ActionKind
import se.braveto.identityserver.haapi.android.sdk.models.actions.FormField

@RunWith(RobolectricTestRunner::class)
class RepresentationParsingTest {
    /**
     * A form action of the given kind with title T that POSTs to /f; fields is spliced into the
     * array as raw text, so it must be comma-separated field objects or empty.
     */
    private fun form(kind: String, fields: String = "") =
        """{"template":"form","kind":"$kind","title":"T","model":{"href":"/f","method":"POST","fields":[$fields]}}"""

    /**
     * An authentication step with one client-operation action called name, whose continue action
     * is a form of kind continue, plus an activation link; arguments is spliced raw and must be a
     * JSON value.
     */
    private fun operation(name: String, arguments: String) =
        """{"type":"authentication-step","actions":[{"template":"client-operation","kind":"op","model":{"name":"$name",
        "arguments":$arguments,"continueActions":[${form("continue")}]}}],"links":[{"href":"bankid:///","rel":"activation"}]}"""

    /**
     * Six fields in this order: username, password, numeric text, hidden, select and checkbox; the
     * test expects the same order of FormField classes and reads the select at index 4.
     */
    private val fields = """{"type":"username","name":"u","label":{"key":"k","literal":"User"}},{"type":"password","name":"p"},
        {"type":"text","name":"n","kind":"number"},{"type":"hidden","name":"h","value":"v"},
        {"type":"select","name":"s","options":[{"label":"A","value":"a","selected":true}]},
        {"type":"checkbox","name":"c","value":"on","checked":true}"""

    /**
     * mapOf keeps insertion order, so keys.first() is the login form, elementAt(1) the polling
     * step, 5 the WebAuthn registration and 6 the WebAuthn authentication. A redirection whose
     * form holds only a hidden field is a RedirectionStep, while one with a text field falls back
     * to a generic step.
     */
    private val steps = mapOf(
        """{"type":"authentication-step","metadata":{"viewName":"login"},"actions":[${form("login", fields)}],
            "messages":[{"text":"Hello","classList":["info"]}],"links":[{"href":"/h","rel":"help","title":"Help"}]}"""
            to InteractiveFormStep::class.java,
        """{"type":"polling-step","properties":{"status":"pending","recipientOfCommunication":"me"},
            "actions":[${form("poll")},${form("cancel")}]}""" to PollingStep::class.java,
        """{"type":"redirection-step","actions":[${form("redirect", """{"type":"hidden","name":"h","value":"v"}""")}]}"""
            to RedirectionStep::class.java,
        operation("bankid", """{"autoStartToken":"a","redirect":"null","href":"bankid:///?t=a"}""") to BankIdClientOperationStep::class.java,
        operation("encap-auto-activation", """{"activationCode":"1","href":"/e"}""") to EncapClientOperationStep::class.java,
        operation("webauthn-registration", """{"requestPublicKey":{"rp":{"id":"r","name":"R"},"user":{"id":"AQI","name":"u",
            "displayName":"U"},"challenge":"AQI","pubKeyCredParams":[{"alg":-7,"type":"public-key"}],
            "authenticatorSelection":{"userVerification":"preferred"},"attestation":"none"}}""")
            to WebAuthnRegistrationClientOperationStep::class.java,
        operation("webauthn-authentication", """{"credentialRequestOptions":{"challenge":"AQI","rpId":"r",
            "allowCredentials":[{"type":"public-key","id":"AQI"}],"userVerification":"preferred"}}""")
            to WebAuthnAuthenticationClientOperationStep::class.java,
        operation("custom-operation", """{"x":1}""") to GenericClientOperationStep::class.java,
        """{"type":"user-consent-step","actions":[${form("consent")}]}""" to UserConsentStep::class.java,
        """{"type":"continue-same-step","messages":[{"text":"Done","classList":[]}]}""" to ContinueSameStep::class.java,
        """{"type":"oauth-authorization-response","properties":{"code":"c","state":"s"}}"""
            to OAuthAuthorizationResponseStep::class.java,
    )

    /**
     * writeParcelable stores the class name, so readParcelable with the test's class loader
     * recreates whichever concrete step was written, unlike a copy made through one CREATOR.
     */
    private fun <T : Parcelable> roundTrip(value: T): T {
        val parcel = Parcel.obtain()
        parcel.writeParcelable(value, 0)
        parcel.setDataPosition(0)
        return parcel.readParcelable<T>(javaClass.classLoader)!!.also { parcel.recycle() }
    }

    @Test
    fun eachRepresentationBecomesItsStepAndSurvivesParcelAndJson() {
        for ((json, type) in steps) {
            val step = RepresentationParser.parse(JSONObject(json))
            // The JSON serves as the failure message, naming the representation that parsed to the
            // wrong class.
            assertEquals(json, type, step.javaClass)
            val copy = roundTrip(step)
            assertEquals(type, copy.javaClass)
            // Form fields compare by identity; the JSON shows the content.
            assertEquals(step.toJsonString(), copy.toJsonString())
            // The step type's enum name must equal the type field of the step's own JSON.
            assertEquals(step.type.name, JSONObject(step.toJsonString()).getString("type"))
        }
        val form = RepresentationParser.parse(JSONObject(steps.keys.first())) as InteractiveFormStep
        assertEquals(
            listOf(FormField.Username::class, FormField.Password::class, FormField.Text::class, FormField.Hidden::class,
                FormField.Select::class, FormField.Checkbox::class),
            form.actions.single().model.fields.map { it::class }
        )
        // The select's value is a, taken from its only option, which is marked selected.
        assertEquals("a", form.actions.single().model.fields[4].value)
        val polling = RepresentationParser.parse(JSONObject(steps.keys.elementAt(1))) as PollingStep
        // The poll and cancel forms become the main and cancel actions by their kinds.
        assertTrue(polling.mainAction.kind is ActionKind.Poll && polling.cancelAction?.kind is ActionKind.Cancel)
        // The JSON carries the wire values: the polling status, the message classes, ids and challenges in base64url
        assertEquals(PollingStatus.PENDING, PollingStatus.from(JSONObject(polling.toJsonString()).getJSONObject("properties").getString("status")))
        assertEquals("info", JSONObject(form.toJsonString()).getJSONArray("messages").getJSONObject(0).getJSONArray("classList").get(0))
        val registration = JSONObject(RepresentationParser.parse(JSONObject(steps.keys.elementAt(5))).toJsonString())
        // The registration's user.id appears in the step's JSON as requestPublicKey.userId, still
        // AQI.
        assertEquals("AQI", registration.getJSONObject("actionModel").getJSONObject("requestPublicKey").getString("userId"))
        val authentication = JSONObject(RepresentationParser.parse(JSONObject(steps.keys.elementAt(6))).toJsonString())
            .getJSONObject("actionModel")
        assertEquals("webauthn-authentication", authentication.getString("name"))
        // The options given as credentialRequestOptions appear under publicKey, with the
        // credential id unchanged.
        assertEquals("AQI", authentication.getJSONObject("publicKey").getJSONArray("allowCredentials").getJSONObject(0).getString("id"))
    }

    @Test
    fun problemsBecomeTheirModels() {
        // The problem's type URI picks its model: invalid-input gives InvalidInputProblem carrying
        // its one invalid field.
        val invalid = ProblemParser.parse(JSONObject("""{"type":"https://braveto.se/problems/invalid-input","title":"Bad",
            "invalidFields":[{"name":"u","reason":"required","detail":"Needed"}]}"""))
        assertEquals(1, (invalid as InvalidInputProblem).invalidFields.size)
        val authorization = ProblemParser.parse(JSONObject("""{"type":"https://braveto.se/problems/error-authorization-response",
            "error":"access_denied","error_description":"No"}"""))
        // error_description in the problem JSON becomes errorDescription.
        assertEquals("No", (authorization as AuthorizationProblem).errorDescription)
    }

    @Test
    fun parsersFallBackToAGenericStep() {
        // An option form for the selector below, which itself has no title.
        val option = """{"template":"form","kind":"select-authenticator","model":{"href":"/a","method":"GET","fields":[]}}"""
        val untitledSelector = """{"type":"authentication-step","actions":[{"template":"selector",
            "kind":"authenticator-selector","model":{"options":[$option]}}]}"""
        val interactiveRedirect = """{"type":"redirection-step","actions":[{"template":"form","kind":"redirect",
            "model":{"href":"/a","method":"POST","fields":[{"type":"text","name":"x"}]}}]}"""
        val pollingWithoutPoll = """{"type":"polling-step","properties":{"status":"pending"},"actions":[]}"""
        // A selector without title, a redirection whose form has a text field and a polling step
        // with no actions each parse to GenericRepresentationStep instead of failing.
        for (json in listOf(untitledSelector, interactiveRedirect, pollingWithoutPoll)) {
            assertTrue(RepresentationParser.parse(JSONObject(json)) is GenericRepresentationStep)
        }
    }
}
