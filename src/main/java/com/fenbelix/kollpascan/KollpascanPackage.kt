/*
 * Gives React Native the app's own native modules and views; MainApplication lists this package in
 * its host's getPackages, so they are created when that host starts.
 */
package com.fenbelix.kollpascan

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import io.brivifen.mathjaxprovider.RNMathJaxProviderManager

/**
 * The app's native modules and views, as JavaScript reaches them.
 */
class KollpascanPackage : ReactPackage {
    /**
     * Each call makes new module instances, each bound to the context it is given.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(BravetoModule(reactContext), RecaptchaModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(RNMathJaxProviderManager())
}
