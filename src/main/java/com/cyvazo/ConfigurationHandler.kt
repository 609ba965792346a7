package com.cyvazo

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Told when the project key or a session's setup configuration becomes known.
 */
interface ConfigurationListener {
    fun onSetupChanged()

    fun onProjectKeyChanged(key: String)
}

/**
 * The recording setup that the server gave a session: whether it is recorded, and where its data
 * goes.
 */
data class SetupConfiguration(val recordingEnabled: Boolean, val uploadUrl: String)

/** A configuration is valid when there is one, it records, and it says where to upload. */
fun SetupConfiguration?.isValid(): Boolean = this != null && recordingEnabled && uploadUrl.isNotEmpty()

/**
 * The recording SDK's configuration: the project key, the user's settings, and the setup
 * configuration of each session.
 */
class ConfigurationHandler(private val settings: Settings = Settings(mobileDataAllowed = false)) {

    data class Settings(val mobileDataAllowed: Boolean)

    data class ProjectInfo(val projectKey: String?)

    /** A session's setup as stored: the visitor it was made for and its configuration. */
    data class SessionSetup(val visitorId: String?, val config: SetupConfiguration?)

    val listeners: MutableList<ConfigurationListener> = CopyOnWriteArrayList()

    @Volatile
    private var projectKey: String? = null
    private val setups = ConcurrentHashMap<String, SessionSetup>()

    fun getSettings() = settings

    fun getProjectInfo() = ProjectInfo(projectKey)

    fun setProjectKey(key: String) {
        projectKey = key
        listeners.forEach { it.onProjectKeyChanged(key) }
    }

    /** The setup of [sessionId] for [visitorId]; its config is null until one is set for both. */
    fun getSetupConfiguration(sessionId: String, visitorId: String?): SessionSetup =
        setups[sessionId]?.takeIf { it.visitorId == visitorId } ?: SessionSetup(visitorId, null)

    fun findSetupConfig(sessionId: String): SetupConfiguration? = setups[sessionId]?.config

    fun setSetupConfiguration(sessionId: String, visitorId: String, config: SetupConfiguration) {
        setups[sessionId] = SessionSetup(visitorId, config)
        listeners.forEach { it.onSetupChanged() }
    }
}
