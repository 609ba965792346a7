/*
 * Models the client operations a server response can ask the app to perform, as one sealed
 * hierarchy with one variant per operation plus a Generic catch-all. Each variant carries its own
 * payload together with the continue and error action lists, and all of them are Parcelable.
 * Serialisation goes through toJsonObject: the base builds name and both action lists, and each
 * variant chains its own keys onto that same object. The WebAuthn variants are built by companion
 * parse functions that read server JSON, decode base64url fields into byte arrays and wrap nested
 * options in their own parcelable types. Every variant defines value equality over all of its
 * fields.
 */
package se.braveto.identityserver.haapi.android.sdk.models.actions

import android.net.Uri
import android.os.Parcelable
import androidx.annotation.CallSuper
import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable
import se.braveto.identityserver.haapi.android.sdk.internal.decodeBase64Url
import se.braveto.identityserver.haapi.android.sdk.internal.encodeBase64Url
import se.braveto.identityserver.haapi.android.sdk.internal.list
import se.braveto.identityserver.haapi.android.sdk.internal.stringOpt
import se.braveto.identityserver.haapi.android.sdk.internal.toJsonArray

/**
 * Being sealed, the set of variants is fixed to the classes nested here, so a when over a
 * ClientOperationActionModel can be exhaustive without an else branch.
 */
sealed class ClientOperationActionModel : Parcelable, JsonObjectable {
    /**
     * Written into JSON as its discriminator. Most variants fix it in the class body, while
     * Generic takes it from its constructor.
     */
    abstract val name: ClientOperationName

    abstract val continueActions: List<Action>

    abstract val errorActions: List<Action>

    @CallSuper
    override fun toJsonObject(): JSONObject {
        // JSONObject.put returns the same object, so the chain and every subclass addition all
        // land in one instance.
        return JSONObject()
            .put("name", name.discriminator)
            .put("continueActions", continueActions.toJsonArray())
            .put("errorActions", errorActions.toJsonArray())
    }

    @Parcelize
    class EncapAutoActivation(
        private val activationCode: String,
        private val href: String,
        override val continueActions: List<Action>,
        override val errorActions: List<Action>,
    ) : ClientOperationActionModel() {
        /**
         * Declared in the body rather than the constructor, so it is not part of the parcelled
         * state and is set again by the initializer when an instance is restored.
         */
        override val name: ClientOperationName = ClientOperationName.EncapAutoActivation

        override fun toJsonObject(): JSONObject {
            // The subclass keys are added after the base keys, on the object returned by super.
            return super.toJsonObject().put("activationCode", activationCode).put("href", href)
        }

        /**
         * Text comes from toJsonString rather than from a field list, so it follows whatever
         * toJsonObject writes, activationCode included.
         */
        override fun toString() = toJsonString()

        /**
         * Compares all four constructor fields. The lists compare element by element, so equality
         * also depends on Action's own equals.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is EncapAutoActivation) return false

            if (activationCode != other.activationCode) return false
            if (href != other.href) return false
            if (continueActions != other.continueActions) return false
            if (errorActions != other.errorActions) return false

            return true
        }

        override fun hashCode(): Int {
            // Folds the fields in the same order as equals with the usual multiplier of 31,
            // letting Int overflow wrap. Equal objects therefore always hash alike.
            var result = activationCode.hashCode()
            result = 31 * result + href.hashCode()
            result = 31 * result + continueActions.hashCode()
            result = 31 * result + errorActions.hashCode()
            return result
        }
    }

    @Parcelize
    class BankId(
        private val autoStartToken: String,
        private val redirect: String,
        val href: String,
        override val continueActions: List<Action>,
        override val errorActions: List<Action>
    ) : ClientOperationActionModel() {
        override val name: ClientOperationName = ClientOperationName.BankId

        /**
         * A computed getter, so href is parsed again on each access. Uri.parse does not validate,
         * and a malformed href still yields a Uri object.
         */
        val uriToLaunch: Uri get() {
            return Uri.parse(href)
        }

        override fun toJsonObject(): JSONObject {
            return super.toJsonObject()
                .put("autoStartToken", autoStartToken)
                .put("redirect", redirect)
                .put("href", href)
        }

        override fun toString() = toJsonString()

        /**
         * Compares all five fields, including the private autoStartToken and redirect, which only
         * show up in the JSON.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is BankId) return false

            if (autoStartToken != other.autoStartToken) return false
            if (redirect != other.redirect) return false
            if (href != other.href) return false
            if (continueActions != other.continueActions) return false
            if (errorActions != other.errorActions) return false

            return true
        }

        /**
         * Follows the field order of equals, so the hash stays consistent with it.
         */
        override fun hashCode(): Int {
            var result = autoStartToken.hashCode()
            result = 31 * result + redirect.hashCode()
            result = 31 * result + href.hashCode()
            result = 31 * result + continueActions.hashCode()
            result = 31 * result + errorActions.hashCode()
            return result
        }
    }

