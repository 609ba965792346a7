/*
 * STAND-IN for React Native's native side (the host's part: on a device the JavaScript engine and
 * the C++ bridge, which can't run on the JVM): Robolectric shadows for the members that go native,
 * a CatalystInstance that records what is sent to JavaScript, the current React context handed
 * to the app's ReactInstanceManager, as React Native does once its JavaScript has started, and maps
 * from JavaScript as the bridge hands them to a module: the JSON's content, nested objects as maps,
 * whose toString() is that JSON, as react-android's native maps give.
 */
package stubs

import android.content.Context
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.MessageQueueThread
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.soloader.SoLoader
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.FutureTask
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/** A call that went to JavaScript: the module's method and its arguments. */
data class JsCall(val module: String, val method: String, val args: List<Any?>)

class ReactNativeStandIn(application: ReactApplication) {
    val calls = CopyOnWriteArrayList<JsCall>()
    val context = ReactApplicationContext(application as Context)

    /** A map that JavaScript passes to a module method, given as [json]. */
    fun mapFromJavaScript(json: String): ReadableMap = JavaScriptMap(JSONObject(json))

    /** The arguments of the events that were emitted to JavaScript as [name]. */
    fun events(name: String) = calls.filter { it.method == "emit" && it.args[0] == name }.map { it.args[1] }

    private fun jsModule(type: Class<*>): Any = proxy(type) { method, args ->
        calls.add(JsCall(type.simpleName, method, args.toList()))
        null
    }

    private val inline = proxy(MessageQueueThread::class.java) { method, args ->
        when (method) {
            "runOnQueue" -> (args[0] as Runnable).run().let { true }
            "callOnQueue" -> FutureTask(args[0] as java.util.concurrent.Callable<*>).apply { run() }
            "isOnThread", "isIdle" -> true
            else -> null
        }
    }

    private val queues = proxy(ReactQueueConfiguration::class.java) { _, _ -> inline }

    init {
        context.initializeWithInstance(proxy(CatalystInstance::class.java) { method, args ->
            when (method) {
                "getJSModule" -> jsModule(args[0] as Class<*>)
                "getReactQueueConfiguration" -> queues
                else -> null
            }
        })
        ReactInstanceManager::class.java.getDeclaredField("mCurrentReactContext")
            .apply { isAccessible = true }
            .set(application.reactNativeHost.reactInstanceManager, context)
    }

    private fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            answer(method.name, args ?: emptyArray()) ?: when (method.returnType) {
                java.lang.Boolean.TYPE -> false
                java.lang.Integer.TYPE, java.lang.Long.TYPE -> 0
                else -> null
            }
        })
}

/** A map from JavaScript: the JSON's values (numbers as doubles), and the JSON as its text. */
private class JavaScriptMap(private val json: JSONObject) :
    ReadableMap by JavaOnlyMap.of(*json.keys().asSequence().flatMap { sequenceOf(it, fromJson(json.get(it))) }.toList().toTypedArray()) {
    override fun toString() = json.toString()
}

private fun fromJson(value: Any?): Any? = when (value) {
    is JSONObject -> JavaScriptMap(value)
    is JSONArray -> JavaOnlyArray.from((0 until value.length()).map { fromJson(value.get(it)) })
    is Number -> value.toDouble()
    JSONObject.NULL -> null
    else -> value
}

/** Maps go to JavaScript as native maps; here they stay Java maps. */
@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic
        @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()
    }
}

/** The bridge's native library isn't loaded. */
@Implements(className = "com.facebook.react.bridge.ReactBridge")
class ShadowReactBridge {
    companion object {
        @JvmStatic
        @Implementation
        fun staticInit() = Unit
    }
}

/** No native libraries are loaded. */
@Implements(SoLoader::class)
class ShadowSoLoader {
    companion object {
        @JvmStatic
        @Implementation
        fun init(context: Context, nativeExopackage: Boolean) = SoLoader.setInTestMode()
    }
}

/** A rejection goes to JavaScript as a map of its code and message (natively built on a device). */
@Implements(PromiseImpl::class)
class ShadowPromiseImpl {
    @RealObject
    lateinit var real: PromiseImpl

    @Implementation
    fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
        val fields = listOf("mResolve", "mReject").map { name ->
            PromiseImpl::class.java.getDeclaredField(name).apply { isAccessible = true }
        }
        val reject = fields[1].get(real) as Callback? ?: return
        fields.forEach { it.set(real, null) }
        reject.invoke(JavaOnlyMap.of("code", code ?: "EUNSPECIFIED", "message", message ?: throwable?.message ?: "Error not specified."))
    }
}
