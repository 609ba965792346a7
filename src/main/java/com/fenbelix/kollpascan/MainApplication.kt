package com.fenbelix.kollpascan

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.shell.MainReactPackage
import com.facebook.soloader.SoLoader
import com.solritro.haapidemo.Configuration
import com.solritro.haapidemo.toHaapiConfiguration
import se.braveto.identityserver.haapi.android.sdk.HaapiAccessor
import se.braveto.identityserver.haapi.android.sdk.HaapiAccessorFactory

/**
 * The application: hosts the React Native front end and loads the SDK's accessor for token
 * refreshes.
 */
class MainApplication : Application(), ReactApplication {

    /** True while BravetoModule.refreshToken runs, so only one refresh runs at a time. */
    @Volatile
    var isRefreshing = false

    private var accessor: HaapiAccessor? = null

    override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        override fun getUseDeveloperSupport() = false

        override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), KollpascanPackage())

        override fun getJSMainModuleName() = "index"
    }

    override fun onCreate() {
        super.onCreate()
        SoLoader.init(this, false)
        ReactNativeFlipper.initializeFlipper(this, reactNativeHost.reactInstanceManager)
    }

    /**
     * A new accessor for [configuration]; the one loaded before is closed. Its key alias is its
     * own, so the sign-in flow's accessor may live beside it.
     */
    suspend fun loadAccessor(configuration: Configuration, application: Application, shouldClear: Boolean): HaapiAccessor {
        accessor?.haapiManager?.close()
        val haapiConfiguration = configuration.toHaapiConfiguration(application).copy(keyStoreAlias = "haapi-refresh-alias")
        return HaapiAccessorFactory(haapiConfiguration).create(shouldClearExistingDcrClient = shouldClear)
            .also { accessor = it }
    }
}
