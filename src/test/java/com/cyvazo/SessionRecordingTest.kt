/*
 * Robolectric tests of session recording, covering the active and the closed session record
 * handlers. All tests share one job manager whose scheduled and cancelled lists are asserted. They
 * also share a temporary folder of record files, with <index>.json holding a record's kind, and an
 * encoder that writes an .mp4 beside a record. The active handler tests check that records are
 * uploaded only after a project key and a setup configuration exist, and that a record whose
 * encoding fails is deleted. The closed session test checks that stray sessions are removed, bad
 * records are dropped, and job ids are cancelled.
 */
package com.cyvazo

import com.cyvazo.sdk.common.job.JobIdStorage
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.FolderStorage
import stubs.PrintingJobManager
import stubs.SignInDriver.waitFor

@RunWith(RobolectricTestRunner::class)
class SessionRecordingTest {
    private val jobManager = PrintingJobManager()
    /**
     * The tests read this list after jobs are scheduled, so it must show jobs that are added
     * later.
     */
    private val scheduled = jobManager.scheduled
    private val configuration = ConfigurationHandler(ConfigurationHandler.Settings(mobileDataAllowed = true))
    private val visitors = VisitorHandler()
    private val storage = FolderStorage(Files.createTempDirectory("recordings").toFile())
    private val sessionStorage = SessionStorage(storage.root)
    private val setup = SetupConfiguration(recordingEnabled = true, uploadUrl = "https://upload.example/records")

    /** The encoder writes the record's video, and fails for records whose JSON says "broken-frames". */
    private val encoder = EncoderQueue({ request ->
        val record = storage.file(request.sessionId, "${request.recordIndex}.json")
        // The && stops before writing the .mp4 when the JSON contains "broken-frames", so a broken
        // record gets no video and the encoder reports false. Otherwise the result is whether the
        // written .mp4 exists.
        !record.readText().contains("broken-frames") && storage.file(request.sessionId, "${request.recordIndex}.mp4").also { it.writeText("mp4") }.exists()
    })

    /**
     * Writes <index>.json with the given kind and, for each extra extension, a side file named
     * <index>.<ext> whose text is that extension.
     */
    private fun record(sessionId: String, index: Int, kind: String, vararg others: String) {
        storage.file(sessionId, "$index.json").writeText("""{"kind":"$kind"}""")
        others.forEach { storage.file(sessionId, "$index.$it").writeText(it) }
    }

    private fun active() = ActiveSessionRecordHandler(jobManager, configuration, visitors, sessionStorage, encoder)

