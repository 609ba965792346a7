/*
 * Exception naming an HTTP method that HaapiManager does not support.
 */
package se.braveto.identityserver.haapi.android.sdk

internal class HaapiManagerUnsupportedHttpMethodException(method: String) :
    Exception("HaapiManager is not supporting this httpMethod: $method")
