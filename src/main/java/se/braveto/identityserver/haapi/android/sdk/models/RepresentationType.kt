/*
 * Maps the wire strings that name each kind of representation to enum constants, and rejects any
 * string that has no matching constant.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import se.braveto.identityserver.haapi.android.sdk.internal.ModelException

enum class RepresentationType constructor(val type: String) {
    AUTHENTICATION_STEP("authentication-step"),
    REDIRECTION_STEP("redirection-step"),
    REGISTRATION_STEP("registration-step"),
    POLLING_STEP("polling-step"),
    CONTINUE_SAME_STEP("continue-same-step"),
    OAUTH_AUTHORIZATION_RESPONSE("oauth-authorization-response"),
    CONSENTOR_STEP("consentor-step"),
    USER_CONSENT_STEP("user-consent-step");

    companion object {
        fun from(type: String): RepresentationType {
            // Matching is exact and case-sensitive on the wire string, not on the constant name;
            // for example "polling-step" yields POLLING_STEP, while "POLLING_STEP" throws
            // ModelException.
            return values().firstOrNull { it.type == type } ?: throw ModelException("No representation type for: $type")
        }
    }
}
