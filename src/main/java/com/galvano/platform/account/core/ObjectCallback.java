/*
 * Reports a request's outcome: onComplete gets the decoded model with its Response, and onError
 * gets the failed Response.
 */
package com.galvano.platform.account.core;

import com.galvano.platform.account.net.Response;

/** Typed result of an account API request. */
public interface ObjectCallback<T> {

    void onComplete(T object, Response response);

    void onError(Response response);
}
