/*
 * Sent by name() as the request method; Builder defaults to GET.
 */
package com.galvano.platform.common.internal.net.http;

/**
 * HTTP method of a platform-server request.
 */
public enum HttpMethod {
    GET,
    POST
}
