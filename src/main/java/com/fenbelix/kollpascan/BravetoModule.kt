/*
 * Exposes a React Native module through which JavaScript opens the HAAPI flow screen, creates and
 * starts or tears down a shared flow view model, and refreshes tokens. showActivity launches
 * FlowActivity from the current activity. apiCall builds a HaapiFlowViewModel bound to that
 * activity and starts it, and clearSingletone cancels it, closes its accessor and destroys the
 * shared instance. refreshToken is guarded by the isRefreshing flag on MainApplication. It loads
 * an accessor on the IO dispatcher and settles the JavaScript promise with a JSON string of token
 * fields or with an error message.
 */
package com.fenbelix.kollpascan

import android.app.Application
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.solritro.haapidemo.Configuration
import com.solritro.haapidemo.FlowActivity
import com.solritro.haapidemo.ui.haapiflow.HaapiFlowViewModel
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.google.gson.Gson

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import se.braveto.identityserver.haapi.android.sdk.models.oauth.ErrorTokenResponse
import se.braveto.identityserver.haapi.android.sdk.models.oauth.SuccessfulTokenResponse

/**
 * These keys name the token fields in both the JSON from refreshToken and the event map emitted by
 * HappiMainActivity.
 */
const val ARG_ID_TOKEN = "idToken"

const val ARG_ACCESS_TOKEN = "accessToken"

const val ARG_REFRESH_TOKEN = "refreshToken"

const val ARG_SCOPE = "scope"

const val ARG_TOKEN_TYPE = "tokenType"

const val ARG_EXPIRES_IN = "expiresIn"

class BravetoModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    /**
     * Set by apiCall and used by clearSingletone; it is null until apiCall succeeds, and null
     * again after apiCall fails.
     */
    private var haapiFlowViewModel: HaapiFlowViewModel? = null
    /**
     * Runs the coroutines of refreshToken. SupervisorJob keeps one failed child from cancelling
     * the scope, and Main.immediate runs the start of each launch at once when the caller is
     * already on the main thread.
     */
    val myPluginScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Passed to HaapiFlowViewModel.newInstance and to loadAccessor; the cast throws
     * ClassCastException if the application context is not an Application.
     */
    val application
        get() = reactContext.applicationContext as Application

    override fun getName(): String {
        // JavaScript reaches this module under this name.
        return "BravetoModule"
    }

    @ReactMethod
    fun showActivity(
        textString: ReadableMap,
        isSkipShow: Boolean,
        refreshToken: String?
    ) {
        // Client id and redirect URI are the same pair used by every Configuration in this module;
        // the map reaches the flow only as its toString text.
        val intent = FlowActivity.newIntent(
            reactContext,
            Configuration.newInstance(
                "haapi-android-client",
                "app://haapi.solritro"
            ),
            textString.toString(),
            isSkipShow
        )
        // With no attached activity, nothing is started and JavaScript gets no signal.
        currentActivity?.startActivity(intent)
    }

    @ReactMethod
    fun clearSingletone() {
        // Read once so that the null check and the cast refer to the same activity.
        val activity = currentActivity
        if (activity != null) {
            (activity as AppCompatActivity).viewModelStore.clear()
            haapiFlowViewModel?.cancel()
            haapiFlowViewModel?.closeAccessor()
            HaapiFlowViewModel.destroyInstance()
        }
    }

    @ReactMethod
    fun apiCall() {
        // With no current activity the `!!` throws before assignment; the previous view model is
        // then dropped, so no stale flow is started below.
        try {
            haapiFlowViewModel =
                currentActivity?.let {
                    HaapiFlowViewModel.newInstance(
                        application,
                        Configuration.newInstance(
                            "haapi-android-client",
                            "app://haapi.solritro"
                        ),
                        it
                    )
                }!!

        } catch (e: Exception) {
            haapiFlowViewModel = null
        }
        haapiFlowViewModel?.start()
    }

    @ReactMethod
    fun refreshToken(
        refreshToken: String,
        promise: Promise
    ) {
        // Shadows the application property with its MainApplication form, which holds isRefreshing
        // and loadAccessor; the outer property stays reachable through this@BravetoModule.
        val application: MainApplication = application as MainApplication
        Log.d("TAG++++", application.isRefreshing.toString())
        // The application flag allows one refresh at a time; a call made while one is running
        // is rejected.
        if (!application.isRefreshing) {
            application.isRefreshing = true
            try {
                // launch returns at once, so this catch sees only failures that happen while
                // launching; errors inside the coroutine go to the inner catch.
                myPluginScope.launch {
                    val result = withContext(Dispatchers.IO) {
                        // On failure, loading the accessor included, this expression yields Unit,
                        // so `result` matches neither branch below and the promise is settled only
                        // by this reject.
                        try {
                            // The accessor is built from the same fixed Configuration;
                            // refreshAccessToken then uses the refresh token passed from
                            // JavaScript together with the current coroutine context.
                            val accessor = withContext(Dispatchers.IO) {
                                application.loadAccessor(
                                    Configuration.newInstance(
                                        "haapi-android-client",
                                        "app://haapi.solritro"
                                    ), this@BravetoModule.application, true
                                )
                            }
                            Log.d("TAG+_+_+_+_+_+_+_", "++++++++++++++++++++++")
                            (accessor.oAuthTokenManager.refreshAccessToken(
                                refreshToken,
                                coroutineContext
                            ))
                        } catch (e: Exception) {
                            application.isRefreshing = false
                            promise.reject(e.message)
                        }
                    }

                    // Example: expiresIn 3600 is stored as the string "3600". By default Gson
                    // leaves out map entries whose value is null, so a response without an idToken
                    // gives JSON with no idToken key.
                    if (result is SuccessfulTokenResponse) {


                        val lUserDetails: MutableMap<String, Any?> = HashMap()
                        lUserDetails[ARG_ID_TOKEN] = result.idToken
                        lUserDetails[ARG_ACCESS_TOKEN] = result.accessToken
                        lUserDetails[ARG_REFRESH_TOKEN] = result.refreshToken
                        lUserDetails[ARG_SCOPE] = result.scope
                        lUserDetails[ARG_TOKEN_TYPE] = result.tokenType
                        lUserDetails[ARG_EXPIRES_IN] = result.expiresIn.toString()
                        val gson = Gson()
                        val json = gson.toJson(lUserDetails)
                        // On each branch the flag is cleared before the promise settles, so that a
                        // later call can start a new refresh.
                        application.isRefreshing = false
                        promise.resolve(json)
                    }

                    if (result is ErrorTokenResponse) {
                        application.isRefreshing = false
                        // Error responses are rejected with the text of the response object's
                        // toString.
                        promise.reject(result.toString())
                    }
                }
            } catch (e: Exception) {
                application.isRefreshing = false
                promise.reject(e.message)
                e.message?.let { Log.d("TAG======", it) }
            }
        } else {
            promise.reject("A token refresh is already running")
        }
    }
}
