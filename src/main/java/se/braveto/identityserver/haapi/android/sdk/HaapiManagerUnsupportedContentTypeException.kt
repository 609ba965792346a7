/*
 * Exception for a response content type the SDK cannot parse.
 */
package se.braveto.identityserver.haapi.android.sdk

internal class HaapiManagerUnsupportedContentTypeException(contentType: String) :
    Exception("HaapiManager does not support this content-type: $contentType")
