/*
 * EXAMPLE of the session-recording part's caller, the recording SDK's host, which hands the handlers
 * its job manager and its storage: a job manager that prints each job it is given and each id it
 * cancels, a storage over a folder of session folders (as SessionStorage lays them out), and an
 * encoder that writes the record's video file. It records an active session beside an earlier one,
 * and prints the jobs scheduled and what stayed on disk. README.md gives the command.
 */
package stubs

import com.cyvazo.ActiveSessionRecordHandler
import com.cyvazo.ClosedSessionRecordHandler
import com.cyvazo.ConfigurationHandler
import com.cyvazo.EncoderQueue
import com.cyvazo.RecordTypes
import com.cyvazo.SessionRecord
import com.cyvazo.SessionStorage
import com.cyvazo.SetupConfiguration
import com.cyvazo.VisitorHandler
import com.cyvazo.sdk.common.job.IJobManager
import com.cyvazo.sdk.common.job.Job
import com.cyvazo.sdk.common.job.JobIdStorage
import com.cyvazo.sdk.storage.ISessionRecordingStorage
import java.io.File
import java.nio.file.Files
import java.util.Collections
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The caller's job manager: keeps and prints each job it is given and each id it cancels. */
class PrintingJobManager : IJobManager {
    val scheduled: MutableList<Job> = Collections.synchronizedList(mutableListOf())
    val cancelled: MutableList<Int> = Collections.synchronizedList(mutableListOf())

    override fun scheduleJob(job: Job) = println("Job scheduled: $job").also { scheduled.add(job) }

    override fun cancel(jobId: Int) = println("Job cancelled: $jobId").also { cancelled.add(jobId) }
}

/** The caller's storage over [root]: a folder a session, each record's files named by its index. */
class FolderStorage(val root: File) : ISessionRecordingStorage {
    fun file(sessionId: String, name: String) = File(File(root, sessionId).apply { mkdirs() }, name)

    override fun getSessionIds() = root.list()!!.sorted()
    override fun hasSessionData(sessionId: String) = !File(root, sessionId).list().isNullOrEmpty()
    override fun getRecordIndexes(sessionId: String) =
        File(root, sessionId).list()!!.filter { it.endsWith(".json") }.map { it.substringBefore('.').toInt() }.sorted()
    override fun readRecord(sessionId: String, recordIndex: Int) =
        file(sessionId, "$recordIndex.json").takeIf { it.exists() }?.readText()
    override fun isWireframeFileAvailable(sessionId: String, recordIndex: Int) = file(sessionId, "$recordIndex.wireframe").exists()
    override fun isVideoFileAvailable(sessionId: String, recordIndex: Int) = file(sessionId, "$recordIndex.mp4").exists()
}

@RunWith(RobolectricTestRunner::class)
class RecordingExample {
    @Test
    fun record() {
        val jobs = PrintingJobManager()
        val storage = FolderStorage(Files.createTempDirectory("sessions").toFile())
        val encoder = EncoderQueue({ request ->
            storage.file(request.sessionId, "${request.recordIndex}.mp4").apply { writeText("video") }.exists()
        })
        val configuration = ConfigurationHandler()
        val visitors = VisitorHandler()
        val sessionStorage = SessionStorage(storage.root)
        val active = ActiveSessionRecordHandler(jobs, configuration, visitors, sessionStorage, encoder)
        val jobIds = JobIdStorage(RuntimeEnvironment.getApplication()).apply { put("earlier/record/0", 1) }
        val closed = ClosedSessionRecordHandler(jobs, configuration, visitors, storage, sessionStorage, encoder, jobIds)

        listOf("active", "earlier").forEach { session ->
            storage.file(session, "0.json").writeText("""{"kind":"${RecordTypes.EVENTS}"}""")
        }
        storage.file("active", "1.json").writeText("""{"kind":"${RecordTypes.VIDEO}"}""")
        storage.file("earlier", "1.json").writeText("not a record")
        val setup = SetupConfiguration(recordingEnabled = true, uploadUrl = "https://upload.example/records")
        listOf("active", "earlier").forEach { session ->
            visitors.setVisitorId(session, "visitor")
            configuration.setSetupConfiguration(session, "visitor", setup)
        }
        configuration.setProjectKey("project-key")

        active.addRecord("active", SessionRecord(0, RecordTypes.EVENTS))
        active.addRecord("active", SessionRecord(1, RecordTypes.VIDEO))
        active.scheduleRecordJob("active", 2)
        closed.checkClosedSessions("active")

        SignInDriver.waitFor("the record uploads, the session record job and the closed session's upload") { jobs.scheduled.size == 4 }
        storage.root.walk().filter { it.isFile }.sorted().forEach { println("On disk: ${it.relativeTo(storage.root)}") }
    }
}
