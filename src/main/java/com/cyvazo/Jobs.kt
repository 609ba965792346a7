package com.cyvazo

import com.cyvazo.sdk.common.job.Job

/** What a record upload needs: the record, where it goes, and whether it waits for unmetered networks. */
data class RecordUploadData(val entry: RecordUploadEntry, val uploadUrl: String, val unmeteredOnly: Boolean)

object RecordUploadDataFactory {
    fun create(entry: RecordUploadEntry, config: SetupConfiguration, mobileDataAllowed: Boolean) =
        RecordUploadData(entry, config.uploadUrl, unmeteredOnly = !mobileDataAllowed)
}

/** Uploads one record of an active session. */
data class RecordUploadJob(val data: RecordUploadData) : Job {
    override val key get() = "${data.entry.sessionId}/record/${data.entry.recordIndex}"
}

data class SessionRecordJobData(val sessionId: String, val recordIndex: Int, val visitorId: String, val projectKey: String)

/** Records the active session from the given record on. */
data class SessionRecordJob(val data: SessionRecordJobData) : Job {
    override val key get() = "${data.sessionId}/session-record/${data.recordIndex}"
}

/** What a closed session's upload needs. */
data class SessionUploadJob(val request: SessionRequest, val uploadUrl: String, val unmeteredOnly: Boolean)

object JobFactory {
    fun create(request: SessionRequest, config: SetupConfiguration, mobileDataAllowed: Boolean) =
        SessionUploadJob(request, config.uploadUrl, unmeteredOnly = !mobileDataAllowed)
}

/** Hands a closed session's upload to the job manager. */
data class JobWrapper(val job: SessionUploadJob) : Job {
    override val key get() = "${job.request.sessionId}/session"
}
