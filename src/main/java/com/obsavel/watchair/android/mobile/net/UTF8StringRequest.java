/*
 * Decodes every reply body through UTF-8 into the string handed to the listener given at
 * construction, while Volley still builds the cache entry from the reply's headers as for any
 * StringRequest.
 */
package com.obsavel.watchair.android.mobile.net;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;

/**
 * A StringRequest that reads the reply as UTF-8 whatever charset the headers name.
 */
public class UTF8StringRequest extends StringRequest {

    public UTF8StringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // The Content-Type charset in response.headers is never consulted, so a body really
            // sent as ISO-8859-1 shows its accented bytes as replacement characters instead of
            // failing.
            parsed = new String(response.data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java platforms must support UTF-8, so this platform-default fallback is not expected
            // to run.
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}
