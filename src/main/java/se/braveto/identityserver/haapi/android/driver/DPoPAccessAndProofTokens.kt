package se.braveto.identityserver.haapi.android.driver

/**
 * A DPoP access token with the proof for one request, and the nonce the proof carries.
 */
data class DPoPAccessAndProofTokens(
    val accessTokenString: String,
    val proofTokenString: String,
    val dpopNonce: String?
)
