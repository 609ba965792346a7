/*
 * Runs the sign-in flow on screen. onCreate reads the configuration and texts from the intent that
 * newIntent built, wires the skip and toggle buttons, then observes the shared HaapiFlowViewModel
 * and starts it. Selector steps replace the fragment, and a browser step opens the browser and
 * waits in browserStep until the deep link reaches onNewIntent. The token observer ends the screen
 * through setNewTokenResponse. showLoginButtons and selectorStep are shared by the toggle and
 * showSelector, so a toggle redraws the last step.
 */
package com.solritro.haapidemo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.fenbelix.kollpascan.R
import com.google.gson.Gson
import com.solritro.MyResponse
import com.solritro.NativeMap
import com.solritro.haapidemo.ui.haapiflow.AuthenticatorSelectorSignUpFragment
import com.solritro.haapidemo.ui.haapiflow.HaapiFlowViewModel
import com.solritro.haapidemo.ui.haapiflow.HaapiFlowViewModelFactory
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import se.braveto.identityserver.haapi.android.sdk.models.AuthenticatorSelectorStep
import se.braveto.identityserver.haapi.android.sdk.models.ExternalBrowserClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.oauth.SuccessfulTokenResponse

/**
 * The sign-in screen: shows the flow's steps, with the texts of the caller's NativeMap JSON, opens
 * the browser for the external sign-in, takes the deep link back, and returns the token response
 * as [TOKEN_RESPONSE] with RESULT_OK.
 */