    @Parcelize
    class ExternalBrowser(
        private val href: String,
        override val continueActions: List<Action>,
        override val errorActions: List<Action>
    ) : ClientOperationActionModel() {
        override val name: ClientOperationName = ClientOperationName.ExternalBrowser

        /**
         * Builds the launch Uri from href by appending redirect_uri as a query parameter. The
         * builder encodes the value, and any query already in href is kept. For href with query
         * a=1, the result ends in a=1&redirect_uri= followed by the encoded redirectTo.
         */
        fun uriToLaunch(redirectTo: String): Uri {
            val uriBuilder = Uri.parse(this.href).buildUpon()

            // appendQueryParameter adds a parameter and never replaces one, so an href that
            // already holds redirect_uri ends up with two of them.
            uriBuilder.appendQueryParameter("redirect_uri", redirectTo)

            return uriBuilder.build()
        }

        /**
         * Only href is added. The redirect target is not stored and is supplied when uriToLaunch
         * is called.
         */
        override fun toJsonObject(): JSONObject {
            return super.toJsonObject().put("href", href)
        }

        override fun toString(): String {
            return toJsonString()
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ExternalBrowser) return false

            if (href != other.href) return false
            if (continueActions != other.continueActions) return false
            if (errorActions != other.errorActions) return false

            return true
        }

