package com.cyvazo.sdk.common.logger

import android.util.Log

/**
 * The recording SDK's log. [aspect] names the part of the SDK a line is about; a private line may
 * hold user data, so it is written only when the tag's verbose logging is on.
 */
object Logger {
    fun d(aspect: Long, tag: String, message: () -> String) {
        Log.d(tag, message())
    }

    fun privateD(aspect: Long, tag: String, message: () -> String) {
        if (Log.isLoggable(tag, Log.VERBOSE)) Log.d(tag, message())
    }
}
