/*
 * Registers a client through dynamic client registration and caches the result in private shared
 * preferences, keyed by the template client id. registerClient first returns any cached
 * ClientData. Otherwise it posts the template id as software_id with a bearer DCR token and
 * expects 201 Created, then parses client_id, client_secret and scope, stores them as JSON and
 * returns them. The cached entry can be read back without a network call, or removed so that the
 * next registerClient call registers again. ClientData converts to and from the same three-key
 * JSON shape used for storage.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

import android.content.Context
import android.content.SharedPreferences

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

import kotlin.coroutines.CoroutineContext

import org.json.JSONObject

import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.driver.internal.AuthenticationMethod

internal class DcrRepository(
    provider: (URL) -> HttpURLConnection,
    authenticationMethod: AuthenticationMethod.Mtls?,
    context: Context
) {

    private val httpClient = HttpClient(provider, authenticationMethod)

    /**
     * One preferences file holds every registration, each under its template client id, so
     * distinct templates never overwrite each other while a repeat of the same template reuses its
     * entry.
     */
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(
        "se.braveto.identityserver.haapi.android.sdk.dcr-registry",
        Context.MODE_PRIVATE
    )

    internal suspend fun registerClient(
        dcrAccessToken: String,
        templateClientId: String,
        dcrEndpointUri: URI,
        onCoroutineContext: CoroutineContext,
    ): ClientData {
        // Return early for previously registered client.
        sharedPreferences.getString(templateClientId, null)?.let { clientDataString ->
            val clientData = ClientData.clientDataFromJSONObject(JSONObject(clientDataString))
            return clientData
        }

        val dcrRequestBody = mutableMapOf(
            "software_id" to templateClientId,
        )

        // Any failure below, whether from the request, a non-201 status or a missing JSON field,
        // is logged once and rethrown unchanged to the caller.
        try {
            val httpResult = httpClient.post(
                dcrEndpointUri,
                mapOf(
                    "Content-Type" to "application/json",
                    "Authorization" to "Bearer $dcrAccessToken"
                ),
                dcrRequestBody,
                onCoroutineContext
            ).getOrThrow()

            if (httpResult.responseCode == HttpURLConnection.HTTP_CREATED) {
                val dcrRegistrationResponse = JSONObject(httpResult.response)

                val clientData = ClientData(
                    dcrRegistrationResponse.getString("client_id"),
                    dcrRegistrationResponse.getString("client_secret"),
                    dcrRegistrationResponse.getString("scope"),
                )

                // Store the client registration for future use
                val editor = sharedPreferences.edit()
                editor.putString(
                    templateClientId,
                    JSONObject(clientData.toMap()).toString()
                )
                // apply writes asynchronously, so the data is returned without waiting for the
                // disk write to finish.
                editor.apply()

                return clientData
            } else {
                throw IllegalStateException(
                    "Unexpected status code for registration: " +
                            "${httpResult.responseCode} - expected ${HttpURLConnection.HTTP_CREATED}; ${httpResult.response}"
                )
            }
        } catch (ex: Exception) {
            HaapiLogger.error(javaClass,
                SdkFollowUpTag.HAAPI_SDK_DCR,
                "An exception occurs when registering a client.",
                ex
            )
            throw ex
        }
    }

    /**
     * Dropping the entry makes the next registerClient call for this template perform a fresh
     * registration instead of returning the cached client.
     */
    internal fun removeTemplateClientId(templateClientId: String) {
        sharedPreferences.edit().remove(templateClientId).apply()
    }

    internal fun getDcrClientDataForTemplateClientId(templateClientId: String): ClientData? =
        sharedPreferences.getString(templateClientId, null)?.let { clientDataString ->
            ClientData.clientDataFromJSONObject(JSONObject(clientDataString))
        }

    // ClientData represents the data returned by the Braveto Identity Server when registering a client using DCR
    data class ClientData(
        val clientId: String,
        val clientSecret: String,
        private val scope: String
    ) {
        fun toMap(): Map<String, String> = mapOf(
            "client_id" to clientId,
            "client_secret" to clientSecret,
            "scope" to scope
        )

        companion object {
            // Reads the three keys written by toMap. A stored entry lacking any of them makes
            // getString throw JSONException.
            internal fun clientDataFromJSONObject(jsonObject: JSONObject): ClientData =
                ClientData(
                    jsonObject.getString("client_id"),
                    jsonObject.getString("client_secret"),
                    jsonObject.getString("scope")
                )
        }
    }
}
