/*
 * STAND-IN for the device's networking: on a device, URL.openConnection() gives the platform's
 * HttpURLConnection (an OkHttp inside the framework), which differs from the JDK's (for example,
 * it throws FileNotFoundException for every error status and matches header names in any case).
 * install() makes the JVM hand out that same implementation, taken from android-all.
 */
package stubs

import com.android.okhttp.HttpHandler
import com.android.okhttp.HttpsHandler
import java.net.URL

object DeviceNetwork {
    fun install() {
        try {
            URL.setURLStreamHandlerFactory { protocol ->
                when (protocol) {
                    "http" -> HttpHandler()
                    "https" -> HttpsHandler()
                    else -> null
                }
            }
        } catch (_: Error) {
            // Installed already: the factory can be set once per JVM.
        }
    }
}
