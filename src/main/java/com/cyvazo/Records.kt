package com.cyvazo

import org.json.JSONObject

/** A record of a session as the recorder hands it over: its index and type. */
data class SessionRecord(val index: Int, val type: String)

/** The record types, and what each needs before it can be uploaded. */
object RecordTypes {
    const val EVENTS = "events"
    const val WIREFRAME = "wireframe"
    const val VIDEO = "video"

    /** A video record is recorded as frames that must be encoded into its video. */
    fun needsEncoding(type: String) = type == VIDEO

    fun requiresWireframe(kind: String) = kind == WIREFRAME

    fun requiresVideo(kind: String) = kind == VIDEO
}

/** A stored record's JSON. */
data class RecordModel(val kind: String) {
    companion object {
        fun parse(json: JSONObject) = RecordModel(json.getString("kind"))
    }
}

/** A record on its way to encoding or upload. [isReady] marks records of closed sessions. */
data class RecordRequest(val sessionId: String, val recordIndex: Int, val isReady: Boolean, val visitorId: String)

/** A record to upload, with the project it belongs to. */
data class RecordUploadEntry(val sessionId: String, val recordIndex: Int, val visitorId: String, val projectKey: String)

fun RecordRequest.toUploadEntry(projectKey: String) = RecordUploadEntry(sessionId, recordIndex, visitorId, projectKey)

/** A closed session to upload. */
data class SessionRequest(val sessionId: String, val projectKey: String, val visitorId: String)
