/*
 * The user's and the browser's part in the sign-in flow, for the tests and the start: chooses an
 * option on the sign-in screen, follows the browser URL that the app opens at the identity server
 * stand-in, and hands back the deep link that the browser would open.
 */
package stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.fenbelix.kollpascan.R
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.robolectric.Shadows.shadowOf

object SignInDriver {
    /** Runs the main looper until [condition] holds. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    fun rows(activity: Activity): List<Button> {
        val list = activity.findViewById<RecyclerView?>(R.id.recycler_view) ?: return emptyList()
        return (0 until list.childCount).map { list.getChildAt(it).findViewById(R.id.selector_button) }
    }

    /**
     * Presses the row of [option], one of the server's option titles: sign-up options are on the
     * second page, and each page lists its options in the server's order.
     */
    fun choose(activity: Activity, option: String) {
        waitFor("the options") { rows(activity).size == 2 }
        val signUp = option.contains("sign_up")
        if (signUp) {
            activity.findViewById<Button>(R.id.toggle).performClick()
            waitFor("the sign-up options") { rows(activity).size == 2 && rows(activity)[0].text.contains("Up") }
        }
        val titles = IdentityServer.AUTHENTICATORS.map { it.first }.filter { it.contains("sign_up") == signUp }
        rows(activity)[titles.indexOf(option).also { require(it >= 0) { "No option $option" } }].performClick()
    }

    /** Waits for the browser that the app opens, follows its URL and returns the deep link back. */
    fun browser(activity: Activity): Intent {
        var browser: Intent? = null
        waitFor("the browser") { shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.also { browser = it } != null }
        val connection = URL(browser!!.data.toString()).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        return Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location")))
    }
}
