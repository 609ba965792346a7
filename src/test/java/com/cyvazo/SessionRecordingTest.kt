package com.cyvazo

import com.cyvazo.sdk.common.job.IJobManager
import com.cyvazo.sdk.common.job.Job
import com.cyvazo.sdk.common.job.JobIdStorage
import com.cyvazo.sdk.storage.ISessionRecordingStorage
import java.io.File
import java.nio.file.Files
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionRecordingTest {
    private val root: File = Files.createTempDirectory("recordings").toFile()
    private val scheduled: MutableList<Job> = Collections.synchronizedList(mutableListOf())
    private val cancelled: MutableList<Int> = Collections.synchronizedList(mutableListOf())
    private val jobManager = object : IJobManager {
        override fun scheduleJob(job: Job) { scheduled.add(job) }
        override fun cancel(jobId: Int) { cancelled.add(jobId) }
    }
    private val configuration = ConfigurationHandler(ConfigurationHandler.Settings(mobileDataAllowed = true))
    private val visitors = VisitorHandler()
    private val sessionStorage = SessionStorage(root)
    private val setup = SetupConfiguration(recordingEnabled = true, uploadUrl = "https://upload.example/records")

    /** The encoder writes the record's video, and fails for records whose JSON says "broken-frames". */
    private val encoder = EncoderQueue({ request ->
        val record = file(request.sessionId, "${request.recordIndex}.json")
        !record.readText().contains("broken-frames") && file(request.sessionId, "${request.recordIndex}.mp4").also { it.writeText("mp4") }.exists()
    })

    /** The caller's storage over the same folders. */
    private val storage = object : ISessionRecordingStorage {
        override fun getSessionIds() = root.list()!!.sorted()
        override fun hasSessionData(sessionId: String) = !File(root, sessionId).list().isNullOrEmpty()
        override fun getRecordIndexes(sessionId: String) =
            File(root, sessionId).list()!!.filter { it.endsWith(".json") }.map { it.substringBefore('.').toInt() }.sorted()
        override fun readRecord(sessionId: String, recordIndex: Int) =
            file(sessionId, "$recordIndex.json").takeIf { it.exists() }?.readText()
        override fun isWireframeFileAvailable(sessionId: String, recordIndex: Int) = file(sessionId, "$recordIndex.wireframe").exists()
        override fun isVideoFileAvailable(sessionId: String, recordIndex: Int) = file(sessionId, "$recordIndex.mp4").exists()
    }

    private fun file(sessionId: String, name: String) = File(File(root, sessionId).apply { mkdirs() }, name)

    private fun record(sessionId: String, index: Int, kind: String, vararg others: String) {
        file(sessionId, "$index.json").writeText("""{"kind":"$kind"}""")
        others.forEach { file(sessionId, "$index.$it").writeText(it) }
    }

    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    private fun active() = ActiveSessionRecordHandler(jobManager, configuration, visitors, sessionStorage, encoder)

    private fun uploads() = scheduled.filterIsInstance<RecordUploadJob>().map { it.data.entry.recordIndex }.sorted()

    @Test
    fun activeRecordsAreEncodedWhereNeededAndUploaded() {
        val handler = active()
        visitors.setVisitorId("s1", "v1")
        configuration.setProjectKey("key")
        configuration.setSetupConfiguration("s1", "v1", setup)
        record("s1", 0, RecordTypes.EVENTS)
        record("s1", 1, RecordTypes.VIDEO)
        handler.addRecord("s1", SessionRecord(0, RecordTypes.EVENTS))
        handler.addRecord("s1", SessionRecord(1, RecordTypes.VIDEO))
        await("two uploads") { uploads() == listOf(0, 1) }
        assertTrue(storage.isVideoFileAvailable("s1", 1))
        val upload = scheduled.filterIsInstance<RecordUploadJob>().first().data
        assertEquals(RecordUploadEntry("s1", upload.entry.recordIndex, "v1", "key"), upload.entry)
        assertEquals(RecordUploadData(upload.entry, setup.uploadUrl, unmeteredOnly = false), upload)
    }

    @Test
    fun recordsWaitForTheProjectKeyAndThenTheSetup() {
        val handler = active()
        visitors.setVisitorId("s1", "v1")
        record("s1", 0, RecordTypes.EVENTS)
        handler.addRecord("s1", SessionRecord(0, RecordTypes.EVENTS))
        Thread.sleep(200)
        configuration.setProjectKey("key")
        Thread.sleep(200)
        assertTrue(scheduled.isEmpty())
        configuration.setSetupConfiguration("s1", "v1", setup)
        await("the upload") { uploads() == listOf(0) }
    }

    @Test
    fun failedEncodingDeletesTheRecord() {
        val handler = active()
        visitors.setVisitorId("s1", "v1")
        file("s1", "3.json").writeText("""{"kind":"video","frames":"broken-frames"}""")
        handler.addRecord("s1", SessionRecord(3, RecordTypes.VIDEO))
        await("the deletion") { !file("s1", "3.json").exists() }
        assertTrue(scheduled.isEmpty())
    }

    @Test
    fun recordJobNeedsKeyAndVisitor() {
        val handler = active()
        visitors.setVisitorId("s1", "v1")
        handler.scheduleRecordJob("s1", 2)
        assertTrue(scheduled.isEmpty())
        configuration.setProjectKey("key")
        handler.scheduleRecordJob("unknown", 2)
        handler.scheduleRecordJob("s1", 2)
        assertEquals(listOf(SessionRecordJob(SessionRecordJobData("s1", 2, "v1", "key"))), scheduled)
    }

    @Test
    fun closedSessionsAreCheckedCleanedAndUploaded() {
        val jobIds = JobIdStorage(RuntimeEnvironment.getApplication())
        jobIds.put("closed/record/0", 7)
        jobIds.put("active/record/0", 8)
        record("active", 0, RecordTypes.EVENTS)
        file("empty", "notes").delete()
        record("no-visitor", 0, RecordTypes.EVENTS)
        record("no-setup", 0, RecordTypes.EVENTS)
        record("closed", 0, RecordTypes.EVENTS)
        file("closed", "1.json").writeText(" ")
        record("closed", 2, RecordTypes.VIDEO)
        record("closed", 3, RecordTypes.WIREFRAME)
        listOf("no-setup", "closed").forEach { visitors.setVisitorId(it, "v") }
        listOf("no-visitor", "closed").forEach { configuration.setSetupConfiguration(it, "v", setup) }
        configuration.setProjectKey("key")

        ClosedSessionRecordHandler(jobManager, configuration, visitors, storage, sessionStorage, encoder, jobIds)
            .checkClosedSessions("active")

        await("the check") { scheduled.isNotEmpty() && storage.getSessionIds() == listOf("active", "closed") }
        assertEquals(listOf(JobWrapper(SessionUploadJob(SessionRequest("closed", "key", "v"), setup.uploadUrl, false))), scheduled)
        // the broken record and the wireframe record without its wireframe are deleted; the video is encoded again
        assertEquals(listOf(0, 2), storage.getRecordIndexes("closed"))
        assertTrue(storage.isVideoFileAvailable("closed", 2))
        assertEquals(listOf(7), cancelled)
        assertEquals(listOf("active/record/0"), jobIds.getAllWithPrefix("").map { it.key })
        assertFalse(File(root, "no-setup").exists())
    }
}
