/*
 * Turns session records into scheduled upload jobs, holding each one back until both a project key
 * and a setup configuration for its session exist. A record from addRecord either passes through
 * the encoder queue, whose callback comes back through handleSendResult, or goes straight to
 * enqueueOrSend on the executor. Records with no project key wait in pendingRecords. Records whose
 * session has no setup configuration wait in waitingForConfig. Configuration listeners replay both
 * buffers on the executor when the key or setup changes, and each buffer is guarded by its own
 * lock.
 */
package com.cyvazo

import com.cyvazo.sdk.common.job.IJobManager
import com.cyvazo.sdk.common.logger.Logger
import com.cyvazo.sdk.common.utils.extensions.safeSubmit
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class ActiveSessionRecordHandler(
    private val jobManager: IJobManager,
    private val configurationHandler: ConfigurationHandler,
    private val visitorHandler: VisitorHandler,
    private val sessionStorage: SessionStorage,
    private val encoderQueue: EncoderQueue
) {

    /**
     * Cached pool, so submitted tasks may run concurrently and in no fixed order; the buffers
     * therefore need their locks.
     */
    private val executor = Executors.newCachedThreadPool()

    // Records whose session has no setup configuration yet, keyed by session id
    private val waitingForConfig = HashMap<String, MutableList<RecordUploadEntry>>()
    private val waitingLock = ReentrantLock()

    // Records that arrived before a project key was known
    private val pendingRecords = ArrayList<RecordRequest>()
    private val pendingLock = ReentrantLock()

    init {
        // Encoder results are processed on the executor rather than on the thread that delivers
        // the callback.
        encoderQueue.listeners.add(object : EncoderQueue.EncoderListener {
            override fun onRecordEncoded(success: Boolean, data: RecordRequest) {
                executor.safeSubmit { handleSendResult(success, data) }
            }
        })

        // These listeners are what drain the two buffers; without them, buffered records would
        // stay until another call happened to flush them.
        configurationHandler.listeners.add(object : ConfigurationListener {
            override fun onSetupChanged() {
                executor.safeSubmit { flushWaitingSessions() }
            }

            override fun onProjectKeyChanged(key: String) {
                executor.safeSubmit { flushPendingRecords(key) }
            }
        })
    }

    /**
     * The mobile-data setting is read at send time and passed into the upload data.
     */
    private fun sendOrAwaitConfig(data: RecordRequest, projectKey: String) {
        val mobileData = configurationHandler.getSettings().mobileDataAllowed

        val recordEntry = data.toUploadEntry(projectKey)

        val setupConfiguration = configurationHandler
            .getSetupConfiguration(data.sessionId, data.visitorId)
            .config

        // With a configuration the upload job is scheduled at once. Without one, the entry, which
        // already carries projectKey, is parked under its session id.
        setupConfiguration
            ?.let {
                scheduleSend(
                    recordEntry, it, mobileData
                )
            } ?: run {
            waitingLock.withLock {
                // Appends or creates the list, so two records for the same session without
                // configuration end up as one list of two entries.
                if (waitingForConfig.containsKey(data.sessionId)) {
                    waitingForConfig[data.sessionId]?.add(recordEntry)
                } else {
                    waitingForConfig[data.sessionId] = mutableListOf(recordEntry)
                }
            }
        }
    }

    fun addRecord(sessionID: String, record: SessionRecord) {
        Logger.d(LOG_ASPECT, TAG) {
            "addRecord() called with: sessionID = $sessionID, record = $record"
        }

        // With no visitor id the record is only logged and dropped; it is never buffered.
        visitorHandler.retrieveVisitorId(sessionID)?.let { visitorId ->
            val recordData = RecordRequest(
                sessionID,
                record.index,
                false,
                visitorId
            )
            // Encoded records re-enter asynchronously through onRecordEncoded. Others skip the
            // encoder and go directly to the executor.
            if (RecordTypes.needsEncoding(record.type)) {
                encodeRecord(recordData)
            } else {
                executor.safeSubmit {
                    enqueueOrSend(recordData)
                }
            }
        } ?: Logger.privateD(
            LOG_ASPECT,
            TAG,
            { "addRecord(): visitor id for session $sessionID not found" }
        )
    }

    /**
     * Unlike addRecord, this path keeps nothing: a missing or empty key, or a missing visitor id,
     * ends the call after a log line.
     */
    fun scheduleRecordJob(sessionID: String, recordIndex: Int) {
        Logger.d(LOG_ASPECT, TAG) {
            "scheduleRecordJob() called with: sessionID = $sessionID, recordIndex = $recordIndex"
        }

        val projectKey =
            configurationHandler.getProjectInfo().projectKey

        if (projectKey == null || projectKey.isEmpty()) {
            Logger.d(LOG_ASPECT, TAG) {
                "scheduleRecordJob(): project key is not set"
            }
            return
        }

        val visitorId = visitorHandler.retrieveVisitorId(sessionID)

        if (visitorId == null) {
            Logger.privateD(
                LOG_ASPECT,
                TAG,
                { "scheduleRecordJob(): visitor id for session $sessionID not found" }
            )
            return
        }

        val request = SessionRecordJobData(
            sessionID,
            recordIndex,
            visitorId,
            projectKey
        )

        jobManager.scheduleJob(
            SessionRecordJob(request)
        )
    }

    private fun flushWaitingSessions() {
        Logger.d(LOG_ASPECT, TAG) { "flushWaitingSessions() called" }

        val mobileData = configurationHandler.getSettings().mobileDataAllowed

        waitingLock.withLock {
            waitingForConfig
                .entries
                .mapNotNull {
                    val sessionIdConfigPair = it.key to
                            configurationHandler.getSetupConfiguration(
                                it.key,
                                it.value.firstOrNull()?.visitorId
                            ).config

                    sessionIdConfigPair.second?.let { config ->
                        it.value.forEach { recordEntry ->
                            scheduleSend(recordEntry, config, mobileData)
                        }

                        it.key
                    }
                }
                .forEach {
                    waitingForConfig.remove(it)
                }
        }
    }

    private fun enqueueOrSend(data: RecordRequest) {
        val projectKey =
            configurationHandler.getProjectInfo().projectKey

        // An empty key is treated the same as a missing one.
        if (projectKey == null || projectKey.isEmpty()) {
            pendingLock.withLock {
                pendingRecords.add(data)
            }
        } else {
            sendOrAwaitConfig(data, projectKey)
        }
    }

    /**
     * Uses the key delivered by the listener instead of re-reading it. pendingLock stays held
     * while sendOrAwaitConfig may take waitingLock, so the locks are nested in that order.
     */
    private fun flushPendingRecords(projectKey: String) {
        pendingLock.withLock {
            for (data in pendingRecords) {
                sendOrAwaitConfig(data, projectKey)
            }
            // Clearing happens after every record has been routed, and records that still lack
            // configuration have already moved to waitingForConfig.
            pendingRecords.clear()
        }
    }

    private fun handleSendResult(success: Boolean, data: RecordRequest) {
        Logger.d(LOG_ASPECT, TAG) {
            "handleSendResult() called with: success = $success, data = $data"
        }

        // A successful encode is routed the same way as a record that needed no encoding. A
        // failure deletes the stored record by session id and index, with no retry.
        if (success) {
            routeRecord(data)
        } else {
            Logger.d(LOG_ASPECT, TAG) {
                "handleSendResult(): encoding failed, deleting record: success = $success, data = $data"
            }
            sessionStorage.deleteRecord(data.sessionId, data.recordIndex)
        }
    }

    private fun scheduleSend(data: RecordUploadEntry, setupConfiguration: SetupConfiguration, mobileData: Boolean) {
        Logger.privateD(
            LOG_ASPECT,
            TAG,
            { "scheduleSend() called with: data = $data, setupConfiguration = $setupConfiguration, mobileData = $mobileData" }
        )

        jobManager.scheduleJob(
            RecordUploadJob(
                RecordUploadDataFactory.create(data, setupConfiguration, mobileData)
            )
        )
    }

    private fun routeRecord(data: RecordRequest) {
        enqueueOrSend(data)
    }

    private fun encodeRecord(data: RecordRequest) {
        Logger.privateD(
            LOG_ASPECT,
            TAG,
            { "encodeRecord() called with: data = $data" }
        )

        encoderQueue.submit(data)
    }

    companion object {
        private const val TAG = "ActiveSessionRecordHandler"
        private const val LOG_ASPECT = 4194304L
    }
}
