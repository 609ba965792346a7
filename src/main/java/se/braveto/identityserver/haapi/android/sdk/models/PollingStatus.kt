/*
 * Maps the three wire strings for polling status to enum constants.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import se.braveto.identityserver.haapi.android.sdk.internal.ModelException

enum class PollingStatus(val value: String) {
    PENDING("pending"),
    DONE("done"),
    FAILED("failed");

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Pending" or any unknown value throws
         * ModelException naming the input.
         */
        fun from(status: String): PollingStatus {
            return values().firstOrNull {
                it.value == status
            } ?: throw ModelException("No polling status for: $status")
        }
    }
}
