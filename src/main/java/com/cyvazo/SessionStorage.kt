package com.cyvazo

import java.io.File

/**
 * Removes recorded data under [root]: a folder a session, holding the files of each record, named
 * by the record's index ("3.json", "3.mp4", ...).
 */
class SessionStorage(private val root: File) {
    fun deleteSession(sessionId: String) {
        File(root, sessionId).deleteRecursively()
    }

    fun deleteRecord(sessionId: String, recordIndex: Int) {
        File(root, sessionId).listFiles { file -> file.name.substringBefore('.') == "$recordIndex" }
            ?.forEach { it.delete() }
    }
}
