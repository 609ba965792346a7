/*
 * Extracts scheme, host and port from a URI into a value-equal Origin.
 */
package se.braveto.identityserver.haapi.android.driver.internal

import java.net.URI

internal fun URI.origin(): Origin = Origin(scheme, host, port)

internal data class Origin(val scheme: String?, val host: String?, val port: Int)
