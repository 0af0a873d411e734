/*
 * A lazily created singleton that wraps Volley HTTP calls. The upload and request methods send
 * asynchronously through Volleyer, and the private ApiResponse and ApiResponseError adapters route
 * success and failure back to the caller's ApiCallBack. The requestSync method instead blocks the
 * calling thread on a RequestFuture added to the application's shared request queue. It returns
 * the response body, or the string "Canceled" when the wait is interrupted, fails or times out.
 */
package com.obsavel.watchair.android.mobile.net;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.LogFunc;
import com.navercorp.volleyextensions.volleyer.Volleyer;
import com.navercorp.volleyextensions.volleyer.builder.GetBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class MyClient {
    private static final String TAG = "MyClient";

    /**
     * Created on the first getInstance call; the synchronized accessor keeps concurrent first
     * calls from building two instances.
     */
    private static MyClient sInstance = null;

    public synchronized static MyClient getInstance() {
        if (sInstance == null) {
            sInstance = new MyClient();
        }
        return sInstance;
    }

    /**
     * The error callback receives the request URL, the Volley error, a params map (always null
     * from this class) and the callback object itself.
     */
    public interface ApiCallBack {
        void onResponse(String res);
        void onError(String url, VolleyError error, Map<String, String> params, ApiCallBack cb);
    }

    /**
     * Reads the whole file into memory and posts the raw bytes as the request body. If opening or
     * reading fails, the exception is only printed, and the request is still sent with bytes left
     * null.
     */
    public void upload(String url, File f, ApiCallBack cb) throws OutOfMemoryError {
        if(f != null) {
            LogFunc.e("" + f.getAbsolutePath());
        }

        byte[] bytes = null;
        FileInputStream is = null;

        try {
            is = new FileInputStream(f);

            // For a regular file, available() gives the remaining length, so one read fills the
            // array. A zero-length file skips the allocation and leaves bytes null.
            int size = is.available();
            if(size > 0) {
                bytes = new byte[size];
                is.read(bytes);
            }

        } catch(FileNotFoundException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the stream even when read throws.
            if(is != null) {
                try {
                    is.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The retry policy of 90000 ms and 0 retries means the upload is tried once and waited on
        // for up to 90 seconds. The policy is set on the request that execute() returns.
        Volleyer.volleyer().post(url)
                .withBody(bytes)
                .withListener(new ApiResponse(cb))
                .withErrorListener(new ApiResponseError(url, cb))
                .execute().setRetryPolicy(new DefaultRetryPolicy(90000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

    }

    /**
     * Sends an asynchronous GET; the URL is logged only when it is non-null.
     */
    public void request(final String url, final ApiCallBack cb) {
        if(url != null) {
            LogFunc.e("requestGET :: url = " + url);
        }
        GetBuilder b = Volleyer.volleyer().get(url);
        b.withListener(new ApiResponse(cb))
                .withErrorListener(new ApiResponseError(url, cb))
                .execute();
    }

    /**
     * Uses the defaults of 1 retry and a 15000 ms timeout.
     */
    public String requestSync(String url, String tag) {
        return requestSync(url, 1, 15000, tag);
    }

    /**
     * The future acts as both the success and the error listener, so it completes in either case.
     * With retry 1 and timeout 15000, Volley's policy allows a second attempt with a timeout of
     * 15000 + 15000 × 1.0 = 30000 ms. Meanwhile, future.get gives up after 15000 ms in total, so
     * the caller can see "Canceled" while Volley is still retrying.
     */
    public String requestSync(String url, int retry, int timeout, String tag) {
        RequestFuture<String> future = RequestFuture.newFuture();
        UTF8StringRequest stringRequest = new UTF8StringRequest(Request.Method.GET, url, future, future);

        RetryPolicy policy = new DefaultRetryPolicy(timeout, retry, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);

        ApplicationHelper.getInstance().getRequestQueue().add(stringRequest);


        // Tagging the request lets other code cancel it by this tag through the request queue.
        stringRequest.setTag(tag); // Setting the tag, hence canceling this request can be done.

        String res = "";

        try {
            // If the request was already cancelled after it was queued, the method returns
            // "Canceled" without waiting.
            if (!stringRequest.isCanceled()) {
                res =  future.get(timeout, TimeUnit.MILLISECONDS); // Setting a timeout here, hence VolleyError timeout can be handled
            } else {
                // The request has already been cancelled
                res = "Canceled";
            }
        } catch (InterruptedException e) {
            // Interruption, a Volley failure (delivered wrapped in ExecutionException) and a
            // timeout all end in the same "Canceled" result, so callers cannot tell them apart.
            LibDebug.e(TAG, "Request InterruptedException");

            // A future that has already finished is left untouched; cancel is only attempted while
            // it is still pending.
            if (!future.isDone()) {
                LibDebug.e(TAG, "===========> Request Cancel");
                future.cancel(true);
            }

            res = "Canceled";
        } catch (ExecutionException e) {
            LibDebug.e(TAG, "Request ExecutionException");

            if (!future.isDone()) {
                LibDebug.e(TAG, "===========> Request Cancel");
                future.cancel(true);
            }

            res = "Canceled";
        } catch (TimeoutException e) {
            LibDebug.e(TAG, "Request TimeoutException");

            if (!future.isDone()) {
                LibDebug.e(TAG, "===========> Request Cancel");
                future.cancel(true);
            }

            res = "Canceled";
        }

        return res;
    }

    /**
     * Logs the body and hands it to cb. The cb argument must be non-null, because it is
     * dereferenced without a check.
     */
    private class ApiResponse implements Response.Listener<String> {
        ApiCallBack cb = null;

        public ApiResponse(ApiCallBack cb) {
            this.cb = cb;
        }
        @Override
        public void onResponse(String response) {
            LogFunc.e(response);
            cb.onResponse(response);
        }
    }

    /**
     * Forwards failures to cb with the stored url, null params and cb itself as the last argument.
     */
    private class ApiResponseError implements Response.ErrorListener {
        ApiCallBack cb = null;
        String url = null;
        /**
         * This constructor leaves url null, so onError then receives a null URL.
         */
        public ApiResponseError(ApiCallBack cb) {
            this.cb = cb;
        }

        public ApiResponseError(String url, ApiCallBack cb) {
            this.url = url;
            this.cb = cb;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            LogFunc.e(error.toString());
            cb.onError(url, error, null, cb);

        }


    }
}
