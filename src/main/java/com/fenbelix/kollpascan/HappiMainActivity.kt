/*
 * Opens the HAAPI FlowActivity from launch extras and waits for its result, then forwards the
 * returned tokens to React Native. onCreate gets the current React context, or registers a
 * listener to receive it later, and then calls startHaapiActivity. That method reads text_object
 * and show_skip from the intent. On RESULT_OK, receiveTokenResponse copies the token fields into a
 * map, emits it to JavaScript as eventName and closes this activity; any other result only closes
 * it.
 */
package com.fenbelix.kollpascan

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.solritro.haapidemo.Configuration
import com.solritro.haapidemo.FlowActivity
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import se.braveto.identityserver.haapi.android.sdk.models.oauth.SuccessfulTokenResponse

class HappiMainActivity : AppCompatActivity() {

    /**
     * If React has no context yet, this stays null, and receiveTokenResponse then emits no event.
     */
    private var mReactContext: ReactContext? = null

    private var mReactInstanceManager: ReactInstanceManager? = null

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity reaches the STARTED state.
     */
    private val startHaapiActivityForResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                receiveTokenResponse(result)
            } else {
                finish()
            }
        }

    /**
     * Every field is null when the result has no data or no token extra. expiresIn then becomes
     * the text "null", because toString is called on a nullable value.
     */
    private fun receiveTokenResponse(result: ActivityResult) {
        var data = result.data
        val tokenResponse: SuccessfulTokenResponse? =
            data?.getParcelableExtra(FlowActivity.TOKEN_RESPONSE)

        val lUserDetails: WritableMap = Arguments.createMap()
        lUserDetails.putString(ARG_ID_TOKEN, tokenResponse?.idToken)
        lUserDetails.putString(ARG_ACCESS_TOKEN, tokenResponse?.accessToken)
        lUserDetails.putString(ARG_REFRESH_TOKEN, tokenResponse?.refreshToken)
        lUserDetails.putString(ARG_SCOPE, tokenResponse?.scope)
        lUserDetails.putString(ARG_TOKEN_TYPE, tokenResponse?.tokenType)
        lUserDetails.putString(ARG_EXPIRES_IN, tokenResponse?.expiresIn.toString())
        // The event is emitted only if a React context exists by this point, and finish runs
        // either way.
        mReactContext?.getJSModule(
            DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
        )?.emit("eventName", lUserDetails)
        finish()
    }

    private fun startHaapiActivity() {
        val intent = intent
        if (intent != null) {
            val bundle = intent.extras
            if (bundle != null) {
                // get all the data from bundle
                val textString = bundle.getString("text_object")
                // show_skip is false when the extra is absent.
                val isSkipShow = bundle.getBoolean("show_skip", false)
                if (textString != null) {
                    Log.d("999999999999", textString)
                } else {
                    Log.d("999999999999", "no value")
                }
                // Without text_object, nothing is launched and this activity stays open showing
                // its layout.
                if (textString != null) {
                    // Before React Native has its context, the intent is made from this activity.
                    startHaapiActivityForResult.launch(
                        (mReactContext ?: this).let {
                            FlowActivity.newIntent(
                                it,
                                Configuration.newInstance(
                                    "haapi-android-client",
                                    "app://haapi.solritro"
                                ),
                                textString,
                                isSkipShow
                            )
                        }
                    )

                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_haapi_main)
        // The application must implement ReactApplication, because this cast throws otherwise.
        mReactInstanceManager = (this.getApplication() as ReactApplication).reactNativeHost.getReactInstanceManager();
        mReactContext = mReactInstanceManager?.getCurrentReactContext();

        if (mReactContext == null) {
            // The listener fills the context later; startHaapiActivity runs right away without
            // waiting for it.
            mReactInstanceManager?.addReactInstanceEventListener { reactContext ->
                if (reactContext != null) {
                    mReactContext = reactContext;
                }
            }
        }
        startHaapiActivity()

    }
}
