package se.braveto.identityserver.haapi.android.driver

/**
 * Base of the driver's failures when talking to the token endpoint.
 */
open class HaapiException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** The token endpoint answered something that can't be used as a token. */
class UnexpectedTokenAccessException(message: String) : HaapiException(message)

/** The server refuses this device's attestation. */
class UnsupportedDeviceException(message: String) : HaapiException(message)

/** The server wants the request repeated with [dpopNonce]. */
class UseDPoPNonceException(val dpopNonce: String) : HaapiException("DPoP nonce required")
