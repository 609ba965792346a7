package se.braveto.identityserver.haapi.android.sdk.models.oauth

import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable

/**
 * The answer of the token endpoint: [SuccessfulTokenResponse] or [ErrorTokenResponse].
 */
sealed interface TokenResponse : JsonObjectable
