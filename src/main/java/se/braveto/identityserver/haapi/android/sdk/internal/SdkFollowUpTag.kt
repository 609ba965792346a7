package se.braveto.identityserver.haapi.android.sdk.internal

import se.braveto.identityserver.haapi.android.driver.HaapiLogger

/**
 * Log tags of the SDK; tagName is the constant's name.
 */
internal enum class SdkFollowUpTag : HaapiLogger.FollowUpTag {

    HAAPI_SDK_FLOW, HAAPI_SDK_HTTP, HAAPI_SDK_OAUTH, HAAPI_SDK_DCR;

    override fun tagName(): String = name
}
