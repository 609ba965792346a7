/*
 * Robolectric tests for the HAAPI SDK flow: HaapiAccessorFactory builds an accessor from a
 * HaapiConfiguration, its haapiManager walks the server's steps and its oAuthTokenManager
 * exchanges the resulting code for tokens. The helpers chain in order: selector starts the flow,
 * browserStep picks the Google option and fetches the external browser URL to get the redirect
 * back to the app, and code submits the continue form with the parameters read from that redirect.
 * Every suspend call is passed Dispatchers.IO and wrapped in runBlocking. Other tests cover
 * dynamic client registration for devices that cannot attest, parameter curation, form methods and
 * parcel round trips.
 */
package se.braveto.identityserver.haapi.android.sdk

import android.content.Intent
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import se.braveto.identityserver.haapi.android.driver.ClientAuthenticationMethodConfiguration
import se.braveto.identityserver.haapi.android.sdk.models.AuthenticatorSelectorStep
import se.braveto.identityserver.haapi.android.sdk.models.ExternalBrowserClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.OAuthAuthorizationResponseStep
import se.braveto.identityserver.haapi.android.sdk.models.Problem
import se.braveto.identityserver.haapi.android.sdk.models.ProblemType
import se.braveto.identityserver.haapi.android.sdk.models.actions.FormActionModel
import se.braveto.identityserver.haapi.android.sdk.models.actions.FormField
import se.braveto.identityserver.haapi.android.sdk.models.oauth.ErrorTokenResponse
import se.braveto.identityserver.haapi.android.sdk.models.oauth.SuccessfulTokenResponse
import stubs.AndroidKeyStoreStandIn
import stubs.IdentityServer

@RunWith(RobolectricTestRunner::class)
class HaapiSdkTest {
    private val server = IdentityServer()
    private val redirect = "app://haapi.solritro"
    private val io = Dispatchers.IO

    @Before
    fun setUp() = AndroidKeyStoreStandIn.install()

    @After
    fun tearDown() {
        server.close()
        AndroidKeyStoreStandIn.uninstall()
    }

    /**
     * The state s1 and the scopes openid and profile sent here come back in the authorization
     * response, as the first test checks.
     */
    private fun configuration(clientId: String = "haapi-client") = HaapiConfiguration(
        keyStoreAlias = "sdk-test",
        clientId = clientId,
        baseUri = server.base,
        tokenEndpointUri = server.tokenEndpoint,
        authorizationEndpointUri = server.authorizationEndpoint,
        authorizationParametersProvider = { OAuthAuthorizationParameters(scope = listOf("openid", "profile"), extraRequestParameters = mapOf("state" to "s1")) },
        httpHeadersProvider = { mapOf("X-App" to "kollpascan") },
        appRedirect = redirect
    )

    /**
     * Each call builds a new factory unless one is passed in, as the registration test does to
     * keep its settings across creates.
     */
    private fun accessor(factory: HaapiAccessorFactory = HaapiAccessorFactory(configuration())) =
        runBlocking { factory.create(onCoroutineContext = io) }

    /**
     * The cast fails the test if starting the flow yields any step other than the authenticator
     * selector.
     */
    private fun selector(manager: HaapiManager) = runBlocking { manager.start(io) } as AuthenticatorSelectorStep

    /** Chooses the Google sign-in option and plays the browser's part: the deep link back to the app. */
    private fun browserStep(manager: HaapiManager): Pair<ExternalBrowserClientOperationStep, Intent> {
        val option = selector(manager).authenticators.first { it.title.getLiteral() == "google__sign_in__anon" }
        // Submitting the option's form with no parameters moves the flow to the external browser
        // step.
        val step = runBlocking { manager.submitForm(option.action.model, emptyMap(), io) } as ExternalBrowserClientOperationStep
        val browser = URL(step.uriToLaunch(redirect).toString()).openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header of the server's redirect to the app
        // can be read and wrapped as the VIEW intent a deep link would deliver.
        browser.instanceFollowRedirects = false
        val location = browser.getHeaderField("Location")
        return step to Intent(Intent.ACTION_VIEW, Uri.parse(location))
    }

    private fun code(manager: HaapiManager, form: FormActionModel? = null): String {
        val (step, intent) = browserStep(manager)
        val response = runBlocking {
            // A caller-given form replaces the step's continue form, but the parameters still come
            // from this step's deep link.
            manager.submitForm(form ?: step.continueFormActionModel, step.buildParameters(intent), io)
        } as OAuthAuthorizationResponseStep
        return response.properties.code
    }

    @Test
    fun accessorRunsTheFlowToAnAuthorizationCode() {
        val manager = accessor().haapiManager
        val step = selector(manager)
        // Titles come back in the server's AUTHENTICATORS order, and the second one has type
        // google.
        assertEquals(IdentityServer.AUTHENTICATORS.map { it.first }, step.authenticators.map { it.title.getLiteral() })
        assertEquals("google", step.authenticators[1].type)

        val (browser, intent) = browserStep(manager)
        // The URI launched in the browser carries the app redirect as its redirect_uri.
        assertEquals(redirect, browser.uriToLaunch(redirect).getQueryParameter("redirect_uri"))
        val response = runBlocking { manager.submitForm(browser.continueFormActionModel, browser.buildParameters(intent), io) }
        val properties = (response as OAuthAuthorizationResponseStep).properties
        assertEquals("s1", properties.state)
        assertEquals("openid profile", properties.scope)
        manager.close()
    }

    @Test
    fun followLinkFetchesTheLinkedStep() {
        val manager = accessor().haapiManager
        val step = selector(manager)
        // Following the selector's self link must return a step equal to the one the flow started
        // with.
        val again = runBlocking { manager.followLink(step.links.single { it.rel == "self" }, io) }
        assertEquals(step, again)
        manager.close()
    }

