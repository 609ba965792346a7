/*
 * Models an action's kind as a closed set of parcelable singletons, each with a fixed
 * discriminator string.
 */
package se.braveto.identityserver.haapi.android.sdk.models.actions

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

import se.braveto.identityserver.haapi.android.sdk.models.EnumLike

sealed class ActionKind private constructor(override val discriminator: String) : EnumLike,
    Parcelable {

    @Parcelize
    object Cancel : ActionKind("cancel")

    @Parcelize
    object Continue : ActionKind("continue")

    @Parcelize
    object Redirect : ActionKind("redirect")

    @Parcelize
    object AuthenticatorSelector : ActionKind("authenticator-selector")

    @Parcelize
    object Poll : ActionKind("poll")

    @Parcelize
    object Form : ActionKind("form")

    /**
     * Other passes its raw value straight through as the discriminator, so Other("cancel") is not
     * equal to Cancel even though both have the same discriminator.
     */
    @Parcelize
    data class Other(private val value: String) : ActionKind(value)
}
