package com.cyvazo

import java.util.concurrent.ConcurrentHashMap

/**
 * The visitor that each recorded session belongs to.
 */
class VisitorHandler {
    private val visitors = ConcurrentHashMap<String, String>()

    fun setVisitorId(sessionId: String, visitorId: String) {
        visitors[sessionId] = visitorId
    }

    fun retrieveVisitorId(sessionId: String): String? = visitors[sessionId]
}
