/*
 * Runs a server-driven authentication flow over HTTP and turns each reply into a HaapiResponse.
 * start builds the authorization request, and submitForm and followLink send the requests that
 * later steps ask for. Each reply goes through toHaapiResponse, which picks a parser by content
 * type, and then through processResponse, which can send a redirect step back into submitForm. All
 * requests share one HaapiHttpClient and its token manager; start and close both reset that
 * client, and close also closes the token manager.
 */
package se.braveto.identityserver.haapi.android.sdk

import android.net.Uri
import se.braveto.identityserver.haapi.android.driver.ClientAuthenticationMethodConfiguration
import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.driver.HaapiTokenManager
import se.braveto.identityserver.haapi.android.sdk.internal.HttpSuccess
import se.braveto.identityserver.haapi.android.sdk.internal.ProblemParser
import se.braveto.identityserver.haapi.android.sdk.internal.RepresentationParser
import se.braveto.identityserver.haapi.android.sdk.internal.HaapiHttpClient
import se.braveto.identityserver.haapi.android.sdk.internal.HttpClient
import se.braveto.identityserver.haapi.android.sdk.internal.SdkFollowUpTag
import se.braveto.identityserver.haapi.android.sdk.internal.adjustTimeout
import se.braveto.identityserver.haapi.android.sdk.models.HaapiResponse
import se.braveto.identityserver.haapi.android.sdk.models.Link
import se.braveto.identityserver.haapi.android.sdk.models.RedirectionStep
import se.braveto.identityserver.haapi.android.sdk.models.actions.FormActionModel
import se.braveto.identityserver.haapi.android.sdk.models.actions.FormField
import java.io.Closeable
import java.net.HttpURLConnection
import java.net.URI
import kotlin.coroutines.CoroutineContext
import org.json.JSONObject