        /**
         * The hash uses the same three fields as equals, in the same order.
         */
        override fun hashCode(): Int {
            var result = href.hashCode()
            result = 31 * result + continueActions.hashCode()
            result = 31 * result + errorActions.hashCode()
            return result
        }
    }

    /**
     * Each of the three option sets may be null, standing for a source JSON that was not supplied
     * to parse.
     */
    @Parcelize
    class WebAuthnRegistration(
        val requestPublicKey: PublicKey?,
        val platformPublicKey: PublicKey?,
        val crossPlatformPublicKey: PublicKey?,
        override val continueActions: List<Action>,
        override val errorActions: List<Action>
    ) : ClientOperationActionModel() {
        override val name: ClientOperationName = ClientOperationName.WebAuthnRegistration
        /**
         * Initialised from errorActions when the object is built, so it holds the same list as
         * errorActions. Like name, it is recomputed after parcel restore rather than stored.
         */
        val fallbackActions: List<Action> = errorActions

        /**
         * Public key credential creation options, with the user id and challenge
         * decoded from base64url.
         */
        @Parcelize
        class PublicKey private constructor(
            private val relyingPartyId: String,
            private val relyingPartyName: String,
            private val userName: String,
            private val userDisplayName: String,
            private val userId: ByteArray,
            private val challenge: ByteArray,
            private val credentialParameters: List<CredentialParameter>,
            private val excludedCredentials: List<Credential>,
            private val authenticatorSelection: AuthenticatorSelection,
            private val attestation: String,
            private val attachment: Attachment
        ) : Parcelable, JsonObjectable {

            /**
             * Memory store representing pubKeyCredParams parameters
             */
            @Parcelize
            class CredentialParameter(
                private val alg: Int,
                private val type: String
            ) : Parcelable, JsonObjectable {

                /**
                 * Key names here are alg and type, matching what parse reads, so output fed back
                 * to parse yields an equal object.
                 */
                override fun toJsonObject(): JSONObject {
                    return JSONObject()
                        .put("alg", alg)
                        .put("type", type)
                }

                override fun toString() = toJsonString()

                companion object {
                    // getInt and getString throw JSONException when a key is missing or cannot be
                    // coerced, so one bad entry makes the whole parse fail.
                    internal fun parse(jsonObject: JSONObject): CredentialParameter {
                        val alg = jsonObject.getInt("alg")
                        val type = jsonObject.getString("type")
                        return CredentialParameter(alg, type)
                    }
                }

                /**
                 * Compares the integer algorithm and the type string; the hash below uses the same
                 * pair.
                 */
                override fun equals(other: Any?): Boolean {
                    if (this === other) return true
                    if (other !is CredentialParameter) return false

                    if (alg != other.alg) return false
                    if (type != other.type) return false

                    return true
                }

                override fun hashCode(): Int {
                    // Starts from alg itself, since an Int is its own hash.
                    var result = alg
                    result = 31 * result + type.hashCode()
                    return result
                }
            }

            /**
             * Memory store representing authenticatorSelection parameters
             */
            @Parcelize
            class AuthenticatorSelection(
                private val authenticatorAttachment: String,
                private val userVerification: String
            ) : Parcelable, JsonObjectable {

                /**
                 * Writes the resolved attachment value, so the platform default chosen in parse
                 * also appears in the JSON.
                 */
                override fun toJsonObject(): JSONObject {
                    return JSONObject()
                        .put("authenticatorAttachment", authenticatorAttachment)
                        .put("userVerification", userVerification)
                }

                override fun toString() = toJsonString()

                companion object {
                    internal fun parse(jsonObject: JSONObject): AuthenticatorSelection {
                        // Falls back to a platform authenticator when none is given
                        val authenticatorAttachment =
                            jsonObject.stringOpt("authenticatorAttachment") ?: "platform"
                        // Unlike authenticatorAttachment, userVerification has no default, and
                        // getString throws when it is absent.
                        val userVerification = jsonObject.getString("userVerification")
                        return AuthenticatorSelection(authenticatorAttachment, userVerification)
                    }
                }

                /**
                 * Compares the attachment value after defaulting, so a missing attachment and an
                 * explicit platform compare equal.
                 */
                override fun equals(other: Any?): Boolean {
                    if (this === other) return true
                    if (other !is AuthenticatorSelection) return false

                    if (authenticatorAttachment != other.authenticatorAttachment) return false
                    if (userVerification != other.userVerification) return false

                    return true
                }

                override fun hashCode(): Int {
                    var result = authenticatorAttachment.hashCode()
                    result = 31 * result + userVerification.hashCode()
                    return result
                }
            }

            /**
             * The byte arrays go back out as base64url, the same encoding parse decodes. The key
             * names differ from the input layout, for example relyingPartyId instead of rp.id, so
             * this JSON is not valid input for parse.
             */
            override fun toJsonObject(): JSONObject {
                return JSONObject()
                    .put("relyingPartyId", relyingPartyId)
                    .put("relyingPartyName", relyingPartyName)
                    .put("userName", userName)
                    .put("userDisplayName", userDisplayName)
                    .put("userId", userId.encodeBase64Url())
                    .put("challenge", challenge.encodeBase64Url())
                    .put("credentialParameters", credentialParameters.toJsonArray())
                    .put("excludedCredentials", excludedCredentials.toJsonArray())
                    .put("authenticatorSelection", authenticatorSelection.toJsonObject())
                    .put("attestation", attestation)
                    .put("attachment", attachment.toJsonObject())
            }

            // The JSON holds every field, the byte arrays by content, so equal JSON means equal keys.
            override fun equals(other: Any?): Boolean = other is PublicKey && toJsonString() == other.toJsonString()

            /**
             * Hashes the same string that equals compares, which keeps the two consistent, at the
             * cost of building the full JSON on each call.
             */
            override fun hashCode(): Int = toJsonString().hashCode()

            companion object {
                // Maps the server's credential-creation options onto the flat fields. Any required
                // key that is missing makes the getters throw JSONException before anything is
                // built. The attachment is supplied by the caller rather than read from the JSON.
                internal fun parse(
                    jsonObject: JSONObject,
                    attachment: Attachment
                ): PublicKey {
                    // rp is looked up again for the name below; both lookups must find the same
                    // nested object with id and name.
                    val relyingPartyId = jsonObject
                        .getJSONObject("rp")
                        .getString("id")

                    val relyingPartyName = jsonObject
                        .getJSONObject("rp")
                        .getString("name")

                    val userName = jsonObject
                        .getJSONObject("user")
                        .getString("name")

                    val userDisplayName = jsonObject
                        .getJSONObject("user")
                        .getString("displayName")

                    // user.id arrives as base64url text and is stored as the decoded bytes, then
                    // re-encoded by toJsonObject.
                    val userId = jsonObject
                        .getJSONObject("user")
                        .getString("id")
                        .decodeBase64Url()

                    // The challenge is likewise kept as raw bytes and not as the transmitted
                    // string.
                    val challenge = jsonObject
                        .getString("challenge")
                        .decodeBase64Url()

                    // Each element of pubKeyCredParams goes through CredentialParameter.parse, so
                    // a malformed element fails the whole key.
                    val credentialParameters = jsonObject.list(
                        "pubKeyCredParams",
                        CredentialParameter.Companion::parse
                    )

                    // The JSON key is excludeCredentials, while the field and output key are
                    // excludedCredentials.
                    val excludedCredentials = jsonObject.list(
                        "excludeCredentials",
                        Credential.Companion::parse
                    )

                    // authenticatorSelection is required here; getJSONObject throws when it is
                    // missing or not an object.
                    val authenticatorSelection = jsonObject
                        .getJSONObject("authenticatorSelection")
                        .let { AuthenticatorSelection.parse(it) }

                    val attestation = jsonObject.getString("attestation")

                    // The private constructor is called only from this companion, so in code every
                    // instance comes from parse.
                    return PublicKey(
                        relyingPartyId,
                        relyingPartyName,
                        userName,
                        userDisplayName,
                        userId,
                        challenge,
                        credentialParameters,
                        excludedCredentials,
                        authenticatorSelection,
                        attestation,
                        attachment
                    )
                }
            }
        }

        /**
         * With the platform's org.json, putting a null value removes the key, so absent option
         * sets are left out of the JSON instead of written as null.
         */
        override fun toJsonObject(): JSONObject {
            return super.toJsonObject()
                .put("requestPublicKey", requestPublicKey?.toJsonObject())
                .put("platformPublicKey", platformPublicKey?.toJsonObject())
                .put("crossPlatformPublicKey", crossPlatformPublicKey?.toJsonObject())
        }

        override fun toString() = toJsonString()

        companion object {
            // Each input is parsed independently, and only when it is non-null. An exception from
            // any one of them aborts the whole call.
            fun parse(
                requestJson: JSONObject?,
                platformJson: JSONObject?,
                crossPlatformJson: JSONObject?,
                continueActions: List<Action>,
                errorActions: List<Action>
            ): WebAuthnRegistration {
                val requestPublicKey = requestJson?.let {
                    // The attachment label records which input the options came from, and it
                    // becomes part of the JSON, equality and hash.
                    PublicKey.parse(it, Attachment("response_json"))
                }
                val platformPublicKey = platformJson?.let {
                    PublicKey.parse(it, Attachment("platform_json"))
                }
                val crossPlatformPublicKey = crossPlatformJson?.let {
                    PublicKey.parse(it, Attachment("cross_platform_json"))
                }

                // Passes errorActions through once more, and fallbackActions is then derived from
                // it in the body.
                return WebAuthnRegistration(requestPublicKey, platformPublicKey, crossPlatformPublicKey, continueActions, errorActions)
            }
        }

        /**
         * The PublicKey comparisons use its JSON-based equals, and two null keys compare equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is WebAuthnRegistration) return false

            if (requestPublicKey != other.requestPublicKey) return false
            if (platformPublicKey != other.platformPublicKey) return false
            if (crossPlatformPublicKey != other.crossPlatformPublicKey) return false
            if (continueActions != other.continueActions) return false
            if (errorActions != other.errorActions) return false

            return true
        }

        override fun hashCode(): Int {
            // A null key counts as 0, so the hash stays defined when any of the option sets is
            // absent.
            var result = requestPublicKey?.hashCode() ?: 0
            result = 31 * result + (platformPublicKey?.hashCode() ?: 0)
            result = 31 * result + (crossPlatformPublicKey?.hashCode() ?: 0)
            result = 31 * result + continueActions.hashCode()
            result = 31 * result + errorActions.hashCode()
            return result
        }
    }

    /**
     * Unlike registration, a single non-null PublicKey is required.
     */
    @Parcelize
    class WebAuthnAuthentication(
        val publicKey: PublicKey,
        override val continueActions: List<Action>,
        override val errorActions: List<Action>
    ) : ClientOperationActionModel() {
        override val name: ClientOperationName = ClientOperationName.WebAuthnAuthentication
        /**
         * The same reference as errorActions, recomputed from it after restore.
         */
        val fallbackActions: List<Action> = errorActions

        /**
         * Combines the server assertion options with the credential lists taken from a separate
         * arguments object. Its constructor is public, unlike the registration key.
         */
        @Parcelize
        class PublicKey(
            private val challenge: ByteArray,
            private val relyingPartyId: String,
            private val allowCredentials: List<Credential>,
            private val userVerification: String,
            private val platformCredentials: List<Credential>,
            private val crossPlatformCredentials: List<Credential>
        ) : Parcelable, JsonObjectable {

            /**
             * The challenge is re-encoded as base64url. The three credential lists are written
             * through toJsonArray, so their form depends on Credential's own toJsonObject.
             */
            override fun toJsonObject(): JSONObject {
                return JSONObject()
                    .put("challenge", challenge.encodeBase64Url())
                    .put("relyingPartyId", relyingPartyId)
                    .put("allowCredentials", allowCredentials.toJsonArray())
                    .put("userVerification", userVerification)
                    .put("platformCredentials", platformCredentials.toJsonArray())
                    .put("crossPlatformCredentials", crossPlatformCredentials.toJsonArray())
            }

            /**
             * Written out by hand because ByteArray uses identity for ==; the challenge needs
             * contentEquals.
             */
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is PublicKey) return false

                // contentEquals compares length and every byte, so two separately decoded copies
                // of the same challenge match.
                if (!challenge.contentEquals(other.challenge)) return false
                if (relyingPartyId != other.relyingPartyId) return false
                if (allowCredentials != other.allowCredentials) return false
                if (userVerification != other.userVerification) return false
                if (platformCredentials != other.platformCredentials) return false
                if (crossPlatformCredentials != other.crossPlatformCredentials) return false

                return true
            }

            override fun hashCode(): Int {
                // contentHashCode matches contentEquals above; the array's default hashCode would
                // break equal-hash for equal keys.
                var result = challenge.contentHashCode()
                result = 31 * result + relyingPartyId.hashCode()
                result = 31 * result + allowCredentials.hashCode()
                result = 31 * result + userVerification.hashCode()
                result = 31 * result + platformCredentials.hashCode()
                result = 31 * result + crossPlatformCredentials.hashCode()
                return result
            }

            /**
             * Unlike the JSON, this prints the challenge as a decimal byte list such as [1, 2, 3],
             * through contentToString, rather than as base64url.
             */
            override fun toString(): String {
                return "PublicKey(" +
                        "challenge=${challenge.contentToString()}, " +
                        "relyingPartyId=$relyingPartyId, " +
                        "allowCredentials=$allowCredentials, " +
                        "userVerification=$userVerification, " +
                        "platformCredentials=$platformCredentials, " +
                        "crossPlatformCredentials=$crossPlatformCredentials)"
            }

            companion object {
                /**
                 * The arguments object supplies the platform and cross-platform credentials. The
                 * assertion request supplies the challenge, rpId, allowCredentials and
                 * userVerification, and getString throws when any of those is missing.
                 */
                fun parse(
                    assertionRequestJson: JSONObject,
                    argumentsJson: JSONObject
                ): PublicKey {
                    val platformCredentials = argumentsJson.list(
                        "platformCredentials",
                        Credential.Companion::parse
                    )

                    val crossPlatformCredentials = argumentsJson.list(
                        "crossPlatformCredentials",
                        Credential.Companion::parse
                    )

                    // The challenge is decoded once here and kept as bytes.
                    val challenge = assertionRequestJson.getString("challenge").decodeBase64Url()
                    // The server's rpId becomes relyingPartyId, as it is named in the output JSON.
                    val relyingPartyId = assertionRequestJson.getString("rpId")
                    val allowCredentials = assertionRequestJson.list(
                        "allowCredentials",
                        Credential.Companion::parse
                    )

                    val userVerification = assertionRequestJson.getString("userVerification")

                    // The field order matches the constructor, so the two lists from argumentsJson
                    // come last.
                    return PublicKey(
                        challenge,
                        relyingPartyId,
                        allowCredentials,
                        userVerification,
                        platformCredentials,
                        crossPlatformCredentials,
                    )
                }
            }
        }

        /**
         * The action lists come from super, and the key is nested whole under publicKey.
         */
        override fun toJsonObject(): JSONObject {
            return super.toJsonObject().put("publicKey", publicKey.toJsonObject())
        }

        override fun toString() = toJsonString()

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is WebAuthnAuthentication) return false

            if (publicKey != other.publicKey) return false
            if (continueActions != other.continueActions) return false
            if (errorActions != other.errorActions) return false

            return true
        }

        /**
         * Reuses the content-based hash of PublicKey, so equal challenges hash alike.
         */
        override fun hashCode(): Int {
            var result = publicKey.hashCode()
            result = 31 * result + continueActions.hashCode()
            result = 31 * result + errorActions.hashCode()
            return result
        }

        companion object {
            /**
             * A thin wrapper: it parses the key and attaches the action lists unchanged.
             */
            fun parse(
                credentialRequestOptionsJson: JSONObject,
                argumentsJson: JSONObject,
                continueActions: List<Action>,
                errorActions: List<Action>
            ): WebAuthnAuthentication {

                val publicKey = PublicKey.parse(
                    credentialRequestOptionsJson,
                    argumentsJson
                )

                return WebAuthnAuthentication(publicKey, continueActions, errorActions)
            }
        }

    }

    /**
     * Client operation without a dedicated model; its arguments are kept as a raw string.
     */
    @Parcelize
    class Generic(
        private val arguments: String,
        override val name: ClientOperationName,
        override val continueActions: List<Action>,
        override val errorActions: List<Action>
    ) : ClientOperationActionModel() {

        /**
         * arguments is written as a JSON string value, so any JSON it contains stays escaped text
         * rather than a nested object.
         */
        override fun toJsonObject(): JSONObject {
            return super.toJsonObject().put("arguments", arguments)
        }

        override fun toString() = toJsonString()

        /**
         * name is compared too, because Generic is the only variant where it varies per instance.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Generic) return false

            if (arguments != other.arguments) return false
            if (name != other.name) return false
            if (continueActions != other.continueActions) return false
            if (errorActions != other.errorActions) return false

            return true
        }

        /**
         * Hashes the four fields in the same order as equals, including name.
         */
        override fun hashCode(): Int {
            var result = arguments.hashCode()
            result = 31 * result + name.hashCode()
            result = 31 * result + continueActions.hashCode()
            result = 31 * result + errorActions.hashCode()
            return result
        }
    }
}
