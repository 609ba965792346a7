package com.cyvazo.sdk.common.job

import android.content.Context

/**
 * The ids that the job manager gave the scheduled jobs, by job key, kept across app starts so the
 * jobs of a session closed in an earlier run can still be cancelled.
 */
class JobIdStorage(context: Context) {

    data class Entry(val key: String, val jobId: Int)

    private val preferences = context.getSharedPreferences("com.cyvazo.sdk.job-ids", Context.MODE_PRIVATE)

    fun put(key: String, jobId: Int) = preferences.edit().putInt(key, jobId).apply()

    fun getAllWithPrefix(prefix: String): List<Entry> =
        preferences.all.filter { it.key.startsWith(prefix) }.map { Entry(it.key, it.value as Int) }

    fun delete(key: String) = preferences.edit().remove(key).apply()
}
