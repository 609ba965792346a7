package com.solritro.haapidemo.uicomponents

/**
 * A view that shows progress while its action runs.
 */
interface ViewStopLoadable {
    fun stopLoading()
}
