/*
 * Robolectric tests for HaapiTokenManager, which takes a token endpoint, a client id and a
 * MutableConfig block and returns DPoP-bound access tokens with a proof for a given HTTP method
 * and resource URI. Each test runs a manager against an IdentityServer whose settings it adjusts
 * and whose recorded access tokens and token request count it checks afterwards, with
 * AndroidKeyStoreStandIn installed in place of the platform key store. The tests cover token reuse
 * and replacement near expiry, key deletion on close, attestation, secret, signed-JWT and mTLS
 * client authentication with attestation off, server nonces and error mapping. proofClaims
 * verifies a proof's signature and key binding before its claims are read.
 */
package se.braveto.identityserver.haapi.android.driver

import java.net.URI
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.time.Duration
import org.jose4j.jws.AlgorithmIdentifiers
import org.jose4j.jws.JsonWebSignature
import org.jose4j.jwt.JwtClaims
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreStandIn
import stubs.IdentityServer

@RunWith(RobolectricTestRunner::class)
class HaapiTokenManagerTest {
    private val server = IdentityServer()
    /**
     * Resolving an absolute path keeps the endpoint's scheme, host and port and replaces its path;
     * the query x=1 stays in the URI but is expected to be absent from the proof's htu claim.
     */
    private val resource = server.tokenEndpoint.resolve("/resource?x=1")

    @Before
    fun setUp() = AndroidKeyStoreStandIn.install()

    @After
    fun tearDown() {
        server.close()
        AndroidKeyStoreStandIn.uninstall()
    }

    /**
     * Builds a manager for client "client" at the server's token endpoint and applies init to its
     * MutableConfig.
     */
    private fun manager(init: HaapiTokenManager.MutableConfig.() -> Unit = {}) =
        HaapiTokenManager(server.tokenEndpoint, "client", init)

    /** The proof's claims, after checking that it is signed by the key the token is bound to. */
    private fun proofClaims(tokens: DPoPAccessAndProofTokens): JwtClaims {
        val jws = JsonWebSignature().apply { compactSerialization = tokens.proofTokenString }
        // The proof carries its own public key in the jwk header; that key checks the signature,
        // and its SHA-256 thumbprint must equal the jkt the server recorded for the access token.
        val jwk = jws.headers.getPublicJwkHeaderValue("jwk", null)
        jws.key = jwk.key
        assertTrue(jws.verifySignature())
        assertEquals(server.accessTokens.getValue(tokens.accessTokenString).jkt, jwk.calculateBase64urlEncodedThumbprint("SHA-256"))
        return JwtClaims.parse(jws.payload)
    }

    @Test
    fun attestedTokenIsReusedAndCloseDeletesTheKey() {
        val manager = manager { keyStoreAlias = "attested" }
        val first = manager.getDPoPTokensFor("GET", resource)
        val second = manager.getDPoPTokensFor("POST", resource)

        assertEquals(first.accessTokenString, second.accessTokenString)
        // Two calls with different methods share one access token and cause a single token
        // request; only the proof is made anew per call.
        assertEquals(1, server.tokenRequests)
        assertEquals("client", server.accessTokens.getValue(first.accessTokenString).clientId)
        val claims = proofClaims(second)
        assertEquals("POST", claims.getStringClaimValue("htm"))
        // The htu claim is the resource URI without its query: /resource rather than
        // /resource?x=1.
        assertEquals(server.tokenEndpoint.resolve("/resource").toString(), claims.getStringClaimValue("htu"))
        // No token for a resource outside the token endpoint's origin
        assertThrows(IllegalArgumentException::class.java) { manager.getDPoPTokensFor("GET", URI("https://api.example/resource")) }
        // ath must equal the server's SHA-256 hash of the access token string, which ties the
        // proof to that token.
        assertEquals(IdentityServer.sha256(second.accessTokenString), claims.getStringClaimValue("ath"))
        // Two proofs for the same token must differ in jti.
        assertNotEquals(proofClaims(first).jwtId, claims.jwtId)
        // The token is bound to the attested key of the alias
        val attested = AndroidKeyStoreStandIn.entries.getValue("attested").keyPair.public
        assertEquals(
            org.jose4j.jwk.PublicJsonWebKey.Factory.newPublicJwk(attested).calculateBase64urlEncodedThumbprint("SHA-256"),
            server.accessTokens.getValue(first.accessTokenString).jkt
        )

        // A second manager on an alias that an open manager holds is refused at construction.
        assertThrows(IllegalArgumentException::class.java) { manager { keyStoreAlias = "attested" } }
        manager.close()
        assertFalse(AndroidKeyStoreStandIn.entries.containsKey("attested"))
        assertThrows(IllegalStateException::class.java) { manager.getDPoPTokensFor("GET", resource) }
        manager { keyStoreAlias = "attested" }.close()
    }

