package com.fenbelix.kollpascan

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.datastore.preferences.core.edit
import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.uimanager.ThemedReactContext
import com.solritro.RefreshToken
import com.solritro.haapidemo.Configuration
import com.solritro.haapidemo.FlowActivity
import com.solritro.haapidemo.configurationDataStore
import com.solritro.haapidemo.ui.haapiflow.HaapiFlowViewModel
import io.brivifen.mathjaxprovider.MathJaxProvider
import io.brivifen.mathjaxprovider.RNMathJaxProviderManager
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.braveto.identityserver.haapi.android.sdk.HaapiAccessor
import se.braveto.identityserver.haapi.android.sdk.models.AuthenticatorSelectorStep
import se.braveto.identityserver.haapi.android.sdk.models.oauth.SuccessfulTokenResponse
import stubs.AndroidKeyStoreStandIn
import stubs.IdentityServer
import stubs.ReactNativeStandIn
import stubs.SignInDriver.browser
import stubs.SignInDriver.choose
import stubs.SignInDriver.waitFor

@RunWith(RobolectricTestRunner::class)
class ReactNativeSideTest {
    private val server = IdentityServer()
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    /**
     * The texts as JSON, with a NativeMap of screen strings; these are passed as the text_object
     * extra.
     */
    private val texts = """{"NativeMap":{"heading":"Welcome"}}"""
    private val configuration = Configuration.newInstance("haapi-android-client", "app://haapi.solritro")
    private lateinit var reactNative: ReactNativeStandIn
    /**
     * A concurrent list, because promises may be settled off the test thread while waitFor reads
     * it.
     */
    private val settled = CopyOnWriteArrayList<Pair<String, Any?>>()
    /** A promise as JavaScript's await makes it: settled once. */
    private fun promise() = PromiseImpl({ settled.add("resolve" to it[0]) }, { settled.add("reject" to it[0]) })

    @Before
    fun setUp() {
        // Must come before anything makes keys; it is uninstalled last in tearDown.
        AndroidKeyStoreStandIn.install()
        // DataStore's edit is a suspend call, so it runs in runBlocking; the stub server's address
        // becomes the base URL the flows use.
        runBlocking { app.configurationDataStore.edit { it[Configuration.BASE_URL] = server.base.toString() } }
        reactNative = ReactNativeStandIn(app)
    }

    @After
    fun tearDown() {
        // Reads the MainApplication field by reflection because it is private. The accessor is
        // closed so its key alias is free for the next test.
        HaapiFlowViewModel.newInstance(app, configuration, app).closeAccessor()
        HaapiFlowViewModel.destroyInstance()
        (MainApplication::class.java.getDeclaredField("accessor").apply { isAccessible = true }.get(app) as HaapiAccessor?)
            ?.haapiManager?.close()
        server.close()
        AndroidKeyStoreStandIn.uninstall()
    }

    /**
     * onHostResume gives the React context this activity as its current one, which modules need to
     * start activities.
     */
    private fun hostActivity(): Activity = Robolectric.buildActivity(HappiMainActivity::class.java).setup().get()
        .also { reactNative.context.onHostResume(it) }

    /** Runs the sign-in screen that [intent] opens to its end. */
    private fun signIn(intent: Intent): Activity {
        val flow = Robolectric.buildActivity(FlowActivity::class.java, intent).setup()
        // Picks the anonymous Google sign-in authenticator, then returns the browser's result to
        // the flow as a new intent.
        choose(flow.get(), "google__sign_in__anon")
        flow.newIntent(browser(flow.get()))
        waitFor("the sign-in") { flow.get().isFinishing }
        return flow.get()
    }

    /**
     * Runs a full sign-in and takes the token response that the flow activity returns in its
     * result intent.
     */
    private fun tokens(): SuccessfulTokenResponse = shadowOf(signIn(FlowActivity.newIntent(app, configuration, texts, false)))
        .resultIntent.getParcelableExtra(FlowActivity.TOKEN_RESPONSE)!!

    @Test
    fun happiMainActivitySendsTheFlowsTokensToJavaScript() {
        val intent = Intent(app, HappiMainActivity::class.java).putExtra("text_object", texts).putExtra("show_skip", true)
        val main = Robolectric.buildActivity(HappiMainActivity::class.java, intent).setup().get()
        // The main activity starts the flow for a result; that result is fed back to it with
        // receiveResult.
        val flowIntent = shadowOf(main).nextStartedActivityForResult.intent
        val flow = signIn(flowIntent)
        shadowOf(main).receiveResult(flowIntent, shadowOf(flow).resultCode, shadowOf(flow).resultIntent)
        // Exactly one "eventName" event is expected, carrying a non-empty refresh token and the
        // granted scope.
        val event = reactNative.events("eventName").single() as JavaOnlyMap
        assertTrue(event.getString(ARG_REFRESH_TOKEN)!!.isNotEmpty())
        assertEquals("openid profile", event.getString(ARG_SCOPE))
        assertTrue(main.isFinishing)
    }

