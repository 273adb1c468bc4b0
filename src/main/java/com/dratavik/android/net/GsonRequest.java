package com.dratavik.android.net;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A Volley request whose JSON response is parsed with Gson into clazz (a model class or an array
 * class such as ArticleHeader[].class). A request with a body sends it as JSON.
 */
public class GsonRequest<T> extends Request<T> {
    /**
     * Parsing uses a default Gson, not MyApp.gson, which callers use to build bodies.
     */
    private final Gson mGson = new Gson();
    private final Class<T> mClazz;
    private final Map<String, String> mHeaders;
    private final String mBody;
    private final Response.Listener<T> mListener;

    /** A GET. */
    public GsonRequest(String url, Class<T> clazz, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(Method.GET, url, clazz, headers, null, listener, errorListener);
    }

    /** A request of the given method with a JSON body (null for none). */
    public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers, String body,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mClazz = clazz;
        mHeaders = headers;
        mBody = body;
        mListener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // With null headers, Volley's default headers are used.
        return mHeaders != null ? mHeaders : super.getHeaders();
    }

    @Override
    public String getBodyContentType() {
        // This matches getBody, which encodes the body as UTF-8.
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // A null body means Volley sends no body.
        return mBody == null ? null : mBody.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from Content-Type, or UTF-8 when none is named.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // An empty body parses to null, which reaches the listener as a success. The cache
            // entry follows the server's headers.
            return Response.success(mGson.fromJson(json, mClazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // This happens when Content-Type names a charset Java does not know.
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            // Malformed JSON, or JSON whose shape does not fit mClazz.
            return Response.error(new ParseError(e));
        }
    }

    /**
     * An error with a response keeps it (status code and body), and its message is the body the
     * server sent, so callers can look for the server's text in toString().
     */
    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        // Errors with no body, such as timeouts or lost connections, pass through unchanged.
        if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            return new ServerMessageError(volleyError.networkResponse);
        }
        return volleyError;
    }

    @Override
    protected void deliverResponse(T response) {
        mListener.onResponse(response);
    }

    private static class ServerMessageError extends VolleyError {
        ServerMessageError(NetworkResponse response) {
            super(response);
        }

        @Override
        public String getMessage() {
            // Decoded as UTF-8 whatever charset the response declared.
            return new String(networkResponse.data, StandardCharsets.UTF_8);
        }
    }
}
