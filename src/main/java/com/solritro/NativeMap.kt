/*
 * Gson fills these read-only properties from the "NativeMap" object inside MyResponse, matching
 * each property by its @SerializedName key rather than its Kotlin name. Most values are single
 * strings, and two carry structured JSON. Implementing Serializable lets the parsed set be written
 * with Java serialization.
 */
package com.solritro

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class NativeMap(
    @SerializedName("reacaptchaError")  val recaptchaError: String,
    @SerializedName("heading")  val heading: String,
    @SerializedName("confirmationCodeTitle")  val confirmationCodeTitle: List<String>,
    @SerializedName("button")  val button: Map<String,String>,
    @SerializedName("updateOsVersion")  val updateOsVersion: String,
    @SerializedName("tryAfterSeconds")  val tryAfterSeconds: String,
    @SerializedName("verificationCode")  val verificationCode: String,
    @SerializedName("message")  val message: String,
    @SerializedName("no_Account")  val no_Account: String,
    @SerializedName("alreadyHaveAccount")  val alreadyHaveAccount: String,
    @SerializedName("myPhoneNumber")  val myPhoneNumber: String,
    @SerializedName("consetRequired")  val consentRequired: String,
    @SerializedName("confirmationCodeMessage")  val confirmationCodeMessage: String,

    @SerializedName("logIn")  val logIn: String,
    @SerializedName("resendOtp")  val resendOtp: String,
    @SerializedName("IAmOlder")  val IAmOlder: String,
    @SerializedName("confirmationCodeError")  val confirmationCodeError: String,
    @SerializedName("signUp")  val signUp: String,
    @SerializedName("needToBeOlder")  val needToBeOlder: String,
    @SerializedName("haveConset")  val haveConsent: String,
    @SerializedName("privacyPolicy")  val privacyPolicy: String,
    @SerializedName("lookHaveAnAccount")  val lookHaveAnAccount: String,
    @SerializedName("lookLikeNoAccount")  val lookLikeNoAccount: String,
    @SerializedName("skip")  val skip: String

) : Serializable