    @Test
    fun happiMainActivityFinishesWhenTheFlowIsLeft() {
        val intent = Intent(app, HappiMainActivity::class.java).putExtra("text_object", texts)
        val main = Robolectric.buildActivity(HappiMainActivity::class.java, intent).setup().get()
        // A cancelled flow must finish the main activity without sending any event.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(main.isFinishing)
        assertTrue(reactNative.events("eventName").isEmpty())
    }

    @Test
    fun happiMainActivityStartsTheFlowBeforeReactNativeHasItsContext() {
        // Clearing the manager's current context by reflection makes React Native look as if it
        // has no context yet; the flow must still be started.
        ReactInstanceManager::class.java.getDeclaredField("mCurrentReactContext").apply { isAccessible = true }
            .set(app.reactNativeHost.reactInstanceManager, null)
        val intent = Intent(app, HappiMainActivity::class.java).putExtra("text_object", texts)
        val main = Robolectric.buildActivity(HappiMainActivity::class.java, intent).setup().get()
        assertEquals(FlowActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun refreshTokenActivitySendsTheNewRefreshToken() {
        val old = tokens().refreshToken!!
        // The configuration is passed as kotlinx JSON, and the old refresh token goes under the
        // "refersh" extra key.
        val intent = Intent(app, RefreshToken::class.java)
            .putExtra("io.braveto.haapidemo.flowActivity.extra_config", Json.encodeToString(configuration))
            .putExtra("io.braveto.haapidemo.refersh", old)
        val activity = Robolectric.buildActivity(RefreshToken::class.java, intent).setup().get()
        waitFor("the new refresh token") { reactNative.events("refresh_Token").isNotEmpty() }
        // The new refresh token is expected to differ from the one just used.
        assertNotEquals(old, reactNative.events("refresh_Token").single())
        waitFor("the end") { activity.isFinishing }
    }

    @Test
    fun refreshTokenActivityNeedsItsConfiguration() {
        // Without the configuration extra, setup throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            Robolectric.buildActivity(RefreshToken::class.java, Intent(app, RefreshToken::class.java)).setup()
        }
        // A view intent for the app's own link does not throw; the activity finishes instead.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("app://haapi.solritro?token=x"))
        assertTrue(Robolectric.buildActivity(RefreshToken::class.java, link).setup().get().isFinishing)
    }

    @Test
    fun showActivityOpensTheSignInScreen() {
        val activity = hostActivity()
        // The strings include a comma, an exclamation mark and escaped quotes, which must reach
        // the flow screen unchanged.
        val textsFromJavaScript = reactNative.mapFromJavaScript("""{"NativeMap":{"heading":"Welcome back, friend!","skip":"Not now: \"later\""}}""")
        // The true argument asks for the skip button, which must then be visible.
        BravetoModule(reactNative.context).showActivity(textsFromJavaScript, true, null)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(FlowActivity::class.java.name, intent.component!!.className)
        val flow = Robolectric.buildActivity(FlowActivity::class.java, intent).setup().get()
        assertEquals("Welcome back, friend!", flow.findViewById<TextView>(R.id.heading).text.toString())
        val skip = flow.findViewById<Button>(R.id.skip)
        assertEquals("Not now: \"later\"", skip.text.toString())
        assertEquals(View.VISIBLE, skip.visibility)
    }

    @Test
    fun apiCallStartsTheSharedFlowAndClearSingletoneDropsIt() {
        hostActivity()
        val module = BravetoModule(reactNative.context)
        module.apiCall()
        // This is expected to be the instance that apiCall started, since its flow reaches the
        // selector step.
        val first = HaapiFlowViewModel.newInstance(app, configuration, app)
        waitFor("the selector") { first.liveStep.value is AuthenticatorSelectorStep }
        // After clearSingletone, newInstance must give a different instance.
        module.clearSingletone()
        module.apiCall()
        val second = HaapiFlowViewModel.newInstance(app, configuration, app)
        assertNotSame(first, second)
        // The first accessor was closed, so the second can take its key alias.
        second.start()
        // Waiting for a step or a problem lets a failed start show as a problem instead of a
        // timeout.
        waitFor("the new flow") { second.liveStep.value is AuthenticatorSelectorStep || second.liveProblem.value != null }
        assertEquals(null, second.liveProblem.value)
    }

    @Test
    fun refreshTokenResolvesWithTheNewTokens() {
        val old = tokens().refreshToken!!
        // The promise resolves with the new tokens as a JSON string, and the refreshing flag must
        // be cleared afterwards.
        BravetoModule(reactNative.context).refreshToken(old, promise())
        waitFor("the promise") { settled.isNotEmpty() }
        val json = JSONObject(settled.single().second as String)
        assertEquals("resolve", settled.single().first)
        assertNotEquals(old, json.getString(ARG_REFRESH_TOKEN))
        assertEquals(false, app.isRefreshing)
    }

    @Test
    fun refreshTokenRejectsErrorsAndACallWhileOneRuns() {
        val module = BravetoModule(reactNative.context)
        // While a refresh runs, a second call is rejected at once, so no waiting is needed.
        app.isRefreshing = true
        module.refreshToken("any", promise())
        assertEquals("reject", settled.single().first)
        settled.clear()
        app.isRefreshing = false
        // A token the server does not know is rejected with a message that mentions invalid_grant.
        module.refreshToken("unknown", promise())
        waitFor("the promise") { settled.isNotEmpty() }
        assertEquals("reject", settled.single().first)
        assertTrue((settled.single().second as JavaOnlyMap).getString("message")!!.contains("invalid_grant"))
        // No accessor can be loaded for a server address that isn't one
        settled.clear()
        // The space makes this base URL invalid.
        runBlocking { app.configurationDataStore.edit { it[Configuration.BASE_URL] = "http://login example" } }
        module.refreshToken("any", promise())
        waitFor("the promise") { settled.isNotEmpty() }
        assertEquals("reject", settled.single().first)
        // The flag must be cleared after a failure as well.
        assertEquals(false, app.isRefreshing)
    }

    @Test
    fun recaptchaGivesALoginTokenOrRejects() {
        hostActivity()
        val module = RecaptchaModule(reactNative.context)
        // A site key gives a token starting with "login."; a blank key is rejected.
        module.createRecaptcha("6Lc_site_key", promise())
        waitFor("the token") { settled.isNotEmpty() }
        assertTrue((settled.single().second as String).startsWith("login."))
        settled.clear()
        module.createRecaptcha(" ", promise())
        waitFor("the rejection") { settled.isNotEmpty() }
        assertEquals("reject", settled.single().first)
    }

    @Test
    fun mathJaxViewSendsThePagesMessagesUntilDropped() {
        val manager = RNMathJaxProviderManager()
        val activity = hostActivity()
        // The view tag 7 must come back as the first argument of each event.
        val view = manager.createView(7, ThemedReactContext(reactNative.context, activity), null, null, null) as MathJaxProvider
        activity.setContentView(view)
        assertEquals("file:///android_asset/mathjax/index.html", shadowOf(view).lastLoadedUrl)
        val bridge = shadowOf(view).getJavascriptInterface("WebViewBridge") as io.brivifen.mathjaxprovider.WebViewBridge
        // The page's bridge message is expected to reach JavaScript as a topMessage event whose
        // data is the message text.
        bridge.postMessage("ready")
        waitFor("the event") { reactNative.calls.any { it.method == "receiveEvent" } }
        val call = reactNative.calls.single { it.method == "receiveEvent" }
        assertEquals(listOf(7, "topMessage"), call.args.take(2))
        assertEquals("ready", (call.args[2] as JavaOnlyMap).getString("data"))
        manager.onDropViewInstance(view)
        bridge.postMessage("later")
        // Runs any work posted to the main looper, so a message sent after the drop would already
        // have produced an event.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, reactNative.calls.count { it.method == "receiveEvent" })
    }

    @Test
    fun startUpRegistersTheAppsModulesAndViews() {
        val packages = app.reactNativeHost.reactInstanceManager.packages
        val ours = packages.filterIsInstance<KollpascanPackage>().single()
        // The package must register exactly these two modules and the single MathJax view manager.
        assertEquals(listOf("BravetoModule", "RecaptchaModule"), ours.createNativeModules(reactNative.context).map { it.name })
        assertEquals(listOf("RNMathJaxProvider"), ours.createViewManagers(reactNative.context).map { it.name })
    }
}
