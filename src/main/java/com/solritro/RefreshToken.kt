/*
 * Runs a HAAPI flow view model built from a JSON configuration passed in the launching intent,
 * then, after a delay, asks it to refresh a token given as another intent extra. When the view
 * model publishes a token response with a refresh token, that token goes to React Native
 * JavaScript as a refresh_Token device event, and the activity then finishes. The React context
 * comes from the application's React Native host or, if it is not ready yet, from an
 * initialization listener. Both paths write the same field that the observer reads.
 */
package com.solritro

import android.os.Bundle
import android.os.Handler
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import com.solritro.haapidemo.Configuration
import com.solritro.haapidemo.ui.haapiflow.HaapiFlowViewModel
import com.solritro.haapidemo.ui.haapiflow.HaapiFlowViewModelFactory
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class RefreshToken : AppCompatActivity() {
   private lateinit var haapiFlowViewModel:HaapiFlowViewModel

    private var mReactInstanceManager: ReactInstanceManager? = null
/**
 * Stays null until a React context exists; the safe calls in the observer then skip the event.
 */
private var mReactContext:ReactContext?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(com.fenbelix.kollpascan.R.layout.activity_refresh_token)

        mReactInstanceManager = (application as ReactApplication).reactNativeHost.reactInstanceManager
        mReactContext = (application as ReactApplication).reactNativeHost.reactInstanceManager?.currentReactContext
        if (mReactContext == null) {
            // The React context isn't ready yet; pick it up once it has been initialized
            mReactInstanceManager?.addReactInstanceEventListener(object : ReactInstanceManager.ReactInstanceEventListener {
                override fun onReactContextInitialized(context: ReactContext) {
                    if (context != null) {
                        mReactContext = context
                    }
                }
            })
        }
      // Get the JSON serialized configuration
      val encodedConfig = intent.getStringExtra("io.braveto.haapidemo.flowActivity.extra_config")

      // With no config and no intent data the launch is invalid and throws; a deep link without
      // config just closes.
      if (encodedConfig == null) {
         if (intent.data == null) {
            // We need the configuration
            throw IllegalArgumentException("You need to use FlowActivity.newIntent(...)")
         }
         else {
            // Started from a deep link without the configuration, so this instance is discarded
            Log.w("DEBUG_HAAPI_OPERATION", "A deep link was triggered but FlowActivity did not exist. This Activity is discarded !")
            finish()
            // Returning stops the decode below from running on a null string.
            return
         }
      }

      // Throws a serialization exception if the string does not match Configuration.
      val configuration: Configuration = Json.decodeFromString(
         encodedConfig
      )
      haapiFlowViewModel = ViewModelProvider(this, HaapiFlowViewModelFactory(application, configuration))
         .get(HaapiFlowViewModel::class.java)

      haapiFlowViewModel.start()
      // After 8000 ms the refresh extra is read; if it is absent, no refresh is requested.
      Handler().postDelayed({
         val token = intent.getStringExtra("io.braveto.haapidemo.refersh")
         if (token != null) {
            haapiFlowViewModel.refreshToken(token)
         }
      }, 8000)

      
   haapiFlowViewModel.liveTokenResponse.observe(this) { tokenResponse ->
      if (tokenResponse != null) {
         val refreshToken = tokenResponse.refreshToken
         if (refreshToken != null) {
         
            Log.d("6646564654654646", "Refresh token received")
            mReactContext
                    ?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    ?.emit("refresh_Token", refreshToken)
          
                
                // Finishes 500 ms after each refresh token received, whether or not the event was
                // emitted.
                Handler().postDelayed({
                    this.finish();
                }, 500)

         }

}
}

}
}
