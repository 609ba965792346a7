/*
 * from inflates each row. bind sets the label, a start icon and a click handler that shows the
 * spinner and then calls onClick with a weak reference to this holder. The work behind the click
 * can stop the spinner through it without keeping the row alive.
 */
package com.solritro.haapidemo.uicomponents

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.fenbelix.kollpascan.R
import java.lang.ref.WeakReference

/**
 * A row of the authenticator selector: a button with the option's label and icon, which shows
 * progress once pressed until [stopLoading].
 */
class SelectorViewHolder private constructor(view: View) : RecyclerView.ViewHolder(view), ViewStopLoadable {
    private val button: Button = view.findViewById(R.id.selector_button)
    private val loading: ProgressBar = view.findViewById(R.id.selector_loading)

    fun bind(label: String, image: Int, onClick: (WeakReference<ViewStopLoadable>) -> Unit) {
        button.text = label
        button.setCompoundDrawablesWithIntrinsicBounds(image, 0, 0, 0)
        button.setOnClickListener {
            loading.visibility = View.VISIBLE
            // The spinner is already visible when onClick runs.
            onClick(WeakReference(this))
        }
    }

    override fun stopLoading() {
        // Only the spinner is hidden; the button stays clickable, so every press calls onClick
        // again.
        loading.visibility = View.GONE
    }

    companion object {
        /**
         * Not attached to parent here: RecyclerView adds the row itself.
         */
        fun from(parent: ViewGroup) = SelectorViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.selector_view, parent, false)
        )
    }
}
