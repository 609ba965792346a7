package com.solritro.haapidemo

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.datastore.preferences.core.edit
import androidx.fragment.app.Fragment
import com.fenbelix.kollpascan.R
import com.solritro.haapidemo.ui.haapiflow.AuthenticatorSelectorSignUpFragment
import com.solritro.haapidemo.ui.haapiflow.HaapiFlowViewModel
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import se.braveto.identityserver.haapi.android.sdk.models.AuthenticatorSelectorStep
import se.braveto.identityserver.haapi.android.sdk.models.oauth.SuccessfulTokenResponse
import stubs.AndroidKeyStoreStandIn
import stubs.IdentityServer
import stubs.SignInDriver.browser
import stubs.SignInDriver.choose
import stubs.SignInDriver.rows
import stubs.SignInDriver.waitFor

@RunWith(RobolectricTestRunner::class)
class FlowActivityTest {
    /**
     * JUnit builds a fresh instance of the class for every test method, so each test gets its own
     * server, which tearDown closes.
     */
    private val server = IdentityServer()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The tests later find these values on screen: the heading "Welcome", the skip button "Not
     * now", the toggle "Create account" and, after toggling, the prompt "Have an account?".
     */
    private val texts = """{"NativeMap":{"heading":"Welcome","skip":"Not now","signUp":"Create account","logIn":"Log in",
        "no_Account":"New here?","alreadyHaveAccount":"Have an account?"}}"""

    @Before
    fun setUp() {
        // Installed in setUp, before any test launches an activity.
        AndroidKeyStoreStandIn.install()
        // runBlocking makes the edit finish before the test launches the activity, so the flow
        // reads this test's server address.
        runBlocking { context.configurationDataStore.edit { it[Configuration.BASE_URL] = server.base.toString() } }
    }

    @After
    fun tearDown() {
        HaapiFlowViewModel.newInstance(context, Configuration.newInstance("", ""), context).closeAccessor()
        HaapiFlowViewModel.destroyInstance()
        server.close()
        AndroidKeyStoreStandIn.uninstall()
    }

    /**
     * setup() drives the activity through create, start and resume before the controller is
     * returned.
     */
    private fun launch(skip: Boolean = false): ActivityController<FlowActivity> = Robolectric.buildActivity(
        FlowActivity::class.java,
        FlowActivity.newIntent(context, Configuration.newInstance("haapi-android-client", "app://haapi.solritro"), texts, skip)
    ).setup()

    private fun labels(activity: Activity) = rows(activity).map { it.text.toString() }

    /**
     * Chooses the row titled google__sign_in__anon and returns the intent the browser driver
     * produces for it, which callers deliver as a new intent.
     */
    private fun signInWithGoogle(controller: ActivityController<FlowActivity>): Intent {
        choose(controller.get(), "google__sign_in__anon")
        return browser(controller.get())
    }

    @Test
    fun signInReturnsTheTokens() {
        val controller = launch()
        val activity = controller.get()
        assertEquals("Welcome", activity.findViewById<TextView>(R.id.heading).text.toString())
        // Handing the browser's intent to the running activity plays the part of the deep link
        // coming back, after which the activity is expected to finish with the tokens.
        controller.newIntent(signInWithGoogle(controller))
        waitFor("the result") { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The !! fails the test when the result intent carries no token response.
        val tokens = shadowOf(activity).resultIntent.getParcelableExtra<SuccessfulTokenResponse>(FlowActivity.TOKEN_RESPONSE)!!
        assertTrue(tokens.accessToken.isNotEmpty() && tokens.refreshToken!!.isNotEmpty())
        assertEquals("openid profile", tokens.scope)
    }

    @Test
    fun wrongValueFromTheBrowserShowsTheProblem() {
        val controller = launch()
        val link = signInWithGoogle(controller)
        // Keeps the link's scheme, host and path but replaces its whole query with the single
        // parameter token=forged, so the confirmation must fail.
        controller.newIntent(Intent(Intent.ACTION_VIEW, link.data!!.buildUpon().clearQuery().appendQueryParameter("token", "forged").build()))
        val problem = controller.get().findViewById<TextView>(R.id.problem)
        waitFor("the problem") { problem.visibility == View.VISIBLE }
        assertEquals("The sign-in could not be confirmed", problem.text.toString())
        // A failed confirmation leaves the activity open with the problem shown instead of
        // finishing it.
        assertTrue(!controller.get().isFinishing)
    }

    @Test
    fun toggleSwitchesBetweenSignInAndSignUpRows() {
        val activity = launch().get()
        // The sign-in rows list Apple before Google, while the sign-up rows checked after the
        // click list Google first.
        waitFor("the sign-in rows") { labels(activity) == listOf("Sign In With Apple", "Sign In With Google") }
        val toggle = activity.findViewById<Button>(R.id.toggle)
        assertEquals("Create account", toggle.text.toString())
        toggle.performClick()
        waitFor("the sign-up rows") { labels(activity) == listOf("Sign Up With Google", "Sign Up With Apple") }
        assertEquals("Have an account?", activity.findViewById<TextView>(R.id.toggle_prompt).text.toString())
    }

    @Test
    fun eachSelectorShowsItsOwnRowsOfTheOptionsItHas() {
        val activity = launch().get()
        waitFor("the sign-in rows") { labels(activity).size == 2 }
        // Reads the selector step that the shown fragment got as its arguments, so new fragments
        // can be built from the same server data.
        val step = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireArguments()
            .getParcelable<AuthenticatorSelectorStep>("io.braveto.haapidemo.authenticatorSelectorFragment.extra_step")!!
        fun show(fragment: Fragment) = activity.supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commitNow()
        val signUp = AuthenticatorSelectorSignUpFragment.newInstance(step, false)
        AuthenticatorSelectorSignUpFragment.newInstance(step, true)
        show(signUp)
        waitFor("the sign-up rows") { labels(activity) == listOf("Sign Up With Google", "Sign Up With Apple") }
        // Only the sign-in options: no sign-up row
        val signInOnly = AuthenticatorSelectorStep(step.title, step.authenticators.take(2), step.metadata, step.actions, step.messages, step.links)
        show(AuthenticatorSelectorSignUpFragment.newInstance(signInOnly, false))
        // The expected list is empty, which would already hold before any rows were drawn, so the
        // main looper is run for 100 ms instead of waiting on a condition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(emptyList<String>(), labels(activity))
    }

    @Test
    fun skipIsShownOnlyWhenAskedAndLeavesWithoutResult() {
        val plain = launch(skip = false).get()
        assertEquals(View.GONE, plain.findViewById<Button>(R.id.skip).visibility)
        // The first activity is finished before the second, skippable one is launched.
        plain.finish()
        val skippable = launch(skip = true).get()
        val skip = skippable.findViewById<Button>(R.id.skip)
        assertEquals(View.VISIBLE, skip.visibility)
        assertEquals("Not now", skip.text.toString())
        skip.performClick()
        // No waitFor is used: the click must finish the activity at once with RESULT_CANCELED.
        assertTrue(skippable.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(skippable).resultCode)
    }
}
