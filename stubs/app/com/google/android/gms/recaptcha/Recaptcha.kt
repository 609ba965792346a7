/*
 * STAND-IN for Google's reCAPTCHA client (play-services-recaptcha isn't served here, and the
 * service behind it can't be reached): the members the app calls, answering through the real
 * Tasks of play-services-tasks. A handle is made for any site key but a blank one, which init
 * refuses with an ApiException, as the service does; each execution gets a new token.
 */
package com.google.android.gms.recaptcha

import android.content.Context
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom
import java.util.Base64

class RecaptchaActionType(val name: String)

class RecaptchaAction(val actionType: RecaptchaActionType)

class RecaptchaHandle(val siteKey: String)

class RecaptchaResultData(val tokenResult: String)

class RecaptchaClient internal constructor() {
    private val random = SecureRandom()

    fun init(siteKey: String): Task<RecaptchaHandle> {
        if (siteKey.isBlank()) {
            return Tasks.forException(ApiException(Status(CommonStatusCodes.DEVELOPER_ERROR, "The site key is blank")))
        }
        return Tasks.forResult(RecaptchaHandle(siteKey))
    }

    fun execute(handle: RecaptchaHandle, action: RecaptchaAction): Task<RecaptchaResultData> {
        val token = ByteArray(32).also(random::nextBytes).let(Base64.getUrlEncoder().withoutPadding()::encodeToString)
        return Tasks.forResult(RecaptchaResultData("${action.actionType.name}.$token"))
    }
}

object Recaptcha {
    @JvmStatic
    fun getClient(context: Context) = RecaptchaClient()
}
