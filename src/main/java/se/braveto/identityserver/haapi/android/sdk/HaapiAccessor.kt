package se.braveto.identityserver.haapi.android.sdk

/**
 * The components that perform HAAPI operations, made by [HaapiAccessorFactory].
 */
interface HaapiAccessor {
    val haapiManager: HaapiManager
    val oAuthTokenManager: OAuthTokenManager
}
