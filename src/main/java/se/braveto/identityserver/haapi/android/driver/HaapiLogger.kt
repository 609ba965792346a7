package se.braveto.identityserver.haapi.android.driver

import se.braveto.identityserver.haapi.android.driver.internal.InternalLogger

/**
 * The SDK's logger: the class gives the log tag, the follow-up tag prefixes the message.
 */
object HaapiLogger {
    interface FollowUpTag {
        fun tagName(): String
    }

    private val logger = InternalLogger(isEnabled = true)

    fun debug(clazz: Class<*>, tag: FollowUpTag, message: String, throwable: Throwable? = null) =
        logger.debug(clazz.simpleName, tag.tagName(), message, throwable)

    fun error(clazz: Class<*>, tag: FollowUpTag, message: String, throwable: Throwable? = null) =
        logger.error(clazz.simpleName, tag.tagName(), message, throwable)
}
