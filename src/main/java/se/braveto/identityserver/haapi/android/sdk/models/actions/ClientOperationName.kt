/*
 * Names client-side operations as parcelable singletons, each with a fixed discriminator string,
 * plus Unknown for any other name.
 */
package se.braveto.identityserver.haapi.android.sdk.models.actions

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

import se.braveto.identityserver.haapi.android.sdk.models.EnumLike

sealed class ClientOperationName private constructor(override val discriminator: String) : EnumLike, Parcelable {

    @Parcelize
    object ExternalBrowser : ClientOperationName("external-browser-flow")

    @Parcelize
    object BankId : ClientOperationName("bankid")

    @Parcelize
    object EncapAutoActivation : ClientOperationName("encap-auto-activation")

    @Parcelize
    object WebAuthnRegistration : ClientOperationName("webauthn-registration")

    @Parcelize
    object WebAuthnAuthentication : ClientOperationName("webauthn-authentication")

    /**
     * Unknown keeps the unrecognised name as its discriminator, so the value is kept rather than
     * rejected. Unknown("bankid") is still not equal to BankId.
     */
    @Parcelize
    data class Unknown(private val value: String) : ClientOperationName(value)
}