    @Test
    fun continueFormIsSentWithEachMethod() {
        val manager = accessor().haapiManager
        for (method in listOf("GET", "PUT", "PATCH", "DELETE")) {
            val form = browserStep(manager).first.continueFormActionModel
            // Copies the continue form's fields, type and href but swaps the method; a code must
            // still be issued for GET, PUT, PATCH and DELETE.
            val other = FormActionModel(null, emptyList(), emptyList(), form.fields, form.type, method, form.href)
            assertTrue(code(manager, other).isNotEmpty())
        }
        manager.close()
    }

    @Test
    fun wrongContinueValueGivesAProblem() {
        val manager = accessor().haapiManager
        val (step, _) = browserStep(manager)
        // A forged token in place of the deep link's parameters makes the server answer with an
        // authentication failure problem instead of a step.
        val response = runBlocking { manager.submitForm(step.continueFormActionModel, mapOf("token" to "forged"), io) }
        assertEquals(ProblemType.AuthenticationFailedProblem, (response as Problem).type)
        manager.close()
    }

    @Test
    fun tokensForTheCodeAndTheirRefresh() {
        val accessor = accessor()
        val tokens = runBlocking { accessor.oAuthTokenManager.fetchAccessToken(code(accessor.haapiManager), io) }
            as SuccessfulTokenResponse
        // The first refresh yields a new access token with the same scope; using the same refresh
        // token a second time gets invalid_grant.
        val refreshed = runBlocking { accessor.oAuthTokenManager.refreshAccessToken(tokens.refreshToken!!, io) }
            as SuccessfulTokenResponse
        assertNotEquals(tokens.accessToken, refreshed.accessToken)
        assertEquals("openid profile", refreshed.scope)
        val reused = runBlocking { accessor.oAuthTokenManager.refreshAccessToken(tokens.refreshToken!!, io) }
        assertEquals("invalid_grant", (reused as ErrorTokenResponse).error)
        accessor.haapiManager.close()
    }

    @Test
    fun deviceThatCantAttestGetsARegisteredClientThatIsReused() {
        // With attestation off and a DCR configuration, the factory registers a client from the
        // template with the template's secret, and the new client id starts with "template-".
        AndroidKeyStoreStandIn.attests = false
        server.secrets["template"] = "template-secret"
        val factory = HaapiAccessorFactory(configuration("template"))
            .setClientAuthenticationMethodConfiguration(ClientAuthenticationMethodConfiguration.Secret("template-secret"))
            .setDcrConfiguration(DcrConfiguration("template", server.registrationEndpoint, RuntimeEnvironment.getApplication()))
        val first = accessor(factory)
        val clientId = first.haapiManager.haapiConfiguration.clientId
        assertTrue(clientId.startsWith("template-"))
        assertTrue(selector(first.haapiManager).authenticators.isNotEmpty())
        first.haapiManager.close()

        val second = accessor(factory)
        // A second create reuses the registered client, while shouldClearExistingDcrClient
        // registers a new one, so the server ends with three secrets: the template's and two
        // registered clients.
        assertEquals(clientId, second.haapiManager.haapiConfiguration.clientId)
        second.haapiManager.close()
        val cleared = runBlocking { factory.create(shouldClearExistingDcrClient = true, onCoroutineContext = io) }
        cleared.haapiManager.close()
        assertNotEquals(clientId, cleared.haapiManager.haapiConfiguration.clientId)
        assertEquals(3, server.secrets.size)
    }

    @Test
    fun getAndDeleteFormsRefuseNonStringParameters() {
        val manager = accessor().haapiManager
        val form = selector(manager).authenticators[0].action.model
        for (method in listOf("GET", "DELETE")) {
            val other = FormActionModel(null, emptyList(), emptyList(), form.fields, form.type, method, form.href)
            assertThrows(HaapiManagerUnsupportedHttpMethodException::class.java) {
                // The Int value 1 is refused for GET and DELETE forms with
                // HaapiManagerUnsupportedHttpMethodException.
                runBlocking { manager.submitForm(other, mapOf("n" to 1), io) }
            }
        }
        manager.close()
    }

    @Test
    fun curatedParametersKeepOnlyTheFormsFields() {
        val fields = listOf(
            FormField.Hidden("h", "default"),
            FormField.Checkbox(false, false, "unchecked", "on", null),
            FormField.Checkbox(true, false, "checked", "yes", null),
            FormField.Text(null, "t", null, null, null)
        )
        // Only form field names survive: h takes the given value over its default, the unchecked
        // box is dropped, the checked one sends its own value yes though no parameter names it, t
        // takes typed, and extra, which matches no field, is removed.
        assertEquals(
            mapOf("h" to "given", "checked" to "yes", "t" to "typed"),
            fields.curateWithParameters(mapOf("h" to "given", "t" to "typed", "extra" to "x"))
        )
    }

    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        // Writes with no flags, rewinds to the start and reads through the type's CREATOR,
        // recycling the parcel after the read.
        value.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun stepsAndTokensSurviveAParcel() {
        val accessor = accessor()
        val step = selector(accessor.haapiManager)
        // A parcel copy must compare equal to the step or token response it came from.
        assertEquals(step, roundTrip(step, AuthenticatorSelectorStep.CREATOR))
        val tokens = runBlocking { accessor.oAuthTokenManager.fetchAccessToken(code(accessor.haapiManager), io) }
            as SuccessfulTokenResponse
        assertEquals(tokens, roundTrip(tokens, SuccessfulTokenResponse.CREATOR))
        accessor.haapiManager.close()
    }
}
