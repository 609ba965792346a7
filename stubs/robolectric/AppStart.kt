/*
 * The start: runs the app under Robolectric as a device would, against the identity server and
 * keystore stand-ins. React Native opens HappiMainActivity with a text_object and show_skip; the
 * sign-in option is chosen and the browser's part played; the event that JavaScript receives is
 * printed; then BravetoModule.refreshToken is called with the refresh token, and its promise's
 * result printed. README.md gives the command; -Dtexts=<NativeMap JSON> and -Doption=<option title>
 * choose the texts and the option.
 */
package stubs

import android.content.Intent
import android.widget.TextView
import androidx.datastore.preferences.core.edit
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.PromiseImpl
import com.fenbelix.kollpascan.BravetoModule
import com.fenbelix.kollpascan.HappiMainActivity
import com.fenbelix.kollpascan.MainApplication
import com.fenbelix.kollpascan.R
import com.solritro.haapidemo.Configuration
import com.solritro.haapidemo.FlowActivity
import com.solritro.haapidemo.configurationDataStore
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val texts = System.getProperty("texts")
            ?: """{"NativeMap":{"heading":"Welcome to Kollpascan","skip":"Skip","logIn":"Log in","signUp":"Sign up"}}"""
        val option = System.getProperty("option") ?: "google__sign_in__anon"
        AndroidKeyStoreStandIn.install()
        IdentityServer().use { server ->
            val app = RuntimeEnvironment.getApplication() as MainApplication
            runBlocking { app.configurationDataStore.edit { it[Configuration.BASE_URL] = server.base.toString() } }
            val reactNative = ReactNativeStandIn(app)

            val intent = Intent(app, HappiMainActivity::class.java).putExtra("text_object", texts).putExtra("show_skip", true)
            val main = Robolectric.buildActivity(HappiMainActivity::class.java, intent).setup().get()
            val flowIntent = shadowOf(main).nextStartedActivityForResult.intent
            val flow = Robolectric.buildActivity(FlowActivity::class.java, flowIntent).setup()
            SignInDriver.waitFor("the sign-in screen") { SignInDriver.rows(flow.get()).size == 2 }
            println("Sign-in screen \"${flow.get().findViewById<TextView>(R.id.heading).text}\", options " +
                SignInDriver.rows(flow.get()).map { it.text })
            SignInDriver.choose(flow.get(), option)
            val link = SignInDriver.browser(flow.get())
            println("The browser sends the app back to ${link.data}")
            flow.newIntent(link)
            SignInDriver.waitFor("the sign-in") { flow.get().isFinishing }
            shadowOf(main).receiveResult(flowIntent, shadowOf(flow.get()).resultCode, shadowOf(flow.get()).resultIntent)
            val event = reactNative.events("eventName").singleOrNull() as JavaOnlyMap?
            println("JavaScript receives \"eventName\": ${event?.toHashMap()}")

            var result: String? = null
            BravetoModule(reactNative.context).refreshToken(
                event?.getString("refreshToken") ?: "",
                PromiseImpl({ result = "resolved with ${it[0]}" }, { result = "rejected with ${it[0]}" })
            )
            SignInDriver.waitFor("the refresh") { result != null }
            println("BravetoModule.refreshToken: the promise $result")
        }
        AndroidKeyStoreStandIn.uninstall()
    }
}