    @Test
    fun tokenWithinMinTtlOfExpiryIsReplaced() {
        // With the server's token lifetime at 20 and minTokenTtl at 30 seconds, the first token
        // already counts as too close to expiry, so the second call fetches another: two token
        // requests.
        server.tokenLifetime = 20
        manager { keyStoreAlias = "short"; minTokenTtl = Duration.ofSeconds(30) }.use {
            val first = it.getDPoPTokensFor("GET", resource)
            val second = it.getDPoPTokensFor("GET", resource)
            assertNotEquals(first.accessTokenString, second.accessTokenString)
            assertEquals(2, server.tokenRequests)
        }
    }

    @Test
    fun deviceWithoutAttestationIsUnsupported() {
        // The manager is still built without attestation; UnsupportedDeviceException comes only
        // from the first token request.
        AndroidKeyStoreStandIn.attests = false
        manager { keyStoreAlias = "plain" }.use {
            assertThrows(UnsupportedDeviceException::class.java) { it.getDPoPTokensFor("GET", resource) }
        }
    }

    @Test
    fun secretClientRetriesOnceWithTheServersNonce() {
        server.secrets["client"] = "s3cret"
        // The server demands a DPoP nonce, so the first token request is refused and the manager
        // retries with the server's nonce: two requests, and the proof's nonce claim matches the
        // nonce kept with the tokens.
        server.requireDPoPNonce = true
        manager {
            useAttestation = false
            clientAuthenticationMethodConfiguration = ClientAuthenticationMethodConfiguration.Secret("s3cret")
        }.use {
            val tokens = it.getDPoPTokensFor("GET", resource)
            assertEquals(2, server.tokenRequests)
            assertEquals(tokens.dpopNonce, proofClaims(tokens).getStringClaimValue("nonce"))
            assertTrue(tokens.dpopNonce != null)
        }
    }

    @Test
    fun signedJwtClientGetsAToken() {
        // The server trusts the generated public key for "client", and the manager signs its
        // client assertion with the private key using RS256.
        val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        server.assertionKeys["client"] = keyPair.public
        manager {
            useAttestation = false
            clientAuthenticationMethodConfiguration =
                ClientAuthenticationMethodConfiguration.SignedJwt(AlgorithmIdentifiers.RSA_USING_SHA256, keyPair.private)
        }.use {
            val tokens = it.getDPoPTokensFor("GET", resource)
            assertEquals("client", server.accessTokens.getValue(tokens.accessTokenString).clientId)
        }
    }

    @Test
    fun mtlsClientGetsAToken() {
        // A separate HTTPS server is used here; use closes it when the block ends, apart from the
        // class's own server closed in tearDown.
        IdentityServer(https = true).use { tlsServer ->
            val certificate = tlsServer.issueClientCertificate("client")
            val password = "changeit".toCharArray()
            // load(null) creates empty in-memory PKCS12 stores: one holding the client's key and
            // certificate under the password, the other trusting the server's root certificate.
            val clientKeyStore = KeyStore.getInstance("PKCS12").apply {
                load(null)
                setKeyEntry("client", certificate.keyPair.private, password, arrayOf(certificate.certificate))
            }
            val trustStore = KeyStore.getInstance("PKCS12").apply {
                load(null)
                setCertificateEntry("root", tlsServer.root.certificate)
            }
            HaapiTokenManager(tlsServer.tokenEndpoint, "client") {
                useAttestation = false
                clientAuthenticationMethodConfiguration =
                    ClientAuthenticationMethodConfiguration.Mtls(clientKeyStore, password, trustStore)
            }.use {
                val tokens = it.getDPoPTokensFor("GET", tlsServer.tokenEndpoint.resolve("/resource"))
                assertEquals("client", tlsServer.accessTokens.getValue(tokens.accessTokenString).clientId)
            }
        }
    }

    @Test
    fun serverErrorsBecomeDriverExceptions() {
        server.secrets["client"] = "right"
        manager {
            useAttestation = false
            clientAuthenticationMethodConfiguration = ClientAuthenticationMethodConfiguration.Secret("wrong")
        }.use {
            // An invalid_client error from the token endpoint surfaces as
            // UnexpectedTokenAccessException with the error code in its message.
            val e = assertThrows(UnexpectedTokenAccessException::class.java) { it.getDPoPTokensFor("GET", resource) }
            assertTrue(e.message!!.contains("invalid_client"))
        }
        // Turning attestation off without giving a client authentication method is refused when
        // the manager is built.
        assertThrows(IllegalArgumentException::class.java) { manager { useAttestation = false } }
    }
}
