package com.cyvazo.sdk.common.utils.extensions

import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import org.json.JSONObject

/**
 * Runs [block] on the executor; a failure is logged instead of being lost in a Future, and work
 * handed to a shut-down executor is dropped.
 */
fun ExecutorService.safeSubmit(block: () -> Unit) {
    try {
        execute {
            try {
                block()
            } catch (e: Exception) {
                Log.e("safeSubmit", "Task failed", e)
            }
        }
    } catch (e: RejectedExecutionException) {
        Log.e("safeSubmit", "Executor refused the task", e)
    }
}

fun String.toJSONObject(): JSONObject = JSONObject(this)
