package com.cyvazo.sdk.common.job

/**
 * Work for the job manager. [key] starts with the session id, so the jobs of a session can be
 * found by that prefix.
 */
interface Job {
    val key: String
}

/**
 * Schedules and runs the recording SDK's jobs; handed in by the SDK's caller.
 */
interface IJobManager {
    fun scheduleJob(job: Job)

    fun cancel(jobId: Int)
}
