/*
 * Sends the app's HTTP requests through one shared static async client and puts Constants.BASE_URL
 * in front of relative paths. Each call first goes through getInstance, which rebuilds the client
 * if it has been cleared and sets its timeout again. It then sets the language header from lang
 * and, when currentToken is not empty, a bearer Authorization header, before sending the request.
 * These headers are set on the shared client, not on the request, so they stay on the client until
 * they are set again. Results arrive only through the handler passed in.
 */
package com.belvidex.village.library;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;
import cz.msebera.android.httpclient.util.EntityUtils;

public class RestClient {

    /**
     * Bearer token for the Authorization header; when it is the empty string, every method skips
     * adding that header.
     */
    public static String currentToken = "";
    public static String lang="";
    public static final String TAG = "RESTCLIENT";
    /**
     * Built once when the class loads, with the per-request context override below; getInstance
     * rebuilds it only if something sets it to null.
     */
    public static AsyncHttpClient client = newClient();
    public Context context;

    public RestClient(){
      super();
    }

    public static AsyncHttpClient getInstance() {
        if (client == null)
            client = newClient();

        // The timeout is in milliseconds, so 60000 is one minute, and it is applied again on every
        // call.
        client.setTimeout(60000);

        return client;
    }

    /**
     * The http client writes each request's connection into the request's context. With the
     * client's one shared context, a request running beside another could read the other's
     * connection after it was released and fail with "Connection has been shut down", so each
     * request gets its own context, which still reads the shared one (cookies and the like).
     */
    private static AsyncHttpClient newClient() {
        return new AsyncHttpClient() {
            @Override
            protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
                return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
            }
        };
    }

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client = getInstance();
        // The headers go onto the shared client, so later requests made through any method also
        // carry them until they are replaced.
        client.addHeader("Content-type", "application/json");
        client.addHeader("Accept-Language", lang);

        if(!currentToken.equals(""))
            client.addHeader("Authorization", "Bearer " + currentToken);

        Log.i(TAG, "get: " + getAbsoluteUrl(url));
        Log.i(TAG, "params: " + params.toString());

        // The params become the query string, and the handler is called back asynchronously, after
        // this method has returned.
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client = getInstance();
        client.addHeader("Content-type", "application/json");
        client.addHeader("Accept-Language", lang);
        if(!currentToken.equals(""))
            client.addHeader("Authorization", "Bearer " + currentToken);

        Log.i(TAG, "post: " + getAbsoluteUrl(url));
        Log.i(TAG, "params: " + params.toString());

        // The library turns the params into the request body, and the response again arrives only
        // through the handler.
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * The body's content type goes with the call rather than as a client header, and the context
     * lets the library cancel requests by that context.
     */
    public static void postJson(Context context, String url, StringEntity json, AsyncHttpResponseHandler responseHandler) {
        client = getInstance();
        if(!currentToken.equals(""))
           client.addHeader("Authorization", "Bearer " + currentToken);

        client.addHeader("Accept-Language", lang);
        client.post(context,getAbsoluteUrl(url), json, "application/json", responseHandler);

        Log.i(TAG, "postJson: " + getAbsoluteUrl(url));
        try {
            // The body is read back only for the log, after the request is queued; if reading
            // fails, the stack trace is printed and the request is unaffected.
            Log.i(TAG, "json: " + EntityUtils.toString(json));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This overload sends the request to url followed by ln, with no BASE_URL in front, so url
     * must already be absolute.
     */
    public static void postJson(Context context, String url, String ln, StringEntity json, AsyncHttpResponseHandler responseHandler) {
        client = getInstance();
        if(!currentToken.equals(""))
            client.addHeader("Authorization", "Bearer " + currentToken);

        client.addHeader("Accept-Language", lang);
        client.post(context, url+ln, json, "application/json", responseHandler);

        Log.i(TAG, "postJson: " + getAbsoluteUrl(ln));
        try {
            Log.i(TAG, "json: " + EntityUtils.toString(json));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The entity is sent with the content type media/jpeg exactly as written, and nothing is
     * logged for uploads.
     */
    public static void postImage(Context context, String url, HttpEntity entidy, AsyncHttpResponseHandler responseHandler) {
        client = getInstance();

        if(!currentToken.equals(""))
            client.addHeader("Authorization", "Bearer " + currentToken);

        client.addHeader("Accept-Language", lang);
        client.post(context, getAbsoluteUrl(url), entidy, "media/jpeg", responseHandler);

    }

    /**
     * Plain concatenation, with no slash added or removed: a BASE_URL ending in a slash plus users
     * gives that base followed by users.
     */
    private static String getAbsoluteUrl(String relativeUrl) {


        return Constants.BASE_URL + relativeUrl;
    }
}