    /**
     * The indexes are sorted, so the order in which uploads complete does not matter.
     */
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
        // The handler works off the test thread, so the upload list is awaited instead of asserted
        // at once.
        waitFor("two uploads") { uploads() == listOf(0, 1) }
        assertTrue(storage.isVideoFileAvailable("s1", 1))
        val upload = scheduled.filterIsInstance<RecordUploadJob>().first().data
        assertEquals(RecordUploadEntry("s1", upload.entry.recordIndex, "v1", "key"), upload.entry)
        // With mobile data allowed in the settings, the upload is expected not to be limited to
        // unmetered networks.
        assertEquals(RecordUploadData(upload.entry, setup.uploadUrl, unmeteredOnly = false), upload)
    }

    @Test
    fun recordsWaitForTheProjectKeyAndThenTheSetup() {
        val handler = active()
        visitors.setVisitorId("s1", "v1")
        record("s1", 0, RecordTypes.EVENTS)
        handler.addRecord("s1", SessionRecord(0, RecordTypes.EVENTS))
        // The sleeps give the handler time to act; with a key but no setup, still nothing may be
        // scheduled.
        Thread.sleep(200)
        configuration.setProjectKey("key")
        Thread.sleep(200)
        assertTrue(scheduled.isEmpty())
        configuration.setSetupConfiguration("s1", "v1", setup)
        waitFor("the upload") { uploads() == listOf(0) }
    }

    @Test
    fun failedEncodingDeletesTheRecord() {
        val handler = active()
        visitors.setVisitorId("s1", "v1")
        // The "broken-frames" text makes the encoder fail for this video record.
        storage.file("s1", "3.json").writeText("""{"kind":"video","frames":"broken-frames"}""")
        handler.addRecord("s1", SessionRecord(3, RecordTypes.VIDEO))
        waitFor("the deletion") { !storage.file("s1", "3.json").exists() }
        assertTrue(scheduled.isEmpty())
    }

    @Test
    fun recordJobNeedsKeyAndVisitor() {
        val handler = active()
        visitors.setVisitorId("s1", "v1")
        handler.scheduleRecordJob("s1", 2)
        // With no project key yet, the call schedules nothing.
        assertTrue(scheduled.isEmpty())
        configuration.setProjectKey("key")
        // A session with no visitor id schedules nothing even with a key, so only the s1 call adds
        // a job.
        handler.scheduleRecordJob("unknown", 2)
        handler.scheduleRecordJob("s1", 2)
        assertEquals(listOf(SessionRecordJob(SessionRecordJobData("s1", 2, "v1", "key"))), scheduled)
    }

    @Test
    fun closedSessionsAreCheckedCleanedAndUploaded() {
        val jobIds = JobIdStorage(RuntimeEnvironment.getApplication())
        // The closed session's record job id should be cancelled and removed, while the active
        // session's id must survive.
        jobIds.put("closed/record/0", 7)
        jobIds.put("active/record/0", 8)
        record("active", 0, RecordTypes.EVENTS)
        // After this, "empty" holds no record; it must not appear in the session ids afterwards.
        storage.file("empty", "notes").delete()
        record("no-visitor", 0, RecordTypes.EVENTS)
        record("no-setup", 0, RecordTypes.EVENTS)
        record("closed", 0, RecordTypes.EVENTS)
        // A blank JSON is a broken record; record 2 is a video without an .mp4 and record 3 a
        // wireframe without its wireframe file.
        storage.file("closed", "1.json").writeText(" ")
        record("closed", 2, RecordTypes.VIDEO)
        record("closed", 3, RecordTypes.WIREFRAME)
        storage.file("all-broken", "0.json").writeText(" ")
        // no-setup has a visitor but no setup and no-visitor the reverse; neither is expected to
        // survive the check.
        listOf("no-setup", "closed", "all-broken").forEach { visitors.setVisitorId(it, "v") }
        listOf("no-visitor", "closed", "all-broken").forEach { configuration.setSetupConfiguration(it, "v", setup) }
        configuration.setProjectKey("key")

        ClosedSessionRecordHandler(jobManager, configuration, visitors, storage, sessionStorage, encoder, jobIds)
            .checkClosedSessions("active")

        // Only all-broken and closed get a session upload; active is skipped because it is passed
        // as the active session.
        waitFor("the check") { scheduled.size == 2 && storage.getSessionIds() == listOf("active", "all-broken", "closed") }
        assertEquals(
            setOf("all-broken", "closed").map { JobWrapper(SessionUploadJob(SessionRequest(it, "key", "v"), setup.uploadUrl, false)) }.toSet(),
            scheduled.toSet()
        )
        // all-broken loses its only record but is still uploaded as a session.
        assertEquals(emptyList<Int>(), storage.getRecordIndexes("all-broken"))
        // the broken record and the wireframe record without its wireframe are deleted; the video is encoded again
        assertEquals(listOf(0, 2), storage.getRecordIndexes("closed"))
        assertTrue(storage.isVideoFileAvailable("closed", 2))
        // 7 is the job id stored for "closed/record/0".
        assertEquals(listOf(7), jobManager.cancelled)
        assertEquals(listOf("active/record/0"), jobIds.getAllWithPrefix("").map { it.key })
        assertFalse(File(storage.root, "no-setup").exists())
    }
}
