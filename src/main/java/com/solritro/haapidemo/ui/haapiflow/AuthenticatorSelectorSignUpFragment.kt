/*
 * Shows up to two sign-in or sign-up buttons for a HAAPI authenticator-selector step and submits
 * the option the user taps. newInstance puts the step and a show-login flag into the arguments.
 * onCreateView reads them back, builds a HaapiFlowViewModel and wraps it with the step in a view
 * model scoped to this fragment, then gives the step's options to the adapter. The adapter picks
 * options 0/1 or 2/3 by the flag and labels each one from a fixed table keyed by the option's
 * title. While the shared model reports loading, the list swallows touches; when loading ends, the
 * tapped row is told to stop loading.
 */
package com.solritro.haapidemo.ui.haapiflow

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.solritro.haapidemo.Configuration
import com.solritro.haapidemo.uicomponents.SelectorViewHolder
import com.solritro.haapidemo.uicomponents.ViewStopLoadable
import com.fenbelix.kollpascan.R
import se.braveto.identityserver.haapi.android.sdk.models.AuthenticatorSelectorStep
import se.braveto.identityserver.haapi.android.sdk.models.actions.FormActionModel
import java.lang.ref.WeakReference

class AuthenticatorSelectorSignUpFragment : Fragment() {

    /**
     * Passes the step and the shared flow model to the selector view model. ViewModelProvider
     * calls it only when this fragment has no such model yet, so on a later call the model keeps
     * its first step.
     */
    private class AuthenticatorSelectorViewModelFactory(
        private val step: AuthenticatorSelectorStep,
        private val haapiFlowViewModel: HaapiFlowViewModel
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Any other requested class throws, so this factory can build this one view model type
            // only.
            if (modelClass.isAssignableFrom(AuthenticatorSelectorViewModel::class.java)) {
                @Suppress("UNCHECKED_CAST")
                return AuthenticatorSelectorViewModel(
                    this.step,
                    this.haapiFlowViewModel
                ) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class AuthenticatorSelectorViewModel")
        }
    }

    /**
     * Holds the step and forwards its submit to the shared flow model, so the fragment never calls
     * HaapiFlowViewModel directly.
     */
    private class AuthenticatorSelectorViewModel(
        private val authenticatorSelectorStep: AuthenticatorSelectorStep,
        private val haapiFlowViewModel: HaapiFlowViewModel
    ) : ViewModel() {

        /**
         * Reads the shared model's LiveData on each access, so observers see the flow's own
         * loading state, not a copy.
         */
        val isLoading: LiveData<Boolean>
            get() = this.haapiFlowViewModel.isLoading

        val authenticatorOptions: List<AuthenticatorSelectorStep.AuthenticatorOption>
            get() = this.authenticatorSelectorStep.authenticators

        /**
         * The empty map means no extra form fields are sent, only the form and the button label.
         */
        fun submit(
            authenticatorButton: String, form: FormActionModel
        ) {
            this.haapiFlowViewModel.submit(
                form,
                mapOf(),
                authenticatorButton
            )
        }

        override fun onCleared() {
            super.onCleared()

            Log.i("DEBUG_HAAPI","AuthenticatorSelectorViewModel was cleared")
        }

    }

