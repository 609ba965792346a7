/*
 * Writes debug and error messages to Android's Log only when the logger was created enabled; the
 * single constructor flag is copied into one flag per level. A non-blank follow-up tag is put in
 * front of the message.
 */
package se.braveto.identityserver.haapi.android.driver.internal

import android.util.Log

internal class InternalLogger(isEnabled: Boolean) {

    private var isDebugEnabled = isEnabled
    private var isInfoEnabled = isEnabled
    private var isWarningEnabled = isEnabled
    private var isErrorEnabled = isEnabled
    private var isVerboseEnabled = isEnabled

    fun debug(tag: String?, followUpTag: String?, message: String, throwable: Throwable?) {
        if (isDebugEnabled.not()) return
        Log.d(tag, followUpTag.formatFollowUpTagAndMessage(message), throwable)
    }

    fun error(tag: String?, followUpTag: String?, message: String, throwable: Throwable?) {
        if (isErrorEnabled.not()) return
        Log.e(tag, followUpTag.formatFollowUpTagAndMessage(message), throwable)
    }

    /**
     * E.g. follow-up tag 'Auth' and message 'done' give 'Auth - done'; a null or blank tag leaves
     * the message unchanged.
     */
    private fun String?.formatFollowUpTagAndMessage(message: String): String {
        return if (this.isNullOrBlank()) {
            message
        } else
            "$this - $message"
    }
}
