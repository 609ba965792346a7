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

    private val executor = Executors.newCachedThreadPool()

    // Records whose session has no setup configuration yet, keyed by session id
    private val waitingForConfig = HashMap<String, MutableList<RecordUploadEntry>>()
    private val waitingLock = ReentrantLock()

    // Records that arrived before a project key was known
    private val pendingRecords = ArrayList<RecordData>()
    private val pendingLock = ReentrantLock()

    /**
     * Listener callbacks only submit work to the executor, so flushing and sending run off the
     * caller's thread.
     */
    init {
        encoderQueue.listeners.add(object : EncoderQueue.Listener {
            override fun onEncodingFinished(success: Boolean, data: RecordData) {
                executor.safeSubmit { handleSendResult(success, data) }
            }
        })

        configurationHandler.listeners.add(object : ConfigurationListener {
            override fun onSetupConfigurationChanged() {
                executor.safeSubmit { flushWaitingSessions() }
            }

            override fun onProjectKeyChanged(key: String) {
                executor.safeSubmit { flushPendingRecords(key) }
            }
        })
    }

    private fun sendOrAwaitConfig(data: RecordData, projectKey: String) {
        val mobileData = configurationHandler.mobileData.get()

        val recordEntry = data.toUploadEntry(projectKey)

        val setupConfiguration = configurationHandler
            .setupConfiguration(data.sessionId, data.visitorId)
            .get()

        setupConfiguration
            ?.let {
                scheduleSend(
                    recordEntry, it, mobileData
                )
            } ?: run {
            // No setup configuration yet, so the entry is held per session until
            // onSetupConfigurationChanged flushes it.
            waitingLock.withLock {
                if (waitingForConfig.containsKey(data.sessionId)) {
                    waitingForConfig[data.sessionId]?.add(recordEntry)
                } else {
                    waitingForConfig[data.sessionId] = mutableListOf(recordEntry)
                }
            }
        }
    }

    fun addRecord(sessionID: String, record: SessionRecord) {
        Logger.d(4194304L, "ActiveSessionRecordHandler") {
            "addRecord() called with: sessionID = $sessionID, record = $record"
        }

        visitorHandler.visitorId(sessionID)?.let { visitorId ->
            val recordData = RecordData(
                sessionID,
                record.index,
                false,
                visitorId
            )
            // Records that need encoding reach enqueueOrSend only through the encoder listener.
            // The rest are handed to the executor directly.
            if (RecordTypes.needsEncoding(record.type)) {
                encodeRecord(recordData)
            } else {
                executor.safeSubmit {
                    enqueueOrSend(recordData)
                }
            }
        } ?: Logger.privateD(
            4194304L,
            "ActiveSessionRecordHandler",
            { "addRecord(): visitor id for session $sessionID not found" }
        )
    }

    fun scheduleRecordJob(sessionID: String, recordIndex: Int) {
        Logger.d(4194304L, "ActiveSessionRecordHandler") {
            "scheduleRecordJob() called with: sessionID = $sessionID, recordIndex = $recordIndex"
        }

        val projectKey =
            configurationHandler.projectKey.get()

        // Unlike enqueueOrSend, a missing key here drops the request instead of queueing it.
        if (projectKey == null || projectKey.isEmpty()) {
            Logger.d(4194304L, "ActiveSessionRecordHandler") {
                "scheduleRecordJob(): project key is not set"
            }
            return
        }

        val visitorId = visitorHandler.visitorId(sessionID)

        if (visitorId == null) {
            Logger.privateD(
                4194304L,
                "ActiveSessionRecordHandler",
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
        Logger.d(4194304L, "ActiveSessionRecordHandler") { "flushWaitingSessions() called" }

        val mobileData = configurationHandler.mobileData.get()

        waitingLock.withLock {
            waitingForConfig
                .entries
                .mapNotNull {
                    // Collects the ids of sessions whose configuration is now available and
                    // removes them only after the iteration ends, so the map is never changed
                    // while its entries are being walked. Sessions whose configuration is still
                    // null stay waiting for the next change.
                    val sessionIdConfigPair = it.key to
                            configurationHandler.setupConfiguration(
                                it.key,
                                it.value.firstOrNull()?.visitorId
                            ).get()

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

    private fun enqueueOrSend(data: RecordData) {
        val projectKey =
            configurationHandler.projectKey.get()

        // A null or empty key counts as unset. The record is parked until onProjectKeyChanged
        // delivers a key.
        if (projectKey == null || projectKey.isEmpty()) {
            pendingLock.withLock {
                pendingRecords.add(data)
            }
        } else {
            sendOrAwaitConfig(data, projectKey)
        }
    }

    private fun flushPendingRecords(projectKey: String) {
        // The pending lock is held while sendOrAwaitConfig takes the waiting lock. This nests them
        // as pending, then waiting.
        pendingLock.withLock {
            for (data in pendingRecords) {
                sendOrAwaitConfig(data, projectKey)
            }
            // Cleared only after every record has been passed on, so records added while flushing
            // wait for this lock rather than being lost.
            pendingRecords.clear()
        }
    }

    private fun handleSendResult(success: Boolean, data: RecordData) {
        Logger.d(4194304L, "ActiveSessionRecordHandler") {
            "handleSendResult() called with: success = $success, data = $data"
        }

        if (success) {
            // An encoded record takes the same path as a record that needed no encoding.
            routeRecord(data)
        } else {
            Logger.d(4194304L, "ActiveSessionRecordHandler") {
                "handleSendResult(): encoding failed, deleting record: success = $success, data = $data"
            }
            // A record that failed to encode is removed from storage and never uploaded.
            sessionStorage.deleteRecord(data.sessionId, data.recordIndex)
        }
    }

    private fun scheduleSend(data: RecordUploadEntry, setupConfiguration: SetupConfiguration, mobileData: Boolean) {
        Logger.privateD(
            4194304L,
            "ActiveSessionRecordHandler",
            { "scheduleSend() called with: data = $data, setupConfiguration = $setupConfiguration, mobileData = $mobileData" }
        )

        jobManager.scheduleJob(
            RecordUploadJob(
                RecordUploadDataFactory.create(data, setupConfiguration, mobileData)
            )
        )
    }

    private fun routeRecord(data: RecordData) {
        enqueueOrSend(data)
    }

    private fun encodeRecord(data: RecordData) {
        Logger.privateD(
            4194304L,
            "ActiveSessionRecordHandler",
            { "encodeRecord() called with: data = $data" }
        )

        encoderQueue.enqueue(data)
    }

    companion object
}
