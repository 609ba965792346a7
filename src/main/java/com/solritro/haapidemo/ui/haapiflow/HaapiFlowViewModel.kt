/*
 * Drives the sign-in flow through the SDK for the whole app. Each public call goes through run,
 * which launches on a main-thread scope with a SupervisorJob, so one failed request doesn't cancel
 * the others. A response then passes through handle: a step is published, a problem becomes its
 * message, and an authorization code is exchanged for tokens in handleTokens. The accessor is made
 * on the first request and shared by later ones until closeAccessor. A single instance lives in
 * the companion, not in a ViewModelStore.
 */
package com.solritro.haapidemo.ui.haapiflow

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.solritro.haapidemo.Configuration
import com.solritro.haapidemo.toHaapiConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import se.braveto.identityserver.haapi.android.sdk.HaapiAccessor
import se.braveto.identityserver.haapi.android.sdk.HaapiAccessorFactory
import se.braveto.identityserver.haapi.android.sdk.models.HaapiRepresentation
import se.braveto.identityserver.haapi.android.sdk.models.HaapiResponse
import se.braveto.identityserver.haapi.android.sdk.models.OAuthAuthorizationResponseStep
import se.braveto.identityserver.haapi.android.sdk.models.ProblemRepresentation
import se.braveto.identityserver.haapi.android.sdk.models.actions.FormActionModel
import se.braveto.identityserver.haapi.android.sdk.models.oauth.ErrorTokenResponse
import se.braveto.identityserver.haapi.android.sdk.models.oauth.SuccessfulTokenResponse
import se.braveto.identityserver.haapi.android.sdk.models.oauth.TokenResponse

/**
 * Runs the sign-in flow through the SDK: publishes the current step, a problem as its message,
 * and the tokens that an authorization response is exchanged for. One instance is shared by the
 * screens and modules of the app.
 */
class HaapiFlowViewModel private constructor(
    application: Application,
    private val configuration: Configuration,
    private val context: Context
) : AndroidViewModel(application) {

    // Not viewModelScope: the shared instance outlives the stores that hold it.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Built by accessor() and cleared by closeAccessor.
     */
    private var accessor: HaapiAccessor? = null

    /**
     * Set true by run before each request and false after it ends.
     */
    private val loading = MutableLiveData(false)
    private val step = MutableLiveData<HaapiRepresentation?>()
    private val problem = MutableLiveData<String?>()
    private val tokenResponse = MutableLiveData<SuccessfulTokenResponse?>()

    val isLoading: LiveData<Boolean> get() = loading
    val liveStep: LiveData<HaapiRepresentation?> get() = step
    val liveProblem: LiveData<String?> get() = problem
    val liveTokenResponse: LiveData<SuccessfulTokenResponse?> get() = tokenResponse

    /**
     * On first use it builds the SDK configuration from the stored server address; later calls
     * return the same accessor until closeAccessor.
     */
    private suspend fun accessor(): HaapiAccessor = accessor
        ?: HaapiAccessorFactory(configuration.toHaapiConfiguration(context)).create().also { accessor = it }

    /** Starts a new flow; what the previous one left is dropped. */
    fun start() {
        // Cleared before the request launches, so observers never see the last flow's values after
        // start.
        step.value = null
        problem.value = null
        tokenResponse.value = null
        run { handle(accessor().haapiManager.start(Dispatchers.IO)) }
    }

    fun submit(form: FormActionModel, parameters: Map<String, Any>, authenticatorButton: String) {
        // Only the button name is logged, never the parameters.
        Log.d(TAG, "Submitting $authenticatorButton")
        run { handle(accessor().haapiManager.submitForm(form, parameters, Dispatchers.IO)) }
    }

    /**
     * The result lands in the same token and problem LiveData as a sign-in.
     */
    fun refreshToken(token: String) {
        run { handleTokens(accessor().oAuthTokenManager.refreshAccessToken(token, Dispatchers.IO)) }
    }

    /** Stops the requests that are running. */
    fun cancel() = scope.coroutineContext.cancelChildren()

    fun closeAccessor() {
        // The next request builds a new accessor through accessor().
        accessor?.haapiManager?.close()
        accessor = null
    }

    /**
     * Any exception becomes the problem message, and that includes the CancellationException that
     * cancel() causes; loading is reset in every case.
     */
    private fun run(request: suspend () -> Unit) {
        scope.launch {
            loading.value = true
            try {
                request()
            } catch (e: Exception) {
                Log.w(TAG, "The flow failed", e)
                // Falls back to the exception's class name when it has no message.
                problem.value = e.message ?: e.toString()
            } finally {
                loading.value = false
            }
        }
    }

    /**
     * when checks its cases in order, so the authorization and problem cases are matched before
     * the general representation case.
     */
    private suspend fun handle(response: HaapiResponse) {
        when (response) {
            is OAuthAuthorizationResponseStep ->
                handleTokens(accessor().oAuthTokenManager.fetchAccessToken(response.properties.code, Dispatchers.IO))
            is ProblemRepresentation -> problem.value = response.title?.getLiteral() ?: response.type.discriminator
            is HaapiRepresentation -> step.value = response
        }
    }

    /**
     * An empty description shows the error code instead: an errorDescription of "" with an error
     * of "invalid_grant" shows "invalid_grant".
     */
    private fun handleTokens(response: TokenResponse) {
        when (response) {
            is SuccessfulTokenResponse -> tokenResponse.value = response
            is ErrorTokenResponse -> problem.value = response.errorDescription.ifEmpty { response.error }
        }
    }

    companion object {
        private const val TAG = "HaapiFlowViewModel"
        /**
         * Held here, not by a ViewModelStore, so it outlives the activities that observe it.
         */
        private var instance: HaapiFlowViewModel? = null

        /** The shared instance; made with these arguments when there is none. */
        @Synchronized
        fun newInstance(application: Application, configuration: Configuration, context: Context): HaapiFlowViewModel =
            instance ?: HaapiFlowViewModel(application, configuration, context.applicationContext).also { instance = it }

        /**
         * Only the reference is dropped: the accessor stays open, and running requests go on in
         * the old scope; the next newInstance makes a fresh instance.
         */
        @Synchronized
        fun destroyInstance() {
            instance = null
        }
    }
}

/**
 * Hands the shared [HaapiFlowViewModel] to a ViewModelProvider.
 */
class HaapiFlowViewModelFactory(
    private val application: Application,
    private val configuration: Configuration
) : ViewModelProvider.Factory {
    /**
     * Whatever class is asked for, the shared HaapiFlowViewModel is returned, with the application
     * used as its context too.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        HaapiFlowViewModel.newInstance(application, configuration, application) as T
}
