package com.obsavel.watchair.android.mobile.protocol.mml10;

import cz.msebera.android.httpclient.Header;

/**
 * Callbacks for the result of an asynchronous HTTP request.
 **/
public interface IASyncHttpResponse {
    /**
     * Called when the request succeeded.
     *
     * @param statusCode the status code of the response
     * @param headers    return headers, if any
     * @param responseBody   return response body, if any
     */
    public void onASyncHttpResponseSuccess(int statusCode, Header[] headers, byte[] responseBody);


    /**
     * Called when the request failed.
     *
     * @param statusCode the status code of the response
     * @param headers    return headers, if any
     * @param responseBody   return response body, if any
     * @param error      the cause of the failure
     */
    public void onASyncHttpResponseFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);
}
