/*
 * STAND-IN for the identity server that the HAAPI SDK talks to (not the real product): a small
 * HTTP server (OkHttp's MockWebServer, answering through its own logic) on 127.0.0.1 for the tests
 * and the start.
 * - Token side: the token endpoint (client_credentials with a DPoP-bound token, authorization_code,
 *   refresh_token, and a bearer token of scope "dcr" for client registration), the client
 *   attestation endpoint under <token endpoint>/cat and the registration endpoint.
 * - Authorization side: the authorization endpoint and the HAAPI steps behind it, protected by the
 *   DPoP tokens: a redirection to an authenticator selector with four options, each answered by an
 *   external-browser client operation whose browser URL redirects to the app with a token that the
 *   continue form must send back; then the authorization code.
 * Every token, code, session, challenge and nonce is made per request and remembered here.
 */
package stubs

import java.net.InetAddress
import java.net.URI
import java.net.URLDecoder
import java.security.Key
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.jose4j.jwk.PublicJsonWebKey
import org.jose4j.jws.JsonWebSignature
import org.jose4j.jwt.JwtClaims
import org.json.JSONArray
import org.json.JSONObject

class IdentityServer(
    /** Client secrets by client id, for Basic authentication. */
    val secrets: MutableMap<String, String> = ConcurrentHashMap(),
    /** Keys that verify each client's signed JWT assertion. */
    val assertionKeys: MutableMap<String, Key> = ConcurrentHashMap(),
    /** Serves HTTPS and asks for client certificates (mTLS clients). */
    https: Boolean = false,
) : AutoCloseable {
    /** When set, every DPoP proof must carry a nonce that this server handed out. */
    @Volatile var requireDPoPNonce = false
    /** Lifetime of the access tokens issued here, in seconds. */
    @Volatile var tokenLifetime = 300L

    class IssuedToken(val clientId: String, val jkt: String, val expiresAt: Long)

    /** What a code, a refresh token or a registration token was issued for. */
    private class Grant(val clientId: String, val scope: String, val redirectUri: String? = null)

    private class Session(val clientId: String, val redirectUri: String, val scope: String, val state: String?) {
        @Volatile var browserToken: String? = null
    }

    private class Cat(val clientId: String, val jkt: String)

    private val server = MockWebServer()
    /** The authority that signs the server's and the mTLS clients' certificates. */
    val root: HeldCertificate = HeldCertificate.Builder().certificateAuthority(0).rsa2048().build()
    private val clientCertificates = ConcurrentHashMap<X509Certificate, String>()
    private val random = SecureRandom()
    private val challenges = ConcurrentHashMap<String, String>()
    private val cats = ConcurrentHashMap<String, Cat>()
    private val nonces = ConcurrentHashMap.newKeySet<String>()
    private val proofIds = ConcurrentHashMap.newKeySet<String>()
    val accessTokens = ConcurrentHashMap<String, IssuedToken>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val browserFlows = ConcurrentHashMap<String, String>()
    private val codes = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, Grant>()
    private val registrationTokens = ConcurrentHashMap<String, Grant>()
    /** The number of requests that reached the token endpoint. */
    @Volatile var tokenRequests = 0

    /** The server's address, without a trailing slash. */
    val base: URI get() = URI(server.url("/").toString().removeSuffix("/"))
    val tokenEndpoint: URI get() = base.resolve(TOKEN_PATH)
    val authorizationEndpoint: URI get() = base.resolve(AUTHORIZE_PATH)
    val registrationEndpoint: URI get() = base.resolve(REGISTRATION_PATH)

    init {
        DeviceNetwork.install()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = try {
                route(request)
            } catch (e: Problem) {
                if (e.error.startsWith("https:")) {
                    json(e.status, JSONObject().put("type", e.error).put("title", e.message), e.headers, PROBLEM)
                } else {
                    json(e.status, JSONObject().put("error", e.error).put("error_description", e.message), e.headers)
                }
            } catch (e: Exception) {
                json(500, JSONObject().put("error", "server_error").put("error_description", e.toString()))
            }
        }
        if (https) {
            val certificate = HeldCertificate.Builder().rsa2048().signedBy(root)
                .addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1").build()
            val handshake = HandshakeCertificates.Builder().heldCertificate(certificate).addTrustedCertificate(root.certificate)
            server.useHttps(handshake.build().sslSocketFactory(), false)
            server.requestClientAuth()
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** Stops the server; a connection that a client keeps open (a flow left running) doesn't stop it from going. */
    override fun close() {
        runCatching { server.shutdown() }
    }

    /** Issues a client certificate for [clientId], signed by [root], that authenticates it over mTLS. */
    fun issueClientCertificate(clientId: String): HeldCertificate =
        HeldCertificate.Builder().rsa2048().commonName(clientId).signedBy(root).build()
            .also { clientCertificates[it.certificate] = clientId }

    class Problem(val status: Int, val error: String, message: String, val headers: Map<String, String> = emptyMap()) :
        Exception(message)

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        return when {
            path == "$TOKEN_PATH/cat" && request.method == "GET" -> challenge(request)
            path == "$TOKEN_PATH/cat" && request.method == "POST" -> cat(request)
            path == TOKEN_PATH && request.method == "POST" -> token(request, form(request))
            path == REGISTRATION_PATH && request.method == "POST" -> register(request)
            path == AUTHORIZE_PATH && request.method == "GET" -> authorize(request)
            path.startsWith("$BROWSER_PATH/") -> browser(request, path.substringAfterLast("/"))
            path == "$AUTHN_PATH/callback" -> callback(request)
            path == AUTHN_PATH && request.method == "GET" -> selector(request)
            path.startsWith("$AUTHN_PATH/") && request.method == "GET" -> chooseAuthenticator(request, path.substringAfterLast("/"))
            else -> throw Problem(404, "not_found", "No endpoint at ${request.method} $path")
        }
    }

    private fun challenge(request: RecordedRequest): MockResponse {
        val clientId = request.requestUrl!!.queryParameter("client_id")
            ?: throw Problem(400, "invalid_request", "client_id is missing")
        val challenge = newValue()
        challenges[challenge] = clientId
        return json(200, JSONObject().put("challenge", challenge))
    }

    private fun cat(request: RecordedRequest): MockResponse {
        val form = form(request)
        val clientId = form["challenge"]?.let { challenges.remove(it) }
            ?: throw Problem(400, "invalid_request", "Unknown challenge")
        val chain = CertificateFactory.getInstance("X.509")
            .generateCertificates((form["challenge_response"] ?: "").byteInputStream())
            .map { it as X509Certificate }
        val leaf = chain.firstOrNull() ?: throw Problem(400, "invalid_request", "No certificate chain")
        val expected = MessageDigest.getInstance("SHA-256").digest(form.getValue("challenge").toByteArray())
        if (!attestationChallenge(leaf).contentEquals(expected)) {
            throw Problem(400, "unsupported_device", "The key's attestation does not carry the challenge")
        }
        val cat = newValue()
        cats[cat] = Cat(clientId, PublicJsonWebKey.Factory.newPublicJwk(leaf.publicKey).calculateBase64urlEncodedThumbprint("SHA-256"))
        return json(200, JSONObject().put("cat", cat), mapOf("DPoP-Nonce" to newNonce()))
    }

    private fun token(request: RecordedRequest, form: Map<String, String>): MockResponse {
        tokenRequests++
        return when (form["grant_type"]) {
            "client_credentials" -> if (form["scope"] == "dcr") {
                val registrationToken = newValue()
                registrationTokens[registrationToken] = Grant(authenticate(request, form, null), "dcr")
                json(200, JSONObject().put("access_token", registrationToken).put("token_type", "bearer").put("scope", "dcr"))
            } else {
                val jkt = verifyProof(request, null)
                val clientId = authenticate(request, form, jkt)
                val accessToken = newValue()
                accessTokens[accessToken] = IssuedToken(clientId, jkt, System.currentTimeMillis() + tokenLifetime * 1000)
                json(
                    200, JSONObject()
                        .put("access_token", accessToken)
                        .put("token_type", "DPoP")
                        .put("expires_in", tokenLifetime)
                        .put("scope", form["scope"] ?: "")
                )
            }
            "authorization_code" -> {
                val clientId = authenticate(request, form, null)
                val grant = form["code"]?.let { codes.remove(it) }
                if (grant == null || grant.clientId != clientId || grant.redirectUri != form["redirect_uri"]) {
                    throw Problem(400, "invalid_grant", "The authorization code is not valid")
                }
                issueTokens(grant)
            }
            "refresh_token" -> {
                val clientId = authenticate(request, form, null)
                val grant = form["refresh_token"]?.let { refreshTokens.remove(it) }
                if (grant == null || grant.clientId != clientId) {
                    throw Problem(400, "invalid_grant", "The refresh token is not valid")
                }
                issueTokens(grant)
            }
            else -> throw Problem(400, "unsupported_grant_type", "Grant type ${form["grant_type"]} is not supported")
        }
    }

    private fun issueTokens(grant: Grant): MockResponse {
        val refreshToken = newValue()
        refreshTokens[refreshToken] = grant
        return json(
            200, JSONObject()
                .put("access_token", newValue())
                .put("token_type", "bearer")
                .put("expires_in", tokenLifetime)
                .put("scope", grant.scope)
                .put("refresh_token", refreshToken)
                .put("id_token", newValue())
        )
    }

    /** Registers a client from the template that the registration token was issued to. */
    private fun register(request: RecordedRequest): MockResponse {
        val grant = request.getHeader("Authorization")?.removePrefix("Bearer ")?.let { registrationTokens.remove(it) }
            ?: throw Problem(401, "invalid_token", "No valid registration token")
        val template = JSONObject(request.body.clone().readUtf8()).optString("software_id")
        if (template != grant.clientId) throw Problem(400, "invalid_software_id", "Unknown template $template")
        val clientId = "$template-${newValue()}"
        val secret = newValue()
        secrets[clientId] = secret
        return json(201, JSONObject().put("client_id", clientId).put("client_secret", secret).put("scope", "openid"))
    }

    /** The DPoP-bound access token of a HAAPI request, after checking it and the request's proof. */
    private fun haapiToken(request: RecordedRequest): IssuedToken {
        val token = request.getHeader("Authorization")?.removePrefix("DPoP ") ?: ""
        val issued = accessTokens[token]?.takeIf { it.expiresAt > System.currentTimeMillis() }
            ?: throw Problem(401, "invalid_token", "No valid access token")
        if (verifyProof(request, token) != issued.jkt) throw Problem(401, "invalid_token", "The proof's key is not the token's")
        return issued
    }

    private fun session(request: RecordedRequest): Pair<String, Session> {
        val issued = haapiToken(request)
        val id = request.getHeader("Session-Id") ?: ""
        val session = sessions[id]?.takeIf { it.clientId == issued.clientId }
            ?: throw Problem(400, "https://braveto.se/problems/unexpected", "No valid session")
        return id to session
    }

    private fun authorize(request: RecordedRequest): MockResponse {
        val issued = haapiToken(request)
        val url = request.requestUrl!!
        if (url.queryParameter("client_id") != issued.clientId || url.queryParameter("response_type") != "code") {
            throw Problem(400, "invalid_request", "client_id must be the token's client and response_type code")
        }
        val redirectUri = url.queryParameter("redirect_uri") ?: throw Problem(400, "invalid_request", "No redirect_uri")
        val id = newValue()
        sessions[id] = Session(issued.clientId, redirectUri, url.queryParameter("scope") ?: "", url.queryParameter("state"))
        return haapi(JSONObject().put("type", "redirection-step").put("actions", JSONArray().put(form("redirect", AUTHN_PATH, "GET"))),
            mapOf("Set-Session-Id" to id))
    }

    private fun selector(request: RecordedRequest): MockResponse {
        session(request)
        val options = JSONArray()
        AUTHENTICATORS.forEach { (title, type) ->
            options.put(form("select-authenticator", "$AUTHN_PATH/$title", "GET").put("title", title)
                .put("properties", JSONObject().put("authenticatorType", type)))
        }
        val selector = JSONObject().put("template", "selector").put("kind", "authenticator-selector")
            .put("title", "Select an authentication method").put("model", JSONObject().put("options", options))
        return haapi(
            JSONObject().put("type", "authentication-step").put("actions", JSONArray().put(selector))
                .put("links", JSONArray().put(JSONObject().put("href", AUTHN_PATH).put("rel", "self").put("title", "Refresh")))
        )
    }

    private fun chooseAuthenticator(request: RecordedRequest, title: String): MockResponse {
        val (id, _) = session(request)
        if (AUTHENTICATORS.none { it.first == title }) throw Problem(404, "https://braveto.se/problems/unexpected", "No authenticator $title")
        val flow = newValue()
        browserFlows[flow] = id
        val continueForm = form("continue", "$AUTHN_PATH/callback", "POST")
        continueForm.getJSONObject("model").getJSONArray("fields").put(JSONObject().put("type", "context").put("name", "token"))
        val operation = JSONObject().put("template", "client-operation").put("kind", "login").put(
            "model", JSONObject().put("name", "external-browser-flow")
                .put("arguments", JSONObject().put("href", "$base$BROWSER_PATH/$flow"))
                .put("continueActions", JSONArray().put(continueForm))
        )
        return haapi(JSONObject().put("type", "authentication-step").put("actions", JSONArray().put(operation)))
    }

    /** The browser's part: the user signs in there and is sent back to the app with a token. */
    private fun browser(request: RecordedRequest, flow: String): MockResponse {
        val session = browserFlows.remove(flow)?.let { sessions[it] } ?: throw Problem(404, "invalid_request", "Unknown flow")
        val redirectUri = request.requestUrl!!.queryParameter("redirect_uri")
        if (redirectUri != session.redirectUri) throw Problem(400, "invalid_request", "redirect_uri is not the session's")
        val token = newValue().also { session.browserToken = it }
        return MockResponse().setResponseCode(302).setHeader("Location", "$redirectUri?token=$token")
    }

    /** The continue form, in whatever method it was sent: the token from the browser gives the code. */
    private fun callback(request: RecordedRequest): MockResponse {
        val (id, session) = session(request)
        val parameters = decode(request.requestUrl!!.encodedQuery ?: "") + form(request)
        val token = parameters["token"]
        if (token == null || token != session.browserToken) {
            throw Problem(400, "https://braveto.se/problems/authentication-failed", "The sign-in could not be confirmed")
        }
        sessions.remove(id)
        val code = newValue()
        codes[code] = Grant(session.clientId, session.scope, session.redirectUri)
        val properties = JSONObject().put("code", code).put("state", session.state).put("scope", session.scope)
        return haapi(JSONObject().put("type", "oauth-authorization-response").put("properties", properties))
    }

    private fun haapi(body: JSONObject, headers: Map<String, String> = emptyMap()) = json(200, body, headers, HAAPI)

    /** A form action: its kind, where it goes and how. */
    private fun form(kind: String, href: String, method: String): JSONObject = JSONObject().put("template", "form")
        .put("kind", kind)
        .put("model", JSONObject().put("href", href).put("method", method)
            .put("type", "application/x-www-form-urlencoded").put("fields", JSONArray()))

    /** Checks the client's authentication and returns its id; without a DPoP key ([jkt] null) a public client may just name itself. */
    private fun authenticate(request: RecordedRequest, form: Map<String, String>, jkt: String?): String {
        val basic = request.getHeader("Authorization")?.removePrefix("Basic ")
        val certificate = request.handshake?.peerCertificates?.firstOrNull()
        val clientId = if (certificate != null) {
            clientCertificates[certificate] ?: throw Problem(401, "invalid_client", "Unknown client certificate")
        } else if (basic != null) {
            val (id, secret) = String(Base64.getDecoder().decode(basic)).split(":", limit = 2)
            if (secrets[id] != secret) throw Problem(401, "invalid_client", "Wrong client secret")
            id
        } else when (form["client_assertion_type"]) {
            JWT_BEARER -> verifyAssertion(form["client_assertion"] ?: "")
            ATTESTATION -> catClient(form["client_assertion"], jkt ?: "")
            else -> form["client_id"]?.takeIf { jkt == null }
                ?: throw Problem(401, "invalid_client", "The client is not authenticated")
        }
        form["client_attestation"]?.let { catClient(it, jkt ?: "") }
        if (form["client_id"] != null && form["client_id"] != clientId) {
            throw Problem(401, "invalid_client", "client_id does not match the authentication")
        }
        return clientId
    }

    private fun catClient(cat: String?, jkt: String): String {
        val issued = cat?.let { cats[it] } ?: throw Problem(401, "invalid_client", "Unknown client attestation token")
        if (issued.jkt != jkt) throw Problem(401, "invalid_client", "The DPoP key is not the attested key")
        return issued.clientId
    }

    private fun verifyAssertion(assertion: String): String {
        val jws = JsonWebSignature().apply { compactSerialization = assertion }
        val claims = JwtClaims.parse(jws.unverifiedPayload)
        val key = assertionKeys[claims.subject] ?: throw Problem(401, "invalid_client", "Unknown client ${claims.subject}")
        jws.key = key
        if (!jws.verifySignature() || claims.issuer != claims.subject || tokenEndpoint.toString() !in claims.audience ||
            claims.expirationTime.valueInMillis < System.currentTimeMillis()
        ) {
            throw Problem(401, "invalid_client", "The client assertion is not valid")
        }
        return claims.subject
    }

    /**
     * Verifies the request's DPoP proof (signature by the key in its header, method, URI, nonce
     * and, for resource requests, the access token hash) and returns the key's thumbprint.
     */
    fun verifyProof(request: RecordedRequest, accessToken: String?): String {
        val proof = request.getHeader("DPoP") ?: throw Problem(400, "invalid_dpop_proof", "No DPoP proof")
        val jws = JsonWebSignature().apply { compactSerialization = proof }
        val jwk = jws.headers.getPublicJwkHeaderValue("jwk", null)
        jws.key = jwk.key
        val claims = JwtClaims.parse(jws.unverifiedPayload)
        val uri = base.resolve(request.requestUrl!!.encodedPath).toString()
        // The proof's iat claim is never checked here, so a proof of any age passes as long as its
        // jti is new. RFC 9449 instead has the server refuse a proof whose iat falls outside a
        // short window around its own clock.
        if (!jws.verifySignature() || jws.getHeader("typ") != "dpop+jwt" ||
            claims.getStringClaimValue("htm") != request.method || claims.getStringClaimValue("htu") != uri ||
            !proofIds.add(claims.jwtId)
        ) {
            throw Problem(400, "invalid_dpop_proof", "The DPoP proof is not valid for this request")
        }
        if (accessToken != null && claims.getStringClaimValue("ath") != sha256(accessToken)) {
            throw Problem(401, "invalid_token", "The DPoP proof is not bound to the access token")
        }
        if (requireDPoPNonce && (claims.getStringClaimValue("nonce") ?: "") !in nonces) {
            val headers = mapOf("DPoP-Nonce" to newNonce())
            // A resource server asks for the nonce with a 401 and a WWW-Authenticate challenge.
            if (accessToken == null) throw Problem(400, "use_dpop_nonce", "A DPoP nonce is required", headers)
            throw Problem(401, "use_dpop_nonce", "A DPoP nonce is required", headers + ("WWW-Authenticate" to "DPoP error=\"use_dpop_nonce\""))
        }
        return jwk.calculateBase64urlEncodedThumbprint("SHA-256")
    }

    private fun newNonce() = newValue().also { nonces.add(it) }

    fun newValue(): String =
        ByteArray(24).also(random::nextBytes).let(Base64.getUrlEncoder().withoutPadding()::encodeToString)

    companion object {
        const val TOKEN_PATH = "/oauth/v2/oauth-token"
        const val AUTHORIZE_PATH = "/oauth/v2/oauth-authorize"
        const val REGISTRATION_PATH = "/oauth/v2/dcr"
        const val AUTHN_PATH = "/authn/authenticate"
        const val BROWSER_PATH = "/authn/browser"
        const val HAAPI = "application/vnd.auth+json"
        const val PROBLEM = "application/problem+json"
        /** The selector's options: title and authenticator type. */
        val AUTHENTICATORS = listOf(
            "apple__sign_in__anon" to "apple", "google__sign_in__anon" to "google",
            "google__sign_up__anon" to "google", "apple__sign_up__anon" to "apple"
        )
        const val JWT_BEARER = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer"
        const val ATTESTATION = "urn:se:braveto:attestation:client"
        /** The extension of an attested key's certificate that holds the attestation challenge. */
        const val ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17"

        fun sha256(value: String): String = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(value.toByteArray()))

        /** The challenge in the attestation extension, a DER octet string inside the extension value. */
        fun attestationChallenge(certificate: X509Certificate): ByteArray {
            val value = certificate.getExtensionValue(ATTESTATION_OID) ?: return ByteArray(0)
            // On Android, this extension holds a KeyDescription sequence, and the attestation
            // challenge is only one of its fields. Here the whole inner content is taken as the
            // challenge. The first four bytes are skipped as two tag-and-length headers, each with
            // a one-byte length. So only certificates built that way, with content shorter than
            // 128 bytes, give the challenge back.
            return value.copyOfRange(4, value.size)
        }

        fun decode(value: String): Map<String, String> = value.split("&").filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split("=", limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

        fun form(request: RecordedRequest) = decode(request.body.clone().readUtf8())

        fun json(
            status: Int, body: JSONObject, headers: Map<String, String> = emptyMap(),
            contentType: String = "application/json"
        ): MockResponse = MockResponse().setResponseCode(status).setBody(body.toString()).apply {
            headers.forEach { (k, v) -> addHeader(k, v) }
            setHeader("Content-Type", contentType)
        }
    }
}
