/*
 * A minimal HTTP client for one graph API host. query builds the URL-encoded parameter string with
 * the access token first. request sends it in the URL for GET and in the body for any other
 * method, reads the reply as UTF-8 whatever the status, and always disconnects. iRequest is the
 * same call under another name.
 */
package app.printsquare;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import app.render.AppUtils;
import http.RequestParam;

/**
 * Calls the photo SNS graph API with the signed-in user's access token: request("GET", "/me",
 * params) returns the JSON text of the answer, or null when the call fails.
 */
public class GraphApiClient {
    public static final String API_URL = "https://graph.instagram.com";
    public final String accessToken;

    public GraphApiClient(String accessToken) {
        this.accessToken = accessToken;
    }

    private String query(List<?> params) throws IOException {
        // A null token is sent as an empty access_token value. URLEncoder turns spaces into '+'.
        StringBuilder q = new StringBuilder("access_token=").append(URLEncoder.encode(accessToken == null ? "" : accessToken, "UTF-8"));
        if (params != null) {
            for (Object o : params) {
                // Every element must be a RequestParam; anything else throws ClassCastException,
                // which request does not catch.
                RequestParam p = (RequestParam) o;
                q.append('&').append(URLEncoder.encode(p.getName(), "UTF-8")).append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
            }
        }
        return q.toString();
    }

    public String request(String method, String endpoint, List<?> params) {
        HttpURLConnection c = null;
        try {
            String q = query(params);
            boolean get = "GET".equalsIgnoreCase(method);
            // The endpoint is appended to the host as it is, so for GET it must not already
            // contain a query string.
            c = (HttpURLConnection) new URL(API_URL + endpoint + (get ? "?" + q : "")).openConnection();
            c.setRequestMethod(method);
            if (!get) {
                c.setDoOutput(true);
                OutputStream out = c.getOutputStream();
                out.write(q.getBytes("UTF-8"));
                out.close();
            }
            // Statuses of 400 and above return the error body, so an error reply still comes back
            // as text rather than null.
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            return AppUtils.readStream(in, "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
            // null means only that an IOException occurred, whether during connecting, writing or
            // reading.
            return null;
        } finally {
            // Runs on every path, including after the return value has been read.
            if (c != null) c.disconnect();
        }
    }

    public String iRequest(String method, String endpoint, List<?> params) {
        return request(method, endpoint, params);
    }
}
