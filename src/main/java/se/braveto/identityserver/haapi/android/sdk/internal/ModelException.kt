package se.braveto.identityserver.haapi.android.sdk.internal

/**
 * A HAAPI response that doesn't fit the models.
 */
class ModelException(message: String, cause: Throwable? = null) : Exception(message, cause)
