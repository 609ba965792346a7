package se.braveto.identityserver.haapi.android.sdk

import android.content.Context
import java.net.URI

/**
 * Provides a data structure used to configure how the HAAPI client registers itself with the server.
 */
data class DcrConfiguration (
    /**
     * A template client id used to generate a DCR request.
     */
    val templateClientId: String,

    /**
     * The URI of the dynamic client registration endpoint to be used for DCR requests.
     */
    val clientRegistrationEndpointUri: URI,

    /**
     * The application context.
     */
    val context: Context
)