class HaapiManager(
    val haapiConfiguration: HaapiConfigurable,
    clientAuthenticationMethodConfiguration: ClientAuthenticationMethodConfiguration,
    useAttestation: Boolean = true
) : Closeable {

    /**
     * The configured connection provider must return an HttpURLConnection, or the cast throws when
     * a connection is opened; adjustTimeout is applied to every connection before use.
     */
    private val haapiTokenManager =
        HaapiTokenManager.Builder(haapiConfiguration.tokenEndpointUri, haapiConfiguration.clientId)
            .setKeyStoreAlias(haapiConfiguration.keyStoreAlias)
            .setConnectionProvider {
                (haapiConfiguration.httpUrlConnectionProvider(it) as HttpURLConnection).apply { adjustTimeout() }
            }
            .setMinTokenTtl(haapiConfiguration.minTokenTtl)
            .setClientAuthenticationMethodConfiguration(clientAuthenticationMethodConfiguration)
            .setUseAttestation(useAttestation)
            .build()

    /**
     * Requests go through the token manager so that they carry its tokens, and they use the same
     * connection provider and timeout adjustment as the token manager.
     */
    private val haapiHttpClient = HaapiHttpClient(haapiTokenManager, HttpClient({
        (haapiConfiguration.httpUrlConnectionProvider(it) as HttpURLConnection).apply { adjustTimeout() }
    }, null, null))

    @Throws(
        HaapiManagerUnsupportedContentTypeException::class,
        HaapiManagerUnsupportedHttpMethodException::class,
        Exception::class
    )
    suspend fun start(onCoroutineContext: CoroutineContext): HaapiResponse {
        HaapiLogger.debug(HaapiManager::class.java, SdkFollowUpTag.HAAPI_SDK_FLOW, "start()")
        // Every flow begins from a reset client, the same step close takes, so a second start on
        // one manager does not continue the previous flow.
        haapiHttpClient.reset()

        // App parameters are appended before the OAuth ones, so they come first in the query;
        // appendQueryParameter adds and never replaces, so a provider that also sets client_id
        // makes that key appear twice.
        val uriBuilder = Uri.parse(haapiConfiguration.authorizationEndpointUri.toString()).buildUpon()
        
        // Add app-specific authorization parameters if provider is available
        haapiConfiguration.authorizationParametersProvider?.invoke()?.let { parameters ->
            parameters.appendTo(uriBuilder)
        }
        
        // Add required OAuth parameters
        uriBuilder
            .appendQueryParameter("client_id", haapiConfiguration.clientId)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("redirect_uri", haapiConfiguration.appRedirect)
        
        val uri = uriBuilder.build()
            
        return haapiHttpClient.get(
            URI(uri.toString()),
            configurationHeaders,
            onCoroutineContext,
            false,
        ).toHaapiResponse().let { processResponse(it, onCoroutineContext) }
    }

    @Throws(Exception::class)
    private suspend fun processResponse(
        haapiResponse: HaapiResponse,
        onCoroutineContext: CoroutineContext,
    ): HaapiResponse {
        // Because submitForm ends in processResponse, a chain of redirect steps is followed one
        // after another until a reply that is not a RedirectionStep comes back. The redirect form
        // is sent with no caller parameters, so only the form's own field values go out.
        return if (haapiConfiguration.isAutoRedirect && haapiResponse is RedirectionStep) {
            HaapiLogger.debug(HaapiManager::class.java, SdkFollowUpTag.HAAPI_SDK_FLOW, "Redirect last haapi response.")
            submitForm(
                haapiResponse.redirectAction.model,
                mapOf<String, Any>(),
                onCoroutineContext,
            )
        } else {
            haapiResponse
        }
    }

    @Throws(
        HaapiManagerUnsupportedContentTypeException::class,
        HaapiManagerUnsupportedHttpMethodException::class,
        IllegalArgumentException::class,
        Exception::class
    )
    suspend fun submitForm(
        form: FormActionModel,
        parameters: Map<String, Any>,
        onCoroutineContext: CoroutineContext,
    ): HaapiResponse {
        HaapiLogger.debug(
            HaapiManager::class.java,
            SdkFollowUpTag.HAAPI_SDK_FLOW,
            "submitForm with $form with parameters keys: ${parameters.keys}"
        )
        // A relative href is resolved against the configured base URI.
        val url = form.href.toHaapiStringURL(haapiConfiguration.baseUri)

        val headers = configurationHeaders.toMutableMap()
            .also {
                // The form's type overrides a provider header only when the key is spelled exactly
                // "Content-Type", because the map keys are case-sensitive.
                it["Content-Type"] = form.type
            }

        // The method name is matched case-insensitively, so "post" and "POST" take the same
        // branch.
        return when (form.method.uppercase()) {
            "GET" -> {
                // A query string can carry only strings, so a single non-string value ends the
                // request. For example, mapOf("otp" to 123) makes toMapStringValues return null,
                // and the exception is thrown before anything is sent.
                val getParameters = parameters.toMapStringValues() ?: throw HaapiManagerUnsupportedHttpMethodException(
                    "${form.method} method only accepts Map<String, String> as parameters"
                )
                val uriBuilder = Uri.parse(url).buildUpon()
                // Only the names of declared fields reach the query, because curateWithParameters
                // drops every other key.
                form.fields.curateWithParameters(getParameters).forEach { (key, value) ->
                    uriBuilder.appendQueryParameter(key, value)
                }
                haapiHttpClient.get(URI(uriBuilder.build().toString()), headers, onCoroutineContext, false)
                    .toHaapiResponse()
            }

            "POST" -> {
                // The body methods accept values of any type, and the curated map is handed to the
                // client as it is.
                val postParameters = form.fields.curateWithParameters(parameters)
                haapiHttpClient.post(URI(url), postParameters, headers, onCoroutineContext, false)
                    .toHaapiResponse()
            }

            "PUT" -> {
                val postParameters = form.fields.curateWithParameters(parameters)
                haapiHttpClient.put(URI(url), postParameters, headers, onCoroutineContext, false)
                    .toHaapiResponse()
            }

            "PATCH" -> {
                val patchParameters = form.fields.curateWithParameters(parameters)
                haapiHttpClient.patch(URI(url), patchParameters, headers, onCoroutineContext, false)
                    .toHaapiResponse()
            }

            "DELETE" -> {
                val deleteParameters = parameters.toMapStringValues() ?: throw HaapiManagerUnsupportedHttpMethodException(
                        "${form.method} method only accepts Map<String, String> as parameters"
                    )
                val uriBuilder = Uri.parse(url).buildUpon()
                form.fields.forEach {
                    // A caller parameter overrides the field's own value; only fields declared by
                    // the form are sent, so extra parameter keys are dropped. A field with neither is
                    // left out.
                    if (it.value == null) {
                        deleteParameters[it.name]?.let { value -> uriBuilder.appendQueryParameter(it.name, value) }
                    } else {
                        uriBuilder.appendQueryParameter(it.name, deleteParameters[it.name] ?: it.value)
                    }
                }
                haapiHttpClient.delete(URI(uriBuilder.build().toString()), headers, onCoroutineContext, false)
                    .toHaapiResponse()
            }

            else -> throw HaapiManagerUnsupportedHttpMethodException(form.method)
        }.let { processResponse(it, onCoroutineContext) }
    }

    @Throws(
        HaapiManagerUnsupportedContentTypeException::class,
        HaapiManagerUnsupportedHttpMethodException::class,
        Exception::class
    )
    suspend fun followLink(
        link: Link,
        onCoroutineContext: CoroutineContext,
    ): HaapiResponse {
        HaapiLogger.debug(HaapiManager::class.java, SdkFollowUpTag.HAAPI_SDK_FLOW, "followLink with $link.")
        val url = link.href.toHaapiStringURL(haapiConfiguration.baseUri)
        return haapiHttpClient.get(
            URI(url),
            configurationHeaders,
            onCoroutineContext,
            false,
        ).toHaapiResponse().let { processResponse(it, onCoroutineContext) }
    }

    override fun close() {
        HaapiLogger.debug(HaapiManager::class.java, SdkFollowUpTag.HAAPI_SDK_FLOW, "close")
        haapiHttpClient.reset()
        haapiTokenManager.close()
    }

    /**
     * The provider is called again on every access, so headers can change between requests; with
     * no provider, no extra headers are sent.
     */
    private val configurationHeaders: Map<String, String>
        get() = haapiConfiguration.httpHeadersProvider?.invoke() ?: emptyMap()

    companion object {}
}

