/*
 * Adds an extension that gives an HTTPS connection its own TLS socket factory and the default
 * hostname verifier. The socket factory is built around a trust manager that forwards every check
 * to the platform's default X509 trust manager. Connections that are not HTTPS are returned
 * unchanged.
 */
package com.solritro.haapidemo.utils

import java.net.URLConnection
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Built on first use from the default TrustManagerFactory; a null KeyStore selects the system
 * trust store, and first() throws if that factory returns no X509TrustManager.
 */
private val platformTrustManager: X509TrustManager by lazy {
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    factory.init(null as KeyStore?)
    factory.trustManagers.filterIsInstance<X509TrustManager>().first()
}

private val trustManager: X509TrustManager = object : X509TrustManager {
    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        // Delegates to the platform trust store
        platformTrustManager.checkClientTrusted(chain, authType)
    }

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        // Delegates to the platform trust store
        platformTrustManager.checkServerTrusted(chain, authType)
    }

    override fun getAcceptedIssuers(): Array<X509Certificate?> {
        // Accepted issuers come from the platform trust store.
        return arrayOf(*platformTrustManager.acceptedIssuers)
    }
}

fun URLConnection.disableSslTrustVerification(): URLConnection {
    if (this is HttpsURLConnection) {
        // A new SSLContext is made on each call. The null key managers supply no client
        // certificate, and the null SecureRandom lets the provider pick its own.
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, arrayOf<TrustManager>(trustManager), null)
        this.sslSocketFactory = sslContext.socketFactory
        this.hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
    }
    return this
}