    /**
     * Shows at most two of the submitted options as buttons. Each tap reports the option's display
     * label, its form and the row's loadable view.
     */
    private class AuthenticatorSelectorAdapter(
        private val clickHandler: (String, FormActionModel, WeakReference<ViewStopLoadable>) -> Unit,
        private val authenticatorOptions: List<AuthenticatorSelectorStep.AuthenticatorOption>,
        private val showLoginButtons: Boolean
    ) : ListAdapter<AuthenticatorSelectorStep.AuthenticatorOption, SelectorViewHolder>(
        CONFIG_COMPARATOR
    ) {

        companion object {
            /**
             * Two options count as the same row only when equal; an equal pair with a different
             * type is rebound.
             */
            private val CONFIG_COMPARATOR =
                object : DiffUtil.ItemCallback<AuthenticatorSelectorStep.AuthenticatorOption>() {
                    override fun areItemsTheSame(
                        oldItem: AuthenticatorSelectorStep.AuthenticatorOption,
                        newItem: AuthenticatorSelectorStep.AuthenticatorOption
                    ): Boolean {
                        return oldItem == newItem
                    }

                    override fun areContentsTheSame(
                        oldItem: AuthenticatorSelectorStep.AuthenticatorOption,
                        newItem: AuthenticatorSelectorStep.AuthenticatorOption
                    ): Boolean {
                        return oldItem.type == newItem.type
                    }
                }
        }

        /**
         * Keyed by an option's literal title. An option whose title is not a key gets no label or
         * image.
         */
        val signInOptions: Map<String, SignInOption> = mapOf<String, SignInOption>(
            "apple__sign_in__anon" to SignInOption(
                "apple__sign_in__anon",
                "Sign In With Apple",
                R.drawable.apple
            ),
            "google__sign_in__anon" to SignInOption(
                "google__sign_in__anon",
                "Sign In With Google",
                R.drawable.google
            ),
            "google__sign_up__anon" to SignInOption(
                "google__sign_up__anon",
                "Sign Up With Google",
                R.drawable.google
            ),
            "apple__sign_up__anon" to SignInOption(
                "apple__sign_up__anon",
                "Sign Up With Apple",
                R.drawable.apple
            )
        )

        /**
         * With 4 options and showLoginButtons false, 4 - 2 gives 2 rows. With 3 options it gives 1
         * row. With 1 option, -1 is raised to 0.
         */
        override fun getItemCount(): Int {
            // At most 2 rows, items 0/1 or items 2/3 of the submitted list; an item it lacks gives
            // no row.
            return (currentList.size - if (showLoginButtons) 0 else 2).coerceIn(0, 2)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectorViewHolder {
            return SelectorViewHolder.from(parent)
        }

        override fun onBindViewHolder(holder: SelectorViewHolder, position: Int) {
            // Positions 0 and 1 show items 0/1 when login buttons are requested, otherwise items 2/3
            val current = when (position) {
                // showLoginButtons is the one this adapter's fragment was built with.
                0 -> when (showLoginButtons) {
                    true -> getItem(0)
                    false -> getItem(2)
                }
                1 -> when (showLoginButtons) {
                    true -> getItem(1)
                    false -> getItem(3)
                }
                else -> {
                    getItem(position)
                }
            }

            // Rows bind only when the title is a key in signInOptions; otherwise the holder keeps
            // whatever it last showed. The handler gets the display name, such as "Sign Up With
            // Google", not the key.
            signInOptions[current.title.getLiteral()]?.name?.let {
                signInOptions[current.title.getLiteral()]?.image?.let { image ->
                    holder.bind(it,
                        image
                    ) { sender ->
                        signInOptions[current.title.getLiteral()]?.name?.let {
                            // The sender handed back by the holder is passed on, so the fragment
                            // can later stop that row's loading.
                            clickHandler.invoke(
                                it,
                                current.action.model,
                                sender
                            )
                        }
                    }
                }
            }
        }

        /**
         * Pairs an option's key with its button label and drawable resource id.
         */
        data class SignInOption(
            val id: String,
            val name: String,
            val image: Int
        )
    }

    private lateinit var authenticatorSelectorViewModel: AuthenticatorSelectorViewModel

    /**
     * The loadable view of the last tapped row. It is held weakly so that a recycled or detached
     * row is not kept alive.
     */
    private var weakItem: WeakReference<ViewStopLoadable>? = null

    /**
     * Mirrors the shared loading flag; the touch listener reads it to block taps during a request.
     */
    private var isInterceptingTouch = false;

    private lateinit var recyclerView: RecyclerView

    /**
     * Read from the arguments on each access, so the value is available only after newInstance has
     * set them.
     */
    private val showLoginButtons: Boolean
        get() = requireArguments().getBoolean("io.braveto.haapidemo.authenticatorSelectorFragment.extra_show_login_buttons")

    companion object {

        // Each call replaces the stored fragment with the new one.
        fun newInstance(step: AuthenticatorSelectorStep, showLoginButtons: Boolean): AuthenticatorSelectorSignUpFragment {
            // The companion keeps only the latest instance.
            this.fragment = AuthenticatorSelectorSignUpFragment()
            val args = Bundle()
            args.putParcelable(
                "io.braveto.haapidemo.authenticatorSelectorFragment.extra_step",
                step
            )
            // Kept in the arguments, so a fragment the system recreates shows the same buttons.
            args.putBoolean("io.braveto.haapidemo.authenticatorSelectorFragment.extra_show_login_buttons", showLoginButtons)
            this.fragment.arguments = args

            return this.fragment
        }

        // Set only by newInstance; reading it before the first call throws.
        lateinit var fragment: AuthenticatorSelectorSignUpFragment
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // A fragment created without newInstance has no step, and the next check throws.
        val step: AuthenticatorSelectorStep? = requireArguments().getParcelable(
            "io.braveto.haapidemo.authenticatorSelectorFragment.extra_step"
        )

        if(step == null) {
            throw IllegalStateException("Expecting an AuthenticatorSelector")
        }

        val context = getContext()
        // A HaapiFlowViewModel is built only when the fragment has a context; the !! below relies
        // on that.
        val sharedViewModel = if(context != null) {
            HaapiFlowViewModel.newInstance(
                this.requireActivity().application,
                Configuration.newInstance(
                    "your-client-id",
                    "app://haapi.example"
                ),
                context
            )
        }
        else null

        val factory = AuthenticatorSelectorViewModelFactory(
            step = step,
            haapiFlowViewModel = sharedViewModel!!
        )
        // Scoped to this fragment, so a recreated view reuses the model built for the first view.
        this.authenticatorSelectorViewModel = ViewModelProvider(this, factory).get(
            AuthenticatorSelectorViewModel::class.java
        )

        val adapter = AuthenticatorSelectorAdapter(
            clickHandler = { action, actionForm, sender  ->
                submit(
                    action,
                    actionForm,
                    sender
                )
            },
            authenticatorOptions = this.authenticatorSelectorViewModel.authenticatorOptions,
            showLoginButtons = showLoginButtons
        )

        val view = inflater.inflate(
            R.layout.fragment_authenticator_selector,
            container,
            false
        )

        // The full option list is given to the adapter; getItemCount and onBindViewHolder then
        // choose which two of those options are shown.
        adapter.submitList(this.authenticatorSelectorViewModel.authenticatorOptions)
        this.recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        // Set here, not in the layout: the library attributes that the layout could name don't have
        // the ids that the hand-written androidx R classes give them.
        this.recyclerView.layoutManager = LinearLayoutManager(context)
        this.recyclerView.adapter = adapter

        return view
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tied to the view's lifecycle, so the observer stops when the view is destroyed.
        this.authenticatorSelectorViewModel.isLoading.observe(viewLifecycleOwner) {

            Log.i("DEBUG_HAAPI","isLoading: " + it)
            this.isInterceptingTouch = it

            if (!it) {
                // The tapped row is stopped and then forgotten only when loading turns false. A
                // second tap is blocked, because touches are intercepted while loading.
                this.weakItem?.get()?.stopLoading()
                this.weakItem = null
            }
        }

        // Returning true claims the whole gesture for this listener. Its empty onTouchEvent then
        // drops the events, so no row sees the tap.
        this.recyclerView.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                return this@AuthenticatorSelectorSignUpFragment.isInterceptingTouch
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

        })

    }

    /**
     * Stores the sender before submitting, so the loading observer has it whenever isLoading next
     * turns false.
     */
    private fun submit(
        authenticatorButton: String, actionForm: FormActionModel, weakItem: WeakReference<ViewStopLoadable>
    ) {


        this.weakItem = weakItem

        this.authenticatorSelectorViewModel.submit(
            authenticatorButton, actionForm
        )
    }

}
