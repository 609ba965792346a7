/*
 * Finds stored recording sessions other than the active one and either deletes them or turns them
 * into upload jobs. checkClosedSessions walks the stored sessions on a cached thread pool. It
 * deletes sessions that lack data, a valid setup config or a visitor, drops broken records, and
 * sends records whose video file is missing to the EncoderQueue. Once none of a session's records
 * is waiting for encoding, the session waits in pendingSessions for a project key and then in
 * waitingForConfig for a setup configuration; the ConfigurationHandler listeners retry both
 * queues. Nested locks are taken in the order recordIndexLock, pendingSessionsLock,
 * waitingForConfigLock.
 */
package com.cyvazo

import com.cyvazo.sdk.common.job.IJobManager
import com.cyvazo.sdk.common.job.JobIdStorage
import com.cyvazo.sdk.common.logger.Logger
import com.cyvazo.sdk.common.utils.extensions.safeSubmit
import com.cyvazo.sdk.common.utils.extensions.toJSONObject
import com.cyvazo.sdk.storage.ISessionRecordingStorage
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class ClosedSessionRecordHandler(
    private val jobManager: IJobManager,
    private val configurationHandler: ConfigurationHandler,
    private val visitorHandler: VisitorHandler,
    private val storage: ISessionRecordingStorage,
    private val sessionStorage: SessionStorage,
    private val encoderQueue: EncoderQueue,
    private val jobIdStorage: JobIdStorage
) {

    companion object {
        private const val TAG = "ClosedSessionRecordHandler"
        private const val LOG_ASPECT = 4194304L
    }

    // data
    private val executor = Executors.newCachedThreadPool()
    /**
     * Sessions that have a project key but no setup configuration yet, keyed by session id, so a
     * second request for the same session replaces the first; guarded by waitingForConfigLock.
     */
    private val waitingForConfig = HashMap<String, SessionRequest>()
    /**
     * Per session, the record indexes still being re-encoded; the session is enqueued when its
     * list becomes empty. Guarded by recordIndexLock.
     */
    private val pendingRecordIndexes = HashMap<String, MutableList<Int>>()
    /**
     * Sessions parked until a project key is known; emptied by flushPendingSessions.
     */
    private val pendingSessions = ArrayList<SessionRequest>()
    private val pendingSessionsLock = ReentrantLock()
    /**
     * Set by the first closed-session check; while it is set, later checks return at once.
     */
    private var isProcessing = AtomicBoolean(false)

    // lock
    private val waitingForConfigLock = ReentrantLock()
    private val recordIndexLock = ReentrantLock()

    /**
     * Both listeners only submit work to the executor, so the encoding and configuration callbacks
     * return at once and the storage and scheduling work runs on this class's threads.
     */
    init {
        encoderQueue.listeners.add(object : EncoderQueue.EncoderListener {
            override fun onRecordEncoded(success: Boolean, data: RecordRequest) {
                // Only requests flagged isReady are handled; the requests this class submits carry
                // isReady = true.
                if (data.isReady) {
                    executor.safeSubmit { this@ClosedSessionRecordHandler.onRecordEncoded(success, data) }
                }
            }
        })

        configurationHandler.listeners.add(object : ConfigurationListener {
            override fun onSetupChanged() {
                executor.safeSubmit { processWaitingSessions() }
            }

            override fun onProjectKeyChanged(key: String) {
                executor.safeSubmit { flushPendingSessions(key) }
            }
        })
    }

    fun checkClosedSessions(currentActiveSessionId: String) {
        executor.safeSubmit {
            Logger.d(LOG_ASPECT, TAG) { "Closed session check for sessionId = $currentActiveSessionId." }

            // getAndSet tests and sets in one atomic step, so two checks running at once on the
            // pool cannot both pass.
            val wasProcessing = isProcessing.getAndSet(true)
            if (wasProcessing) {
                Logger.d(LOG_ASPECT, TAG) { "Handler was busy, skipping the check." }
                return@safeSubmit
            }

            deleteInactiveSessions(currentActiveSessionId)
        }
    }

    private fun deleteInactiveSessions(currentActiveSessionId: String) {
        Logger.d(LOG_ASPECT, TAG) { "Closed session processing starting..." }
        // Every stored session except the active one is treated as closed, and its earlier jobs
        // are cancelled before it is processed.
        storage.getSessionIds().filter {
            it != currentActiveSessionId
        }.forEach { sessionId ->
            cancelJobs(sessionId)
            processSession(sessionId)
        }
    }

    private fun processSession(sessionId: String) {
        Logger.privateD(LOG_ASPECT, TAG, { "Processing closed session: sessionId = $sessionId" })

        val hasData = storage.hasSessionData(sessionId)
        // Missing data or an invalid setup config makes the session unusable, so it is deleted
        // without its records being read.
        if (!hasData || !configurationHandler.findSetupConfig(sessionId).isValid()) {
            deleteSession(sessionId)
            return
        }

        Logger.privateD(LOG_ASPECT, TAG, { "Closed session has data: sessionId = $sessionId" })

        val visitorId = visitorHandler.retrieveVisitorId(sessionId)
        if (visitorId == null) {
            Logger.privateD(LOG_ASPECT, TAG, { "No visitor found for closed session: sessionId = $sessionId" })
            deleteSession(sessionId)
        } else if (hasOnlyValidRecords(sessionId)) {
            // A session whose records are all valid goes straight to upload; all() is true on an
            // empty list, so one with no records does too.
            enqueueSession(SessionRequest(sessionId, projectKey = "", visitorId))
        } else {
            val retryableVideoFileRecordIndexes = ArrayList<Int>()
            for (recordIndex in storage.getRecordIndexes(sessionId)) {
                // Example: indexes 0, 1 and 2 that read as valid, broken and pending video delete
                // record 1, leave record 0 alone and leave [2] waiting for encoding.
                when (checkRecord(sessionId, recordIndex)) {
                    // broken records are deleted instead of retried
                    RecordResult.BrokenRecord -> sessionStorage.deleteRecord(
                        sessionId = sessionId,
                        recordIndex = recordIndex
                    )
                    RecordResult.PendingVideoRecord -> retryableVideoFileRecordIndexes.add(element = recordIndex)
                    RecordResult.ValidRecord -> {
                    }
                }
            }

            // The session is enqueued once its re-encoded records are released, or now when none is.
            // The map gets its own copy: releases remove from it on other threads while this loop
            // still walks the local list.
            recordIndexLock.withLock { pendingRecordIndexes[sessionId] = retryableVideoFileRecordIndexes.toMutableList() }
            if (retryableVideoFileRecordIndexes.isEmpty()) enqueueSession(SessionRequest(sessionId, projectKey = "", visitorId))
            // The map entry is written before any record is submitted, so an encoding result that
            // arrives straight away still finds its index to release.
            retryableVideoFileRecordIndexes.forEach { enqueueRecord(RecordRequest(sessionId, it, isReady = true, visitorId)) }
        }
    }

    private fun processWaitingSessions() {
        Logger.d(LOG_ASPECT, TAG) { "Checking sessions waiting for configuration..." }

        // The mobile data setting is read once and applies to every session scheduled in this
        // pass.
        val mobileDataAllowed = configurationHandler.getSettings().mobileDataAllowed
        waitingForConfigLock.withLock {
            // Keys that got a configuration are collected first and removed after the walk,
            // because removing from a HashMap while iterating it throws
            // ConcurrentModificationException.
            waitingForConfig.mapNotNull {
                val config = configurationHandler.loadSetupConfiguration(it.key, it.value.visitorId)
                if (config != null) {
                    scheduleUpload(it.value, config, mobileDataAllowed)
                    it.key
                } else {
                    null
                }
            }.toList().forEach {
                waitingForConfig.remove(it)
            }
        }
    }

    private fun flushPendingSessions(projectKey: String) {
        pendingSessionsLock.withLock {
            // The lock is held from the walk through clear(), so no session added by
            // enqueueSession during the walk is cleared without being scheduled.
            pendingSessions.forEach {
                scheduleOrWait(it, projectKey)
            }
            pendingSessions.clear()
        }
    }

    private fun scheduleOrWait(record: SessionRequest, projectKey: String) {
        // Requests are created with an empty key; the key is filled in here before the session is
        // scheduled or parked.
        val session = record.copy(projectKey = projectKey)
        val mobileDataAllowed = configurationHandler.getSettings().mobileDataAllowed
        val config = configurationHandler.loadSetupConfiguration(session.sessionId, session.visitorId)
        if (config != null) {
            scheduleUpload(record = session, config = config, mobileDataAllowed = mobileDataAllowed)
        } else {
            waitingForConfigLock.withLock {
                // The session stays here until onSetupChanged makes processWaitingSessions retry
                // it.
                waitingForConfig[session.sessionId] = session
            }
        }
    }

    private fun scheduleUpload(record: SessionRequest, config: SetupConfiguration, mobileDataAllowed: Boolean) {
        Logger.privateD(LOG_ASPECT, TAG, {
            "Scheduling session upload: data = $record, setupConfiguration = $config, mobileData = $mobileDataAllowed"
        })

        val job = JobFactory.create(record, config, mobileDataAllowed)
        jobManager.scheduleJob(JobWrapper(job = job))
    }

    private fun deleteSession(sessionId: String) {
        Logger.privateD(LOG_ASPECT, TAG, { "Deleting closed session: sessionId = $sessionId" })
        sessionStorage.deleteSession(sessionId)
    }

    private fun enqueueSession(data: SessionRequest) {
        val projectKey = configurationHandler.getProjectInfo().projectKey

        // A null key parks the session just as an empty key does; onProjectKeyChanged later
        // flushes it with the new key.
        if (projectKey.isNullOrEmpty()) {
            pendingSessionsLock.withLock {
                pendingSessions.add(data)
            }
        } else {
            scheduleOrWait(data, projectKey)
        }
    }

    private fun enqueueRecord(data: RecordRequest) {
        Logger.privateD(LOG_ASPECT, TAG, { "Enqueueing record for encoding: data = $data" })

        // the encoding result comes back through the listener registered in init
        encoderQueue.submit(data)
    }

    private fun onRecordEncoded(success: Boolean, data: RecordRequest) {
        Logger.d(LOG_ASPECT, TAG) { "Record encoded: success = $success, data = $data" }

        // A failed encoding deletes the record, but its index is still released, so one failure
        // does not hold the rest of the session back from upload.
        if (success.not()) {
            Logger.d(LOG_ASPECT, TAG) { "Record encoding failed, deleting record: success = $success, data = $data" }
            sessionStorage.deleteRecord(data.sessionId, data.recordIndex)
        }

        releaseRecordIndex(data)
    }

    private fun releaseRecordIndex(data: RecordRequest) {
        recordIndexLock.withLock {
            // Sessions absent from the map are ignored. remove takes the value, not a position:
            // for [3, 7], releasing 7 leaves [3], and releasing 3 then empties the list and
            // enqueues the session.
            pendingRecordIndexes[data.sessionId]?.let { sessionRecords ->
                sessionRecords.remove(data.recordIndex)

                if (sessionRecords.isEmpty()) {
                    // This runs with recordIndexLock held, so the locks taken by enqueueSession
                    // nest inside it.
                    enqueueSession(SessionRequest(data.sessionId, projectKey = "", data.visitorId))
                }
            }
        }
    }

    /**
     * Each stored job id whose key starts with the session id is cancelled and then deleted;
     * entries with an empty key are skipped.
     */
    private fun cancelJobs(sessionId: String) = jobIdStorage.getAllWithPrefix(sessionId).asSequence().filter { model ->
        model.key.isNotEmpty()
    }.forEach {
        jobManager.cancel(it.jobId)
        jobIdStorage.delete(it.key)
    }

    //region Validation
    sealed interface RecordResult {
        object ValidRecord : RecordResult
        object BrokenRecord : RecordResult
        object PendingVideoRecord : RecordResult
    }

    /**
     * all() stops at the first record that is not valid; processSession reads the records again
     * when this returns false.
     */
    private fun hasOnlyValidRecords(sessionId: String): Boolean = storage.getRecordIndexes(sessionId)
        .all { checkRecord(sessionId, it) == RecordResult.ValidRecord }

    /**
     * A record is broken when it is missing, blank or unparsable, or when it needs a wireframe
     * file that is absent. It is pending when the only absent file is a video file it needs.
     */
    private fun checkRecord(sessionId: String, recordIndex: Int): RecordResult {
        val record = storage.readRecord(sessionId, recordIndex)
        if (record.isNullOrBlank()) {
            return RecordResult.BrokenRecord
        }

        val model = runCatching { RecordModel.parse(record.toJSONObject()) }.getOrElse {
            return RecordResult.BrokenRecord
        }

        return when {
            // The wireframe check comes first, so a kind that needs both files, with both missing,
            // counts as broken and is deleted rather than re-encoded.
            RecordTypes.requiresWireframe(model.kind) && !storage.isWireframeFileAvailable(sessionId, recordIndex) ->
                RecordResult.BrokenRecord
            RecordTypes.requiresVideo(model.kind) && !storage.isVideoFileAvailable(sessionId, recordIndex) ->
                RecordResult.PendingVideoRecord
            else -> RecordResult.ValidRecord
        }
    }
    //endregion

    private fun ConfigurationHandler.loadSetupConfiguration(sessionId: String, visitorId: String): SetupConfiguration? =
        getSetupConfiguration(sessionId, visitorId).config
}
