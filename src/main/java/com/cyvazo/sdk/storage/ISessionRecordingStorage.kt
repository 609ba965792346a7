package com.cyvazo.sdk.storage

/**
 * The recorded sessions as the SDK's caller keeps them: their records and the files beside them.
 */
interface ISessionRecordingStorage {
    fun getSessionIds(): List<String>

    fun hasSessionData(sessionId: String): Boolean

    fun getRecordIndexes(sessionId: String): List<Int>

    /** The record's JSON, or null when it can't be read. */
    fun readRecord(sessionId: String, recordIndex: Int): String?

    fun isWireframeFileAvailable(sessionId: String, recordIndex: Int): Boolean

    fun isVideoFileAvailable(sessionId: String, recordIndex: Int): Boolean
}
