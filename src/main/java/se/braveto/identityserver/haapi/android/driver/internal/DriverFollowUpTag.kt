/*
 * Tags driver log entries by flow or HTTP, naming each tag after its enum constant.
 */
package se.braveto.identityserver.haapi.android.driver.internal

import se.braveto.identityserver.haapi.android.driver.HaapiLogger

internal enum class DriverFollowUpTag : HaapiLogger.FollowUpTag {

    HAAPI_DRIVER_FLOW, HAAPI_DRIVER_HTTP;

    override fun tagName(): String = name
}
