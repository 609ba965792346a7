/*
 * Defines a closed set of problem kinds, each tied to a fixed discriminator string, and carried
 * across Android components as a Parcelable. Eight singleton objects cover the known
 * discriminators, while the Other data class holds any other string.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
sealed class ProblemType(override val discriminator: String) : EnumLike, Parcelable {
    @Parcelize object AuthenticationFailedProblem : ProblemType(discriminator = "https://braveto.se/problems/authentication-failed")

    @Parcelize object InvalidInputProblem : ProblemType(discriminator = "https://braveto.se/problems/invalid-input")

    @Parcelize object IncorrectCredentialsProblem : ProblemType(discriminator = "https://braveto.se/problems/incorrect-credentials")

    @Parcelize object ErrorAuthorizationResponseProblem : ProblemType(discriminator = "https://braveto.se/problems/error-authorization-response")

    @Parcelize object UnexpectedProblem : ProblemType(discriminator = "https://braveto.se/problems/unexpected")

    @Parcelize object TooManyAttemptsProblem : ProblemType(discriminator = "https://braveto.se/problems/too-many-attempts")

    @Parcelize object GenericUserProblem : ProblemType(discriminator = "https://braveto.se/problems/generic-user-error")

    @Parcelize object SessionAndAccessTokenMismatchProblem : ProblemType(discriminator = "https://braveto.se/problems/mismatch-between-session-and-access-token")

    /**
     * Value and discriminator are the same string, so Other("x").discriminator is "x"; as a data
     * class, two Other instances with equal strings compare equal.
     */
    @Parcelize
    data class Other(val value: String) : ProblemType(discriminator = value)
}
