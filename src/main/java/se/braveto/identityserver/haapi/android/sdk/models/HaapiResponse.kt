package se.braveto.identityserver.haapi.android.sdk.models

import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable

/**
 * Interface representing an Haapi response from an haapi action
 */
interface HaapiResponse : JsonObjectable {

    /**
     * Data containing the status of the request
     */
    val metadata: Metadata?

    override fun toJsonObject(): JSONObject {
        // org.json drops a key whose value is null, so "metadata" is absent rather than null when
        // there is none.
        return JSONObject()
            .put("metadata", metadata?.toJsonObject())
    }
}