/**
 * A string that starts with "https" is used as it is. Any other string is joined to the base URI
 * text as it stands, with no slash added or removed.
 */
internal fun String.toHaapiStringURL(baseURL: URI): String =
    if(this.startsWith("https")) this else baseURL.toString() + this

/**
 * getOrThrow rethrows a failed request. The body is parsed as JSON before the content type is
 * checked, so a body that is not JSON throws a JSONException first. The content type must match
 * exactly, so a value with parameters appended falls to the unsupported case.
 */
internal fun Result<HttpSuccess>.toHaapiResponse(): HaapiResponse {
    val httpSuccess = this.getOrThrow()
    val jsonResponse = JSONObject(httpSuccess.response)
    return when (httpSuccess.contentType) {
        "application/vnd.auth+json" -> RepresentationParser.parse(jsonResponse)
        "application/problem+json" -> ProblemParser.parse(jsonResponse)
        else -> throw HaapiManagerUnsupportedContentTypeException(httpSuccess.contentType)
    }
}

/**
 * Returns null when any value is not a String, and a null value counts as not a String. Otherwise
 * it returns the same map, cast and not copied, so an empty map comes back unchanged.
 */
fun Map<String, Any?>.toMapStringValues(): Map<String, String>? {
    return if (this.values.firstOrNull { it !is String } != null)
        null
    else
        @Suppress("UNCHECKED_CAST")
        this as Map<String, String>
}

/**
 * Builds the values to send, in field order, with one entry per declared field. A non-null caller
 * value wins. Otherwise a checkbox adds its own value only when checked, and any other field adds
 * its own value when it has one. Caller keys that name no field are dropped. Because T is erased,
 * `as? T` does not check the type, so a field's value is skipped only when it is null. Example:
 * fields username with no value and a checked checkbox remember with value "on", with parameters
 * {username: "a", extra: "x"}, give {username: "a", remember: "on"}.
 */
fun <T> List<FormField>.curateWithParameters(
    parameters: Map<String, T>
): Map<String, T> {
    val curatedParameters: MutableMap<String, T> = mutableMapOf()
    val nonCuratedParameters: MutableMap<String, T> = parameters.toMutableMap()
    this.forEach {
        // A null caller value counts as absent, so the field's own value is used in its place.
        if (nonCuratedParameters[it.name] != null) {
            curatedParameters[it.name] = nonCuratedParameters[it.name]!!
            nonCuratedParameters.remove(it.name)
        } else {
            if (it is FormField.Checkbox) {
                if (it.checked) {
                    val value = it.value as? T
                    value?.let { v ->
                        curatedParameters[it.name] = v
                        nonCuratedParameters.remove(it.name)
                    }
                }
            } else {
                val value = it.value as? T
                value?.let { v ->
                    curatedParameters[it.name] = v
                    nonCuratedParameters.remove(it.name)
                }

            }
        }
    }
    return curatedParameters
}