class FlowActivity : AppCompatActivity(), TokenStateChangeable {
    /**
     * Decoded in onCreate; its redirectURI is also passed to the browser step as the address to
     * come back to.
     */
    private lateinit var configuration: Configuration
    private lateinit var haapiFlowViewModel: HaapiFlowViewModel
    /**
     * Null when the extra is missing or can't be parsed; every text then falls back to the
     * layout's or a string resource.
     */
    private var texts: NativeMap? = null
    /**
     * Passed as is to the selector fragment; the toggle flips it and redraws the last selector
     * step.
     */
    private var showLoginButtons = true
    /**
     * The last selector step shown, kept for the toggle; null until the first one arrives.
     */
    private var selectorStep: AuthenticatorSelectorStep? = null
    /**
     * Set while the browser is open; onNewIntent continues only when it is set and clears it, so a
     * second deep link is ignored.
     */
    private var browserStep: ExternalBrowserClientOperationStep? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flow)

        // Throws without the extra, and decoding throws on a malformed configuration.
        configuration = Json.decodeFromString(
            intent.getStringExtra(EXTRA_CONFIG) ?: throw IllegalArgumentException("Use FlowActivity.newIntent(...)")
        )
        // Texts that can't be read leave the screen with its own.
        texts = runCatching { Gson().fromJson(intent.getStringExtra(EXTRA_TEXTS), MyResponse::class.java)?.NativeMap }.getOrNull()
        texts?.heading?.let { findViewById<TextView>(R.id.heading).text = it }
        // Hidden unless EXTRA_SKIP is true; finishing without setResult leaves the caller
        // RESULT_CANCELED.
        findViewById<Button>(R.id.skip).apply {
            texts?.skip?.let { text = it }
            visibility = if (intent.getBooleanExtra(EXTRA_SKIP, false)) View.VISIBLE else View.GONE
            setOnClickListener { finish() }
        }
        findViewById<Button>(R.id.toggle).setOnClickListener {
            showLoginButtons = !showLoginButtons
            showToggle()
            selectorStep?.let(::showSelector)
        }
        // Sets the labels before any step arrives.
        showToggle()

        // The factory returns the process-wide instance, so when one exists, its configuration is
        // used and this intent's is ignored.
        haapiFlowViewModel = ViewModelProvider(this, HaapiFlowViewModelFactory(application, configuration))
            .get(HaapiFlowViewModel::class.java)
        // Steps of any other type are ignored here.
        haapiFlowViewModel.liveStep.observe(this) { step ->
            when (step) {
                is AuthenticatorSelectorStep -> showSelector(step)
                is ExternalBrowserClientOperationStep -> {
                    browserStep = step
                    startActivity(Intent(Intent.ACTION_VIEW, step.uriToLaunch(configuration.redirectURI)))
                }
            }
        }
        // A null problem hides the text view.
        haapiFlowViewModel.liveProblem.observe(this) { problem ->
            findViewById<TextView>(R.id.problem).apply {
                text = problem
                visibility = if (problem == null) View.GONE else View.VISIBLE
            }
        }
        // Nulls, as start sets, are skipped.
        haapiFlowViewModel.liveTokenResponse.observe(this) { tokenResponse ->
            tokenResponse?.let(::setNewTokenResponse)
        }
        // start resets the token first; otherwise a token from an earlier flow, still in the
        // shared instance, would reach the observer when the activity starts and close the screen
        // at once.
        haapiFlowViewModel.start()
    }

    /** The deep link back from the browser continues the flow with the values it carries. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // No browser step pending, so the intent is ignored.
        val step = browserStep ?: return
        // An intent without data leaves the step pending for a later one.
        if (intent.data != null) {
            browserStep = null
            // buildParameters reads the values from the deep link; the step type's name is only
            // logged by submit.
            haapiFlowViewModel.submit(step.continueFormActionModel, step.buildParameters(intent), step.type.name)
        }
    }

    /**
     * When showLoginButtons is true, the prompt and button offer sign-up, and when it is false
     * they offer log-in.
     */
    private fun showToggle() {
        findViewById<TextView>(R.id.toggle_prompt).text = if (showLoginButtons) {
            texts?.no_Account ?: getString(R.string.no_account)
        } else {
            texts?.alreadyHaveAccount ?: getString(R.string.already_have_account)
        }
        findViewById<Button>(R.id.toggle).text = if (showLoginButtons) {
            texts?.signUp ?: getString(R.string.sign_up)
        } else {
            texts?.logIn ?: getString(R.string.log_in)
        }
    }

    /**
     * The step is stored before the fragment is replaced, so the container holds one selector
     * fragment.
     */
    private fun showSelector(step: AuthenticatorSelectorStep) {
        selectorStep = step
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, AuthenticatorSelectorSignUpFragment.newInstance(step, showLoginButtons))
            .commit()
    }

    /**
     * The tokens go back as the TOKEN_RESPONSE extra, and the screen finishes.
     */
    override fun setNewTokenResponse(tokenResponse: SuccessfulTokenResponse) {
        setResult(RESULT_OK, Intent().putExtra(TOKEN_RESPONSE, tokenResponse))
        finish()
    }

    override fun logout() {
        // Closes the shared instance's accessor, so its next request builds a new one.
        haapiFlowViewModel.closeAccessor()
        finish()
    }

    companion object {
        const val TOKEN_RESPONSE = "TOKEN_RESPONSE"
        /**
         * These keys are private, so newIntent is the only way to fill them.
         */
        private const val EXTRA_CONFIG = "io.braveto.haapidemo.flowActivity.extra_config"
        private const val EXTRA_TEXTS = "io.braveto.haapidemo.flowActivity.extra_texts"
        private const val EXTRA_SKIP = "io.braveto.haapidemo.flowActivity.extra_show_skip"

        /**
         * texts is JSON that Gson reads as a MyResponse, whose NativeMap holds the screen's texts.
         */
        fun newIntent(context: Context, configuration: Configuration, texts: String, isSkipShow: Boolean): Intent =
            Intent(context, FlowActivity::class.java)
                .putExtra(EXTRA_CONFIG, Json.encodeToString(configuration))
                .putExtra(EXTRA_TEXTS, texts)
                .putExtra(EXTRA_SKIP, isSkipShow)
    }
}
