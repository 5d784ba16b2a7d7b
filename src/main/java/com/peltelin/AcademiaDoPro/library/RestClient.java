/*
 * Sends the app's HTTP calls through one static AsyncHttpClient. get and both postJson overloads
 * fetch that client, add a JSON Content-type header, and add an Authorization Bearer header when
 * currentToken is non-empty. They then hand the request and its response handler to the client,
 * which calls the handler asynchronously. Relative URLs are joined to Constants.BASE_URL by plain
 * concatenation, except in the postJson overload that takes its own base. The client and token are
 * static, so every caller shares them.
 */
package com.peltelin.AcademiaDoPro.library;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;

public class RestClient {
    /**
     * Shared by all callers; getInstance rebuilds it whenever it is found null.
     */
    public static AsyncHttpClient client = new SharedClient();
    /**
     * Empty means no Authorization header is added. It must never be null, because each request
     * method calls equals on it.
     */
    public static String currentToken = "";
    public static final String TAG = "RESTCLIENT";
    public Context context;

    /**
     * Lazily recreates the SharedClient when the field is null, so the request methods never work
     * with a null client.
     */
    public static AsyncHttpClient getInstance() {
        if (client == null) {
            client = new SharedClient();
        }
        return client;
    }

    /**
     * The app's one client, whose requests run at once (a screen may send two from onCreate). Each
     * request gets a context of its own over the client's shared one: in the shared context a request
     * finds the connection that another has already released, and fails ("Connection has been shut down").
     */
    private static class SharedClient extends AsyncHttpClient {
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
                                                       String contentType, ResponseHandlerInterface responseHandler, Context context) {
            // A BasicHttpContext built with a parent reads attributes from its own map first and
            // then falls back to the shared context, while anything the request stores stays in
            // its own child context.
            return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
        }
    }

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client = getInstance();
        // addHeader stores the header on the shared client, so it also goes out with the client's
        // later requests; repeated calls replace the same header.
        client.addHeader("Content-type", "application/json");
        if (!currentToken.equals("")) {
            client.addHeader("Authorization", "Bearer "+currentToken);
        }
        Log.i(TAG, "get: "+getAbsoluteUrl(url));
        // params must be non-null, because toString is called on it here.
        Log.i(TAG, "params: "+params.toString());

        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void postJson(Context context, String url, StringEntity stringEntity, AsyncHttpResponseHandler responseHandler) {
        client = getInstance();

        client.addHeader("Content-type", "application/json");
        if(!currentToken.equals("")) {
            client.addHeader("Authorization", "Bearer "+currentToken);
        }

        // The request is only queued here; the handler runs later, so this log line comes before
        // any response.
        client.post(context, getAbsoluteUrl(url), stringEntity, "application/json", responseHandler);

        Log.i(TAG, "postJson: "+getAbsoluteUrl(url));

        // A StringEntity keeps its content in memory, so reading it for the log leaves the queued
        // body intact; a read failure is only printed.
        try {
            String json = EntityUtils.toString(stringEntity);
            Log.i(TAG, "json: "+json);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public static void postJson(Context context, String BaseURL, String url, StringEntity stringEntity, AsyncHttpResponseHandler responseHandler) {
        client = getInstance();
        client.addHeader("Content-type", "application/json");
        if(!currentToken.equals("")) {
            client.addHeader("Authorization", "Bearer "+currentToken);
        }
        // The target is BaseURL + url with no Constants.BASE_URL and no slash inserted, e.g.
        // BaseURL "b/" and url "login" give "b/login".
        client.post(context, BaseURL+url, stringEntity, "application/json", responseHandler);
        Log.i(TAG, "postJson: "+getAbsoluteUrl(url));

        try {
            String json = EntityUtils.toString(stringEntity);
            Log.i(TAG, "json: "+json);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * No separator is added: BASE_URL ending in "/" with "users" gives BASE_URL + "users", and a
     * leading "/" on the relative part would double it. Each call also logs the full URL under the
     * tag URL.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        Log.i("URL", Constants.BASE_URL + relativeUrl);
        return Constants.BASE_URL + relativeUrl;
    }
}
