/*
 * Lets a holder of token state accept new token responses or log out.
 */
package com.solritro.haapidemo

import se.braveto.identityserver.haapi.android.sdk.models.oauth.SuccessfulTokenResponse

interface TokenStateChangeable {
   fun setNewTokenResponse(tokenResponse: SuccessfulTokenResponse)
   fun logout()
}
